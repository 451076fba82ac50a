/*
 * Shows one HTML ad in an AppWebView inside a RelativeLayout laid over the current activity's
 * content, with an optional semi-transparent black mask behind it when the ad is full screen.
 * loadingModule stores the ad and either reports a cached result at once or starts
 * AppModuleActivity. displayModuleInCurrentActivity copies the ad's size, position and tracking
 * URLs into static fields and loads the HTML, and setupViews then builds the layout. Web view
 * callbacks notify the listeners and request tracking URLs. A close goes through destroyAd, which
 * tears the view down on the UI thread and deletes the cached ad file. Nearly all view and layout
 * state is static, so every instance shares it.
 */
package com.apptracker.android.module;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.apptracker.android.BuildConfig;
import com.apptracker.android.advert.AppJSInterface;
import com.apptracker.android.advert.AppWebView;
import com.apptracker.android.listener.AppModuleListener;
import com.apptracker.android.listener.AppModuleLoaderListener;
import com.apptracker.android.util.AppDeviceParamaters;
import com.apptracker.android.util.AppLog;

import java.io.File;
import java.util.ArrayList;

public class AppModuleController extends AppModuleControllerBase {
    static final int requestCode = 10001;
    /**
     * Static, so the last display call sets them for every instance; filled from the device
     * metrics and adInfo in displayModuleInCurrentActivity and read by setupViews and
     * updateLayout.
     */
    private static int screenWidth, screenHeight, adWidth, adHeight, positionX, positionY, orientation;
    /**
     * fullScreen starts true until an ad's own setting is copied in; adLoaded is set by
     * onAppModuleLoaded and cleared by releaseWebView.
     */
    private static boolean fullScreen = true, adLoaded = false, adDestroyed = false, onAdLoaded = false;
    /**
     * Static: the constructor and loadingModule both overwrite it, so the most recent controller's
     * context is the one used for display metrics.
     */
    protected static Context context;
    private static ViewGroup webViewParent;
    private static RelativeLayout rootLayout;
    /**
     * True only after AppModuleActivity.startActivity returned without throwing; destroyAd
     * finishes the activity only in that case.
     */
    private boolean activityStarted;
    private static String html = "";
    private static AppWebView webView;
    /**
     * Fraction of full opacity for the mask, scaled to the 0–255 range in setupViews.
     */
    private static float maskAlpha = 0.5f;
    private static ArrayList<String> closeTrackingUrls;
    private static ArrayList<String> clickTrackingUrls;
    private AppModuleLoaderListener loaderListener;
    /**
     * Recreated on each full-screen setupViews call and added invisible; showElements reveals it
     * and removeMaskView detaches it.
     */
    private static View maskView = null;
    

    /**
     * Creates the controller and, if needed, the shared root layout
     * 
     * @param context
     *            Context used in AppModule
     */

    public AppModuleController(Context context, AppModuleLoaderListener listener) {
        super();
        this.context = context;
        this.loaderListener = listener;
        // Only the first controller creates the layout; later ones reuse the shared one unless
        // setLayout has replaced it.
        if(rootLayout == null)
            rootLayout = new RelativeLayout(context);
    }

    

    /**
     * Writes the static flag, so the value is seen through every instance.
     */
    public void setAdDestroyed(boolean adDestroyed) {
        this.adDestroyed = adDestroyed;
    }

    public boolean getAdDestroyed() {
        return adDestroyed;
    }

    public void setAdLoaded(boolean adLoaded) {
        this.adLoaded = adLoaded;
    }

    /**
     * Gets the flag to indicate whether an ad has been successfully loaded
     * 
     * @return <code>boolean</code> True if the module has been loaded
     */

    public boolean getAdLoaded() {
        return adLoaded;
    }

    /**
     * Gets the on-ad-loaded flag
     * 
     * @return True if it is set; otherwise, false
     */

    public boolean getOnAdLoaded() {
        return onAdLoaded;
    }

