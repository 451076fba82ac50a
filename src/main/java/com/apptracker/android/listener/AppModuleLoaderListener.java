/*
 * Second callback set, told when loading finishes, with whether the ad was cached, and when the ad
 * goes on or off screen.
 */
package com.apptracker.android.listener;

/**
 * Told by the controller when a module is completed and when it is shown or removed
 */
public interface AppModuleLoaderListener {
    void onModuleCompleted(String message, boolean cached);

    void onModuleDisplayed(boolean displayed);
}
