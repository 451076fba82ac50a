/*
 * Runnable walk-through under Robolectric that plays the host app and both listeners, printing
 * each event. It fills an ad, hands it to a controller with a layout, and lets Robolectric start
 * the activity the controller asks for. It then turns the screen and drives the web view client
 * and bridge as a browser engine would. Along the way it prints where the ad sits and what the app
 * hears. Tracking URLs point at a fixed local port, and the requests' outcomes appear in the log.
 */
package com.apptracker.android.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.apptracker.android.advert.AppJSInterface;
import com.apptracker.android.advert.AppWebView;
import com.apptracker.android.listener.AppModuleListener;
import com.apptracker.android.listener.AppModuleLoaderListener;
import com.apptracker.android.module.AppAd;
import com.apptracker.android.module.AppModuleActivity;
import com.apptracker.android.module.AppModuleController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

/** Plays the app that hosts the module, Android and the page's browser engine. Run: mvn -B -q test -Dtest=AppModuleExample */
@RunWith(RobolectricTestRunner.class)
public class AppModuleExample implements AppModuleLoaderListener, AppModuleListener {
    /**
     * Nothing in this class listens on that port, so the tracking requests log whatever answers
     * there or the connection error.
     */
    private static final String SERVER = "http://127.0.0.1:8099/", LINK = "https://example.com/offer";

    public void onModuleCompleted(String message, boolean cached) { say("completed, cached " + cached); }
    public void onModuleDisplayed(boolean displayed) { say("displayed " + displayed); }
    public void onModuleLoaded(String key) { say("loaded " + key); }
    public void onModuleClicked(String key, String link) { say("clicked " + key + " " + link); }
    public void onModuleCached(String key) { say("cached " + key); }
    public void onModuleClosed(String key) { say("closed " + key); }

    @Test
    public void run() throws Exception {
        // Sends Android log output, including tracking results logged through AppLog, to standard
        // output so the run shows it.
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        // The app: fills the ad and hands it to the module
        AppAd ad = new AppAd();
        // The close button calls the bridge by its exposed name, so the page and AppWebView must
        // agree on that name.
        ad.setHtml("<html><body><a href='" + LINK + "'>Our offer</a>"
                + "<button onclick='" + AppWebView.JS_INTERFACE_NAME + ".close()'>Close</button></body></html>");
        ad.setWidth(300);
        ad.setHeight(250);
        // Full screen with a mask alpha makes the controller put a mask view under the ad, which
        // is why the web view is the layout's second child.
        ad.setFullScreen(true);
        ad.setMaskAlpha(0.5f);
        ad.getClickTrackingUrls().addAll(List.of(SERVER + "click/1", SERVER + "click/2"));
        ad.getCloseTrackingUrls().add(SERVER + "close");
        RelativeLayout layout = new RelativeLayout(app);
        // The example serves as both listeners: the constructor takes the loader listener and
        // setListener takes the ad listener.
        AppModuleController controller = new AppModuleController(app, this);
        controller.setListener(this);
        controller.setLayout(layout);
        // The ad is not cached, so loading asks Android to start AppModuleActivity instead of
        // showing the ad at once. The next statement plays that start, and onCreate then displays
        // the ad.
        controller.loadingModule(app, "example", ad);

        // Android: starts the activity the module asked for, then turns the screen
        AppModuleActivity activity = Robolectric.buildActivity(AppModuleActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        AppWebView webView = (AppWebView) layout.getChildAt(1); // over the mask
        System.out.println("web view holds: " + shadowOf(webView).getLastLoadDataWithBaseURL().data);
        printPlace("displayed", webView);
        // The qualifier switches the reported display to landscape sizes. The passed configuration
        // gives the controller the new orientation, so it places the ad again.
        RuntimeEnvironment.setQualifiers("+land");
        Configuration config = new Configuration(activity.getResources().getConfiguration());
        config.orientation = Configuration.ORIENTATION_LANDSCAPE;
        activity.onConfigurationChanged(config);
        printPlace("turned to landscape", webView);

        // The browser engine: the page finishes, the user follows the link, then presses close
        shadowOf(webView).getWebViewClient().onPageFinished(webView, null);
        // LINK differs from the loading URL, so this counts as a click: the click URLs are tracked
        // and a view intent is started, which the next line prints.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, LINK);
        System.out.println("opened: " + shadowOf(activity).getNextStartedActivity());
        ((AppJSInterface) shadowOf(webView).getJavascriptInterface(AppWebView.JS_INTERFACE_NAME)).close();
        // The bridge only posted the close. Idling the main looper runs it, which tracks the close
        // URL, removes the ad and finishes the activity.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("activity finishing: " + activity.isFinishing());
        // Tracking runs on threads of its own, so the run waits before it ends.
        Thread.sleep(1000); // lets the tracking requests log their outcome
    }

    private static void say(String line) {
        System.out.println("app: " + line);
    }

    private static void printPlace(String step, View view) {
        // Assumes the controller gave the view margin layout params, since the ad's place is read
        // from its margins.
        ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        System.out.println(step + ": ad at " + p.leftMargin + "," + p.topMargin + " size " + p.width + "x" + p.height);
    }
}