    @Override
    public void hideElements(WebView webView) {
        try {
            // Works on the static web view, not the parameter; if that view is null the exception
            // is swallowed and the root layout stays visible.
            AppModuleController.webView.setVisibility(View.GONE);
            
            
            rootLayout.setVisibility(View.GONE);
        } catch (Exception e) {
        }
    }

    @Override
    public void showElements(WebView webView) {
        try {
            // The mask is shown only for full-screen ads, and only if setupViews managed to create
            // it.
            if (fullScreen)
            {
                if(maskView != null)
                   maskView.setVisibility(View.VISIBLE);
            }
            AppModuleController.webView.setVisibility(View.VISIBLE);
            AppModuleController.webView.requestFocus();
            rootLayout.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
        }
    }

    public void onDestroy() {
    }

    private static void removeMaskView()
    {
        AppLog.d("", AppJSInterface.decode(""));
        try {
            rootLayout.removeView(maskView);
        } catch (Exception e) {
            AppLog.e("", BuildConfig.decode("")+e.getMessage());
        }
    }

    /**
     * Handles a link click in the ad's web view: notifies the listener and
     * tracks each click tracking URL of the ad
     */
    @Override
    public void onLinkClick(WebView webView, String link) {
        AppLog.d("", BuildConfig.decode("") + link);
        // The listener is told only when the callback comes from this controller's current web
        // view and a listener is set; click tracking runs either way.
        if (webView == this.webView && moduleListener != null)
            onClicked(moduleListener, adKey, link);

        AppLog.d("", AppJSInterface.decode("") + clickTrackingUrls);
        if (clickTrackingUrls != null && clickTrackingUrls.size() > 0) {
            // Each URL is tracked on its own, so a failure on one is skipped and the rest are
            // still requested.
            for (int i = 0; i < clickTrackingUrls.size(); i++) {
                try {
                    AppLog.d("", BuildConfig.decode("") + clickTrackingUrls.get(i));
                    trackUrl(clickTrackingUrls.get(i));
                } catch (Exception e) {
                    continue;
                }
            }
        }

    }

    @Override
    public void onAppModuleLoaded(WebView webView) {
        // Both flags are set before the loader and module listeners are notified, so those
        // callbacks already see the module as loaded.
        moduleLoaded = true;
        adLoaded = true;
        loaderListener.onModuleCompleted("", cached);
        onLoaded(moduleListener, adKey);
    }

    @Override
    public void onCloseClick(WebView webView) {
        AppLog.d("", BuildConfig.decode(""));
        // Reads close URLs from adInfo directly, not from the static copy taken at display time.
        ArrayList<String> urls = adInfo.getCloseTrackingUrls();
        AppLog.d("", AppJSInterface.decode("") + urls);
        if (urls != null && urls.size() > 0) {
            for (int i = 0; i < urls.size(); i++) {
                try {
                    AppLog.d("", BuildConfig.decode("") + urls.get(i));
                    trackUrl(urls.get(i));
                } catch (Exception e) {
                    continue;
                }
            }
        }
        // Tears down the shared static web view whatever view the callback passed in.
        destroyAd(this.webView);
    }

    @Override
    public void controlMedia(final WebView view, final String url) {
    }

    @Override
    public void setLoading(WebView webView, boolean loading) {
    }

    private boolean moduleDestroyed = false;

    @Override
    public void destroyModule() {
        // The guard makes this path run once per instance; onCloseClick itself has no such guard.
        if (!moduleDestroyed) {
            moduleDestroyed = true;
            onCloseClick(webView);
        }
    }

    private void loadHtml(String html) {
        // With null HTML nothing is loaded or laid out and the loader is not told that the module
        // is displayed.
        if (html == null) {
            AppLog.d("", BuildConfig.decode(""));
            return;
        }
        // The loader hears about the display before the content loads and before the views are
        // attached.
        loaderListener.onModuleDisplayed(true);
        AppLog.d("", AppJSInterface.decode("") + html);
        webView.setLoadingURL(null);
        webView.loadDataWithBaseURL(null, html,
                BuildConfig.decode(""), AppJSInterface.decode(""), null);
        // The layout is built right after loading starts, so the view is attached while its
        // content is still loading.
        setupViews();
    }

