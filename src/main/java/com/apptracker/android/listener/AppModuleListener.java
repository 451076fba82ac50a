/*
 * Callbacks through which the app hears that the ad under a given key was loaded, clicked with a
 * link, cached or closed.
 */
package com.apptracker.android.listener;

/**
 * The app's listener for the events of an ad, each with the ad's key
 */
public interface AppModuleListener {
    void onModuleLoaded(String key);

    void onModuleClicked(String key, String link);

    void onModuleCached(String key);

    void onModuleClosed(String key);
}
