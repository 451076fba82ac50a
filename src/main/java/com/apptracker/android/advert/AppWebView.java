/*
 * Web view that runs an ad page with JavaScript on and exposes the bridge under a fixed name. It
 * routes the page's events to the controller. A finished page reports the ad as loaded, and any
 * navigation other than the view's own load is reported as a click and opened outside the view.
 */
package com.apptracker.android.advert;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.apptracker.android.module.AppModuleControllerBase;

/**
 * The web view that shows an ad and reports its page's events to the controller
 */
public class AppWebView extends WebView {
    /** The name under which the ad page reaches its bridge */
    public static final String JS_INTERFACE_NAME = "AppModule";
    private String loadingURL;

    public AppWebView(Context context, final AppModuleControllerBase controller) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(new AppJSInterface(controller, this), JS_INTERFACE_NAME);
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                controller.onAppModuleLoaded(AppWebView.this);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A URL equal to the one given to setLoadingURL is the view's own load, so
                // returning false lets the web view load it. A null loadingURL never matches,
                // because equals is called on url.
                if (url.equals(loadingURL))
                    return false;
                controller.onLinkClick(AppWebView.this, url);
                // Returning true after starting a view intent hands the link to whatever app the
                // system picks, and keeps the ad's web view from loading it too.
                getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                return true;
            }
        });
    }

    /**
     * Keeps the URL that the view loads itself, so that it is not taken for a click
     */
    public void setLoadingURL(String url) {
        loadingURL = url;
    }
}
