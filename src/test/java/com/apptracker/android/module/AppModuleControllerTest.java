/*
 * Robolectric tests of the controller's whole flow against a local HTTP server that records the
 * path of every tracking request. Each test builds the same ad and a controller whose two
 * listeners append to one event list. It then drives the controller as the activity, web view
 * client and bridge would. Assertions cover views, cache files, intents, tracked paths and the
 * exact event order. Helpers start the module's own activity, fetch the web view and bridge, and
 * wait on tracked requests, which arrive from background threads.
 */
package com.apptracker.android.module;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.apptracker.android.advert.AppJSInterface;
import com.apptracker.android.advert.AppWebView;
import com.apptracker.android.listener.AppModuleListener;
import com.apptracker.android.listener.AppModuleLoaderListener;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.*;
import java.util.concurrent.*;

@RunWith(RobolectricTestRunner.class)
public class AppModuleControllerTest {
    /**
     * HTML links to LINK, which never equals the loading URL, so following it counts as a click.
     */
    private static final String KEY = "key", LINK = "http://example.com/", HTML = "<a href='" + LINK + "'>ad</a>";
    /**
     * Both listener interfaces write here, so the assertions check the order of events across
     * them.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Filled by the server's threads and drained with a timeout, because tracking requests arrive
     * from other threads.
     */
    private final BlockingQueue<String> tracked = new LinkedBlockingQueue<>();
    private final Application app = RuntimeEnvironment.getApplication();
    private final RelativeLayout layout = new RelativeLayout(app);
    private final AppAd ad = new AppAd();
    private HttpServer server;
    private AppModuleController controller;

    class Listener implements AppModuleLoaderListener, AppModuleListener {
        public void onModuleCompleted(String message, boolean cached) { events.add("completed " + cached); }
        public void onModuleDisplayed(boolean displayed) { events.add("displayed " + displayed); }
        public void onModuleLoaded(String key) { events.add("loaded " + key); }
        public void onModuleClicked(String key, String link) { events.add("clicked " + key + " " + link); }
        public void onModuleCached(String key) { events.add("cached " + key); }
        public void onModuleClosed(String key) { events.add("closed " + key); }
    }

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build the tracking
        // URLs.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            tracked.add(exchange.getRequestURI().getPath());
            // A length of -1 means no response body, so each request finishes with only the 200
            // status.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        ad.setHtml(HTML);
        ad.setWidth(100);
        ad.setHeight(200);
        ad.setFullScreen(true);
        ad.setMaskAlpha(0.5f);
        ad.getClickTrackingUrls().addAll(List.of(base + "/click1", base + "/click2"));
        ad.getCloseTrackingUrls().add(base + "/close");
        Listener listener = new Listener();
        controller = new AppModuleController(app, listener);
        controller.setListener(listener);
        controller.setLayout(layout);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * With the ad not cached, loadingModule must ask to start AppModuleActivity. Building that
     * intent into an activity runs onCreate, which displays the ad.
     */
    private AppModuleActivity showInOwnActivity() {
        controller.loadingModule(app, KEY, ad);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(AppModuleActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(AppModuleActivity.class, intent).setup().get();
    }

    private AppWebView webView() {
        // Child 0 is the mask and child 1 the web view, as the placement and visibility tests rely
        // on.
        return (AppWebView) layout.getChildAt(1);
    }

    private void finishPage() {
        shadowOf(webView()).getWebViewClient().onPageFinished(webView(), null);
    }

    private AppJSInterface bridge() {
        return (AppJSInterface) shadowOf(webView()).getJavascriptInterface(AppWebView.JS_INTERFACE_NAME);
    }

    /**
     * Waits up to ten seconds per request; a timeout adds null, which makes the set comparison
     * fail. A set is used because the requests run on separate threads in any order.
     */
    private Set<String> awaitTracked(int count) throws InterruptedException {
        Set<String> paths = new HashSet<>();
        for (int i = 0; i < count; i++)
            paths.add(tracked.poll(10, TimeUnit.SECONDS));
        return paths;
    }

    private static void assertPlaced(View view, int width, int height, int x, int y) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        // Comparing lists checks width, height, x and y in one assertion that shows all four on
        // failure.
        assertEquals(List.of(width, height, x, y), List.of(params.width, params.height, params.leftMargin, params.topMargin));
    }

    @Test
    public void showsAdInItsOwnActivity() {
        Activity activity = showInOwnActivity();
        assertEquals(HTML, shadowOf(webView()).getLastLoadDataWithBaseURL().data);
        // The controller's layout ends up inside the activity's content view.
        assertSame(activity.findViewById(android.R.id.content), layout.getParent());
        // The mask starts invisible even with full screen and an alpha; only show makes it
        // visible, as pageShowsAndHidesItself checks.
        assertEquals(View.INVISIBLE, layout.getChildAt(0).getVisibility());
        // Display alone reports displayed true. Completion and loading wait for the page to
        // finish.
        assertEquals(List.of("displayed true"), events);
    }

    @Test
    public void showsCachedAdInCurrentActivity() {
        // Marked cached before loading, so the controller holds the ad and the test shows it later
        // in an ordinary activity.
        controller.setCached(true);
        controller.loadingModule(app, KEY, ad);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(controller.displayModuleInCurrentActivity(activity));
        assertEquals(HTML, shadowOf(webView()).getLastLoadDataWithBaseURL().data);
        assertSame(activity.findViewById(android.R.id.content), layout.getParent());
    }

    @Test
    public void holdsCachedAdWithoutStartingActivity() {
        controller.setCached(true);
        controller.loadingModule(app, KEY, ad);
        assertNull(shadowOf(app).getNextStartedActivity());
        // The cached path reports completion with cached true, then the cached event, and starts
        // no activity.
        assertEquals(List.of("completed true", "cached " + KEY), events);
    }