    /**
     * Must run on the UI thread; the order is to hide the view, detach and destroy it, clear the
     * static reference, drop the mask, then detach the root layout from the activity. If the root
     * has no parent, the failed removal is only logged.
     */
    private static void destroyWebView(View v) {

        v.setVisibility(View.GONE);
        rootLayout.removeView(webView);
        webView.destroy();
        webView = null;
        removeMaskView();
        try {
            ((ViewGroup) rootLayout.getParent()).removeView(rootLayout);
        } catch (Exception e1) {
            AppLog.e("", BuildConfig.decode("")+e1.getMessage());
        }
    }

    private void releaseWebView() {
        // Wrapped so a web view that is already null does not stop the flags from being reset
        // below.
        try {
            webView.setLoadingURL(null);
            webView.stopLoading();
        } catch (Exception e) {

        }
        AppLog.i("", AppJSInterface.decode(""));
        // The flags change at once, while the view teardown is posted to the UI thread and happens
        // later.
        adDestroyed = true;
        adLoaded = false;
        onAdLoaded = false;
        try {

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The static view may already be cleared by an earlier teardown by the time
                    // this runnable runs.
                    if (webView != null) {
                        destroyWebView(webView);
                    }
                }
            });

        } catch (Exception e) {
            AppLog.e("", BuildConfig.decode("")+e.getMessage());
        }
    }
    private void setupViews() {
        AppLog.d("", AppJSInterface.decode(""));
        if(rootLayout == null)
            AppLog.d("", BuildConfig.decode(""));
        AppLog.d("", AppJSInterface.decode("") + screenWidth + BuildConfig.decode("") +  screenHeight);
        try
        {
            if(fullScreen)
            {
                AppLog.d("", AppJSInterface.decode(""));
                // The mask's size comes from the screen-sized layout params below, not from the
                // minimum size set here.
                maskView = new View(activity);
                maskView.setMinimumHeight(-1);
                maskView.setMinimumWidth(-1);
                maskView.setBackgroundColor(Color.BLACK);
                // For example, the default 0.5 gives (int) 127.5 = 127.
                int alpha = (int) (255 * maskAlpha);
                maskView.getBackground().setAlpha(alpha);
                maskView.setVisibility(View.INVISIBLE);
    
                // Swallows clicks so they don't reach the content below the mask
                maskView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
               
    
                ViewGroup.MarginLayoutParams maskLayoutParams = new ViewGroup.MarginLayoutParams(
                        screenWidth, screenHeight);
                maskLayoutParams.setMargins(0, 0, 0, 0);
                RelativeLayout.LayoutParams maskRelativeParams = new RelativeLayout.LayoutParams(
                        maskLayoutParams);
                rootLayout.addView(maskView, maskRelativeParams);
                AppLog.d("", BuildConfig.decode(""));
            }
            
        }catch (Exception e)
        {
            AppLog.e("", e.getMessage());
        }
        if (webView != null) {
            AppLog.d("", AppJSInterface.decode(""));
            // A view can have only one parent, so it is detached from any earlier container before
            // addView, which would otherwise throw.
            webViewParent = (ViewGroup) webView.getParent();
            if (webViewParent == null)
            {
                AppLog.d("", BuildConfig.decode(""));
            }else
            {
                webViewParent.removeView(webView);
            }
            ViewGroup.MarginLayoutParams contentLayoutParams = new ViewGroup.MarginLayoutParams(
                    adWidth, adHeight);
            // This initial position from the ad is replaced by the centred margins that
            // updateLayout sets just after.
            contentLayoutParams.setMargins(positionX, positionY, 0, 0);
            RelativeLayout.LayoutParams webViewRelativeParams = new RelativeLayout.LayoutParams(
                    contentLayoutParams);
            
            rootLayout.addView(webView, webViewRelativeParams);
            AppLog.d("", AppJSInterface.decode(""));
            webView.setBackgroundColor(Color.TRANSPARENT);
            webView.requestFocus();
        }
        updateLayout(activity.getResources().getConfiguration().orientation);

        RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        relativeParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        // Adding fails if the root layout still has a parent from an earlier display; the fallback
        // detaches it and tries once more, and a second failure is thrown to the caller.
        try {
            activity.addContentView(rootLayout, relativeParams);
        } catch (Exception e) {
            AppLog.d("",BuildConfig.decode(""));
            try
            {
                ((ViewGroup) rootLayout.getParent()).removeView(rootLayout);
            }catch (Exception e1)
            {
                AppLog.printStackTrace("", e1);
                AppLog.e("",AppJSInterface.decode("")+e1.getMessage());
            }
            activity.addContentView(rootLayout, relativeParams);
        }
        AppLog.d("",BuildConfig.decode(""));

    }

    

    /**
     * Method to display the Modules. This method displays the Modules
     * 
     * @return True if the module was successfully displayed.
     */
    public boolean displayModuleInCurrentActivity(Activity activity) {
        AppLog.d("", BuildConfig.decode(""));
        // A null argument keeps the previously stored activity.
        if (activity != null)
            this.activity = activity;
        // Bound to the looper of the calling thread, so this must be called on a thread that has
        // one.
        handler = new Handler();
        webView = new AppWebView(this.activity, this);

        AppLog.d("", AppJSInterface.decode(""));
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        screenHeight = displayMetrics.heightPixels;
        screenWidth = displayMetrics.widthPixels;
        // These copies overwrite the static fields shared by all controllers.
        adHeight = adInfo.getHeight();
        adWidth = adInfo.getWidth();
        orientation = adInfo.getOrientation();
        positionX = adInfo.getPositionX();
        positionY = adInfo.getPositionY();
        closeTrackingUrls = adInfo.getCloseTrackingUrls();
        clickTrackingUrls = adInfo.getClickTrackingUrls();
        AppModuleController.fullScreen = adInfo.isFullScreen();
        maskAlpha = adInfo.getMaskAlpha();
        html = adInfo.getHtml();
        loadHtml(html);
        // Returns true whenever it finishes without throwing, even when the HTML was null and
        // nothing was shown.
        return true;
    }

    /**
     * The parameter is the device orientation; it shadows the static field holding the ad's own
     * orientation.
     */
    public void updateLayout(int orientation) {
        AppLog.d("", AppJSInterface.decode(""));
        int[] widthHeight = AppDeviceParamaters.getScreenWidthHeight(activity);
        int w = widthHeight[0];
        int h = widthHeight[1];
        
        if (webView != null) {
            // Swap the ad's width and height when its shape doesn't match the screen orientation
            if ((AppModuleController.orientation == Configuration.ORIENTATION_UNDEFINED)
                    && orientation == Configuration.ORIENTATION_PORTRAIT
                    && adWidth > adHeight
                    || (orientation == Configuration.ORIENTATION_LANDSCAPE && adWidth < adHeight)) {
                ViewGroup.MarginLayoutParams contentLayoutParams = new ViewGroup.MarginLayoutParams(
                        adHeight, adWidth);
                // The ad is centred with its sides swapped; for a 1080×1920 screen and a 480×320
                // ad the view becomes 320×480 with margins (1080−320)/2 = 380 and (1920−480)/2 =
                // 720.
                contentLayoutParams.setMargins((w - adHeight) / 2, (h - adWidth) / 2, 0, 0);
                RelativeLayout.LayoutParams webViewRelativeParams = new RelativeLayout.LayoutParams(
                        contentLayoutParams);
                rootLayout.updateViewLayout(webView, webViewRelativeParams);
            } else {
                ViewGroup.MarginLayoutParams contentLayoutParams = new ViewGroup.MarginLayoutParams(
                        adWidth, adHeight);
                // For the same screen and a 320×480 ad the margins are 380 and 720; an ad larger
                // than the screen gives negative margins.
                contentLayoutParams.setMargins((w - adWidth) / 2, (h - adHeight) / 2, 0, 0);
                RelativeLayout.LayoutParams webViewRelativeParams = new RelativeLayout.LayoutParams(
                        contentLayoutParams);
                rootLayout.updateViewLayout(webView, webViewRelativeParams);
            }
        }
        // The mask is resized to the same width and height used to centre the ad.
        if(fullScreen)
        {
            ViewGroup.MarginLayoutParams maskLayoutParams = new ViewGroup.MarginLayoutParams(
                    w, h);
            maskLayoutParams.setMargins(0, 0, 0, 0);
            RelativeLayout.LayoutParams maskRelativeParams = new RelativeLayout.LayoutParams(
                    maskLayoutParams);
            rootLayout.updateViewLayout(maskView, maskRelativeParams);
        }
    }

    @Override
    public boolean isDisplayOnComplete() {
        return adInfo.isDisplayOnComplete();
    }

    @SuppressWarnings("unused")
    boolean saveAd(String key, AppAd ad) {
        File file = AppModuleCache.getAdFileName(key, ad.getTimeStamp());
        return AppModuleCache.saveAdToFile(file, ad);
    }

    boolean deleteCachedAd() {
        // Any failure, including a missing adInfo, is logged and reported as false.
        try {
            AppLog.v("", BuildConfig.decode("") + adKey);
            File file = AppModuleCache.getAdFileName(adKey, adInfo.getTimeStamp());
            AppLog.v("", AppJSInterface.decode("") + file.getAbsolutePath());
            return AppModuleCache.deleteFilesByTimeStampOfAdFile(file);
        } catch (Exception e) {
            AppLog.printStackTrace("", e);
        }
        return false;
    }

    @Override
    public void setListener(AppModuleListener listener) {
       moduleListener = listener;
    }

    /**
     * Replaces the root for every instance; call it before setupViews so the views are added to
     * the new layout.
     */
    public void setLayout(RelativeLayout layout) {
        AppModuleController.rootLayout = layout;
    }

    @Override
    public void loadingModule(final Context appContext, final String key,final AppAd ad) {
        // Per-ad flags are reset before the cached check so a cached ad starts from a clean state
        // too.
        shown = false;
        moduleLoaded = false;
        completed = false;
        if(moduleDestroyed)
            AppLog.d("",AppJSInterface.decode(""));
        adInfo = ad;
        // A cached ad reports completion at once and returns without starting the activity or
        // updating context and adKey.
        if(cached)
        {
            loaderListener.onModuleCompleted("", cached);
            onCached(moduleListener, key);
            return;
        }

        
        // Stays false if the activity cannot be started; that failure is only logged.
        activityStarted = false;
        context = appContext;
        adKey = key;
        if(fullScreen)
        {
           
        }
        try {
            AppModuleActivity.startActivity(appContext, this, ad);
            
            activityStarted = true;
        } catch (ActivityNotFoundException e) {
            AppLog.ue(BuildConfig.decode(""));

        }
    }

    @Override
    public void destroyAd(WebView webView) {
        AppLog.i("", AppJSInterface.decode(""));
        // The order matters: release the view, delete the cached file, tell the loader the module
        // is gone, finish the activity only if this controller started it, and send the closed
        // callback only if the module had loaded.
        adDestroyed = true;
        releaseWebView();
        deleteCachedAd();
        
        loaderListener.onModuleDisplayed(false);
        if(activityStarted)
            activity.finish();
        if (moduleLoaded)
            onClosed(moduleListener, adKey);
    }

   
    @Override
    public boolean isModuleLoaded()
    {
        return moduleLoaded;
    }
}
