/*
 * Names, writes and deletes serialized ads in the app's cache folder, using the controller's
 * static context. A file is named key, underscore, time stamp. Deletion matches on the underscore
 * and stamp, so it removes every ad with that stamp whatever its key.
 */
package com.apptracker.android.module;

import com.apptracker.android.util.AppLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * The ads' files in the app's cache folder, each named from its key and time stamp
 */
class AppModuleCache {
    private static final String SEPARATOR = "_";

    static File getAdFileName(String key, long timeStamp) {
        return new File(AppModuleController.context.getCacheDir(), key + SEPARATOR + timeStamp);
    }

    static boolean saveAdToFile(File file, AppAd ad) {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(ad);
            return true;
        } catch (IOException e) {
            // Any write failure is logged and reported as false instead of thrown.
            AppLog.printStackTrace("", e);
            return false;
        }
    }

    /**
     * Deletes the files of the ad file's folder that carry its time stamp
     *
     * @return true if any was deleted
     */
    static boolean deleteFilesByTimeStampOfAdFile(File adFile) {
        String name = adFile.getName();
        // For key_5 the suffix is "_5". The leading separator keeps key_15 from matching, while
        // other_5 still does.
        String timeStamp = name.substring(name.lastIndexOf(SEPARATOR));
        boolean deleted = false;
        File[] files = adFile.getParentFile().listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.getName().endsWith(timeStamp) && file.delete())
                    deleted = true;
            }
        }
        return deleted;
    }
}
