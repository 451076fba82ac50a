/*
 * Activity the controller launches when it shows the ad in an activity of its own. startActivity
 * stores the controller in a static field before launching. The activity then hands itself,
 * orientation changes and the back key to that controller. The field must therefore be set before
 * onCreate runs.
 */
package com.apptracker.android.module;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

/**
 * The module's own activity: it shows the ad of the controller that started it
 */
public class AppModuleActivity extends Activity {
    private static AppModuleController controller;

    public static void startActivity(Context context, AppModuleController moduleController, AppAd ad) {
        controller = moduleController;
        Intent intent = new Intent(context, AppModuleActivity.class);
        // Needed because the context may be the application rather than an activity, as in the
        // tests.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        controller.displayModuleInCurrentActivity(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        controller.updateLayout(newConfig.orientation);
    }

    @Override
    public void onBackPressed() {
        // Back goes to the controller instead of super, so the activity ends only as destroyModule
        // decides.
        controller.destroyModule();
    }
}
