/*
 * Base of the module controllers. It holds the ad, its key, the app's listener, the state flags,
 * and the current activity and handler. It declares the callbacks that the web view and bridge
 * call, and supplies helpers that report events and request tracking URLs. The reporting helpers
 * skip a null listener, so a controller may run without one, as the no-listener test shows. Each
 * tracking request runs on a new thread, off the UI thread.
 */
package com.apptracker.android.module;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.webkit.WebView;

import com.apptracker.android.listener.AppModuleListener;
import com.apptracker.android.util.AppLog;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * What every module controller keeps, the events it reports to the app's
 * listener, and the tracking of its URLs
 */
public abstract class AppModuleControllerBase {
    protected AppModuleListener moduleListener;
    protected String adKey;
    protected AppAd adInfo;
    /**
     * The flags are left for subclasses to set. setCached is the only setter here, and the tests
     * call it before loadingModule to take the cached path.
     */
    protected boolean cached, moduleLoaded, shown, completed;
    protected Activity activity;
    protected Handler handler;

    public void setCached(boolean cached) {
        this.cached = cached;
    }

    public abstract void hideElements(WebView webView);

    public abstract void showElements(WebView webView);

    public abstract void onLinkClick(WebView webView, String link);

    public abstract void onAppModuleLoaded(WebView webView);

    public abstract void onCloseClick(WebView webView);

    public abstract void controlMedia(WebView view, String url);

    public abstract void setLoading(WebView webView, boolean loading);

    public abstract void destroyModule();

    public abstract boolean isDisplayOnComplete();

    public abstract void setListener(AppModuleListener listener);

    public abstract void loadingModule(Context appContext, String key, AppAd ad);

    public abstract void destroyAd(WebView webView);

    public abstract boolean isModuleLoaded();

    protected void onLoaded(AppModuleListener listener, String key) {
        if (listener != null)
            listener.onModuleLoaded(key);
    }

    protected void onClicked(AppModuleListener listener, String key, String link) {
        if (listener != null)
            listener.onModuleClicked(key, link);
    }

    protected void onCached(AppModuleListener listener, String key) {
        if (listener != null)
            listener.onModuleCached(key);
    }

    protected void onClosed(AppModuleListener listener, String key) {
        if (listener != null)
            listener.onModuleClosed(key);
    }

    /**
     * Requests the URL with an HTTP GET off the UI thread
     */
    protected void trackUrl(final String url) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Reading the response code sends the default GET. The code is only logged, so
                    // an error status is neither retried nor reported.
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    AppLog.d("", url + " " + connection.getResponseCode());
                    connection.disconnect();
                } catch (IOException e) {
                    // A refused connection or a malformed URL (an IOException subclass) is logged
                    // and dropped.
                    AppLog.e("", url + " " + e.getMessage());
                }
            }
        }).start();
    }
}
