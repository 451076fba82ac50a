/*
 * Lets script on the ad page call into the module controller. The page calls close, show or hide
 * on the bridge, and each call posts a task to a main-looper handler. That task then calls the
 * matching controller method with the web view the bridge was built for. Android runs
 * JavascriptInterface methods off the UI thread, so posting keeps every view change on the main
 * thread.
 */
package com.apptracker.android.advert;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.apptracker.android.BuildConfig;
import com.apptracker.android.module.AppModuleControllerBase;

/**
 * The ad page's bridge to the module: each call is posted to the UI thread
 */
public class AppJSInterface {
    private final AppModuleControllerBase controller;
    private final WebView webView;
    /**
     * Bound to the main looper when the bridge is built, so posted tasks run on the UI thread
     * whatever thread created the bridge.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public AppJSInterface(AppModuleControllerBase controller, WebView webView) {
        this.controller = controller;
        this.webView = webView;
    }

    public static String decode(String value) {
        return BuildConfig.decode(value);
    }

    @JavascriptInterface
    public void close() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                controller.onCloseClick(webView);
            }
        });
    }

    @JavascriptInterface
    public void show() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                controller.showElements(webView);
            }
        });
    }

    @JavascriptInterface
    public void hide() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                controller.hideElements(webView);
            }
        });
    }
}
