/*
 * Reads the width and height in pixels of the display reported by the activity's window manager,
 * returned as a two-element array with width first.
 */
package com.apptracker.android.util;

import android.app.Activity;
import android.util.DisplayMetrics;

public class AppDeviceParamaters {

    /**
     * @return the activity's display width and height in pixels
     */
    public static int[] getScreenWidthHeight(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return new int[] { metrics.widthPixels, metrics.heightPixels };
    }
}