    @Test
    public void reportsLoadedPage() {
        showInOwnActivity();
        // The ad counts as loaded only once the page finishes, even though it is already
        // displayed.
        assertFalse(controller.isModuleLoaded());
        finishPage();
        assertTrue(controller.isModuleLoaded() && controller.getAdLoaded());
        assertEquals(List.of("displayed true", "completed false", "loaded " + KEY), events);
    }

    @Test
    public void followsLinkAndTracksClick() throws Exception {
        Activity activity = showInOwnActivity();
        // True means the web view leaves the URL to the started view intent.
        assertTrue(shadowOf(webView()).getWebViewClient().shouldOverrideUrlLoading(webView(), LINK));
        assertTrue(events.contains("clicked " + KEY + " " + LINK));
        // Both click URLs are requested, each on its own thread, so only the set of paths is
        // checked.
        assertEquals(Set.of("/click1", "/click2"), awaitTracked(2));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(List.of(Intent.ACTION_VIEW, LINK), List.of(view.getAction(), view.getDataString()));
    }

    @Test
    public void clickWithoutListenerIsNotReported() {
        // With no ad listener and null tracking lists, a click and a back press must still work.
        // Only the loader listener's displayed events remain.
        controller.setListener(null);
        ad.setClickTrackingUrls(null);
        ad.setCloseTrackingUrls(null);
        Activity activity = showInOwnActivity();
        assertTrue(shadowOf(webView()).getWebViewClient().shouldOverrideUrlLoading(webView(), LINK));
        assertNotNull(shadowOf(activity).getNextStartedActivity());
        activity.onBackPressed();
        assertEquals(List.of("displayed true", "displayed false"), events);
    }

    @Test
    public void closesAdFromPage() throws Exception {
        Activity activity = showInOwnActivity();
        // Saving first lets the test check that closing deletes the ad's cache file.
        assertTrue(controller.saveAd(KEY, ad));
        finishPage();
        bridge().close();
        // close only posts to the main looper, so idling it is what runs the close.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Set.of("/close"), awaitTracked(1));
        assertEquals(0, layout.getChildCount());
        assertNull(layout.getParent());
        assertFalse(AppModuleCache.getAdFileName(KEY, ad.getTimeStamp()).exists());
        assertTrue(activity.isFinishing());
        // Closing reports displayed false before closed, and closed comes only because the page
        // had finished loading.
        assertEquals(List.of("displayed true", "completed false", "loaded " + KEY, "displayed false", "closed " + KEY), events);
    }

    @Test
    public void backClosesOnceAndUnloadedAdIsNotReportedClosed() {
        Activity activity = showInOwnActivity();
        activity.onBackPressed();
        // The second back press adds no event. Because the page never finished, no closed event is
        // sent either.
        activity.onBackPressed();
        assertEquals(List.of("displayed true", "displayed false"), events);
    }

    @Test
    public void turnsWithScreen() {
        Activity activity = showInOwnActivity();
        Configuration config = new Configuration(activity.getResources().getConfiguration());
        RuntimeEnvironment.setQualifiers("+land");
        config.orientation = Configuration.ORIENTATION_LANDSCAPE;
        activity.onConfigurationChanged(config);
        // In landscape the ad swaps to 200 by 100 and is centred on the 470 by 320 display: x =
        // (470 - 200) / 2 = 135 and y = (320 - 100) / 2 = 110.
        assertPlaced(webView(), 200, 100, (470 - 200) / 2, (320 - 100) / 2);
        // The mask fills the whole display from the top-left corner.
        assertPlaced(layout.getChildAt(0), 470, 320, 0, 0);
        RuntimeEnvironment.setQualifiers("+port");
        config.orientation = Configuration.ORIENTATION_PORTRAIT;
        activity.onConfigurationChanged(config);
        // Back in portrait the size swaps back: x = (320 - 100) / 2 = 110 and y = (470 - 200) / 2
        // = 135.
        assertPlaced(webView(), 100, 200, (320 - 100) / 2, (470 - 200) / 2);
    }

    @Test
    public void pageShowsAndHidesItself() {
        showInOwnActivity();
        bridge().show();
        shadowOf(Looper.getMainLooper()).idle();
        for (View view : List.of(layout.getChildAt(0), webView(), layout))
            assertEquals(View.VISIBLE, view.getVisibility());
        bridge().hide();
        shadowOf(Looper.getMainLooper()).idle();
        // After hide only the web view and layout are checked, and both are GONE rather than
        // INVISIBLE.
        assertEquals(List.of(View.GONE, View.GONE), List.of(webView().getVisibility(), layout.getVisibility()));
    }

    @Test
    public void savesAndDeletesCachedAd() {
        // Loading gives the controller the ad whose cache files deleteCachedAd removes.
        controller.loadingModule(app, KEY, ad);
        AppAd other = new AppAd();
        // A stamp one millisecond later gives a second file under the same key. Deleting by the
        // first stamp's suffix must leave that second file in place.
        other.setTimeStamp(ad.getTimeStamp() + 1);
        assertTrue(controller.saveAd(KEY, ad) && controller.saveAd(KEY, other));
        File file = AppModuleCache.getAdFileName(KEY, ad.getTimeStamp());
        assertTrue(controller.deleteCachedAd());
        assertFalse(file.exists());
        assertTrue(AppModuleCache.getAdFileName(KEY, other.getTimeStamp()).exists());
        // No file with that stamp is left, so a second delete returns false.
        assertFalse(controller.deleteCachedAd());
    }
}
