/*
 * Tests for com.zf3's engine-facing services, each constructed as the engine constructs it inside
 * the running game. Four shadows replace natives and framework hooks: the thread flush, memory
 * warnings, playable notifications and the HockeyApp engine log. The natives append to one shared
 * list, with "@gl" added when called on the GL thread. setUp keeps the activity controller from
 * Game.start so tests can pause, resume and destroy the game. The tests cover threading, memory
 * warnings, web pages and URLs, network type, the playable ad view, Mixpanel buffering and crash
 * reporting.
 */
package com.zf3;

import static android.content.ComponentCallbacks2.TRIM_MEMORY_BACKGROUND;
import static android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW;
import static android.net.ConnectivityManager.TYPE_BLUETOOTH;
import static android.net.ConnectivityManager.TYPE_ETHERNET;
import static android.net.ConnectivityManager.TYPE_MOBILE_HIPRI;
import static android.net.ConnectivityManager.TYPE_VPN;
import static android.net.ConnectivityManager.TYPE_WIFI;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.zaldelix.ctr2.CTR2Activity;
import com.zf.Game;
import com.zf.ServiceLocator;
import com.zf3.analytics.MixpanelAnalyticsConsumer;
import com.zf3.core.events.GameActivityOnDestroyCalled;
import com.zf3.core.events.GameActivityOnPauseCalled;
import com.zf3.crashes.hockeyapp.HockeyApp;
import com.zf3.memory.LowMemoryListener;
import com.zf3.network.AndroidNetworkManager;
import com.zf3.network.WebViewActivity;
import com.zf3.playcanvas.AndroidPlayable;
import com.zf3.threads.AndroidThreadManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.CrashManagerListener;
import net.hockeyapp.android.metrics.MetricsManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The engine-facing services of com.zf3, each made as the engine makes it, in the running game. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {EngineServicesTest.Engine.class, EngineServicesTest.Memory.class, EngineServicesTest.Playable.class,
        EngineServicesTest.Log.class})
public class EngineServicesTest {
    // Static and synchronized, because it is written from the GL and main threads and read by the
    // test; setUp clears it.
    static final List<String> calls = Collections.synchronizedList(new ArrayList<>());

    static void call(String what) {
        // The "@gl" suffix lets the assertions check which thread delivered each call.
        calls.add(what + (Thread.currentThread().getName().startsWith("GLThread") ? "@gl" : ""));
    }

    @Implements(AndroidThreadManager.class)
    public static class Engine {
        /**
         * Records the handle given to the constructor: new AndroidThreadManager(42) produces
         * "flush 42".
         */
        @Implementation protected void fetchAndRunQueuedUIOperations(long handle) { call("flush " + handle); }
    }

    @Implements(LowMemoryListener.class)
    public static class Memory {
        @Implementation protected void onMemoryWarning(long id, int level) { call(id + ":" + level); }
    }

    @Implements(AndroidPlayable.class)
    public static class Playable {
        @Implementation protected void notifyInstancePrepared() { call("ready"); }
        @Implementation protected void notifyOnClickThrough() { call("click"); }
        @Implementation protected void notifyOnDismiss() { call("dismiss"); }
    }

    @Implements(HockeyApp.class)
    public static class Log {
        /**
         * A fixed text, so the crash description can be checked to come from the engine log.
         */
        @Implementation protected String getLogMessages() { return "engine log"; }
    }

    private ActivityController<CTR2Activity> controller;
    private CTR2Activity game;

    @Before
    public void setUp() {
        calls.clear();
        // Game.start returns the controller, which the pause, resume and Mixpanel tests need.
        controller = Game.start(new Intent());
        game = controller.get();
    }

    @After
    public void tearDown() {
        Game.close(game);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void threadsRunOnTheGameAndUiThreadsAndFlushTheEngineQueueUntilCleanup() {
        AndroidThreadManager threads = new AndroidThreadManager(42);
        threads.runOnGameThread(() -> call("game"));
        // Records "ui" only when the runnable runs on the main looper.
        threads.runOnUIThread(() -> call(Looper.myLooper() == Looper.getMainLooper() ? "ui" : "?"));
        threads.requestUICallback();
        Game.drainGlThread(game);
        // Draining the GL thread runs only the game-thread runnable; the UI runnable and the
        // callback wait on the main looper.
        assertEquals(Arrays.asList("game@gl"), calls);
        idle();
        threads.requestUICallback();
        threads.cleanup();
        idle();
        // Two callback requests but a single "flush 42": once cleanup has run, no further flush
        // reaches the engine.
        assertEquals(Arrays.asList("game@gl", "ui", "flush 42"), calls);
    }

    @Test
    public void memoryWarningsReachTheEngineOnTheGameThreadUntilInvalidated() {
        // A thread manager is created first, as the engine does, so the warnings are delivered on
        // the game thread and come back tagged "@gl".
        new AndroidThreadManager(1);
        LowMemoryListener memory = new LowMemoryListener(7);
        Application app = (Application) ServiceLocator.getInstance().getContext();
        app.onTrimMemory(TRIM_MEMORY_RUNNING_LOW);
        app.onTrimMemory(TRIM_MEMORY_BACKGROUND);
        app.onLowMemory();
        Game.drainGlThread(game);
        memory.invalidate();
        app.onLowMemory();
        Game.drainGlThread(game);
        // Traced levels: TRIM_MEMORY_RUNNING_LOW gives 2, TRIM_MEMORY_BACKGROUND gives 1 and
        // onLowMemory gives 3. The low-memory call after invalidate is not heard.
        assertEquals(Arrays.asList("7:2@gl", "7:1@gl", "7:3@gl"), calls);
    }

    @Test
    public void openInWebViewShowsThePageAndRunsTheScriptOnEachPage() {
        assertTrue(new AndroidNetworkManager().openInWebView("https://example.org/a", "go()"));
        Intent started = shadowOf(game).getNextStartedActivity();
        // Builds the web page activity from the intent that openInWebView started.
        WebViewActivity screen = Robolectric.buildActivity(WebViewActivity.class, started).setup().get();
        // The web view is the first child of the activity's content view.
        WebView page = (WebView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://example.org/a", shadowOf(page).getLastLoadedUrl());
        // The script runs after every finished page, including one at another address.
        shadowOf(page).getWebViewClient().onPageFinished(page, "https://example.org/b");
        assertEquals("go()", shadowOf(page).getLastEvaluatedJavascript());
    }

    @Test
    public void openUrlStartsTheAppThatHandlesItAndNoneWithout() {
        AndroidNetworkManager network = new AndroidNetworkManager();
        String url = "https://example.org/";
        // With no app able to handle the URL, openUrl returns false and starts nothing.
        assertFalse(network.openUrl(url));
        assertNull(shadowOf(game).getNextStartedActivity());
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = browser.activityInfo.name = "browser";
        // Registers a handler for ACTION_VIEW on this URL, after which openUrl starts it and
        // returns true.
        shadowOf(game.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), browser);
        assertTrue(network.openUrl(url));
        assertEquals(Uri.parse(url), shadowOf(game).getNextStartedActivity().getData());
    }

    @Test
    public void networkTypeFollowsTheActiveNetwork() {
        AndroidNetworkManager network = new AndroidNetworkManager();
        ConnectivityManager connectivity = (ConnectivityManager) ServiceLocator.getInstance().getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        StringBuilder answers = new StringBuilder();
        for (int type : new int[] {TYPE_WIFI, TYPE_ETHERNET, TYPE_MOBILE_HIPRI, TYPE_BLUETOOTH, -1, TYPE_VPN}) {
            NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                    NetworkInfo.State.CONNECTED);
            // For TYPE_VPN, only the per-type entry is set, so the active network stays null from
            // the step before.
            if (type == TYPE_VPN) shadowOf(connectivity).setNetworkInfo(TYPE_VPN, info);
            else shadowOf(connectivity).setActiveNetworkInfo(type < 0 ? null : info);
            answers.append(network.networkType());
        }
        // Traced per step: wifi 1, ethernet 2, mobile hipri 3, bluetooth 4, no active network -1,
        // and the VPN step 4 again.
        assertEquals("1234-14", answers.toString());
    }

    @Test
    public void playableLoadsShowsRunsScriptsAndReportsReadyClickThroughAndDismiss() throws Exception {
        String url = "https://ads.example/p/index.html";
        AndroidPlayable playable = new AndroidPlayable();
        playable.openInWebView(url);
        RelativeLayout layout = ServiceLocator.getInstance().getService(RelativeLayout.class);
        // The playable's web view is the most recent child added to the RelativeLayout service.
        WebView page = (WebView) layout.getChildAt(layout.getChildCount() - 1);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) page.getLayoutParams();
        // The page loads off-screen, at left margin -2000, until showFullScreen.
        assertEquals(url + " -2000", shadowOf(page).getLastLoadedUrl() + " " + params.leftMargin);
        playable.showFullScreen();
        // Showing it moves the margin to 0 and pins the view to the parent's bottom.
        assertEquals(0, params.leftMargin);
        assertEquals(RelativeLayout.TRUE, params.getRules()[RelativeLayout.ALIGN_PARENT_BOTTOM]);
        playable.evaluateJavascript("start()");
        assertEquals("start()", shadowOf(page).getLastEvaluatedJavascript());

        // Links leave the page only for its own origin.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://ads.example/p/next.html");
        // After the override call for the http address, the last loaded URL is still the page's
        // own.
        assertEquals(url, shadowOf(page).getLastLoadedUrl());

        // The page's script calls the bridge by name.
        Object bridge = shadowOf(page).getJavascriptInterface("zfInterface");
        for (String message : new String[] {"readyToShow", "clickThrough"}) {
            java.lang.reflect.Method method = bridge.getClass().getMethod(message);
            // The bridge class may not be public, so the methods are made accessible before they
            // are invoked.
            method.setAccessible(true);
            method.invoke(bridge);
        }
        idle();
        // These notifications come through the main looper, so none is tagged "@gl". A
        // click-through also leads to "dismiss".
        assertEquals(Arrays.asList("ready", "click", "dismiss"), calls);
        // Dismissing removes the web view from the layout.
        assertEquals(-1, layout.indexOfChild(page));
    }

    @Test
    public void mixpanelTracksTypedParametersAndFlushesOnPauseAndDestroy() throws Exception {
        MixpanelAnalyticsConsumer analytics = new MixpanelAnalyticsConsumer("token-1");
        analytics.setStringParam("level", "1-5");
        analytics.setInt64Param("stars", 3);
        analytics.setBoolParam("won", true);
        analytics.setStringParam("time", "late");
        // Setting "time" again with a double replaces the earlier string, so the event carries
        // 12.5.
        analytics.setDoubleParam("time", 12.5);
        analytics.track("level_end");
        analytics.track("menu");
        MixpanelAPI mixpanel = MixpanelAPI.getInstance(game, "token-1");
        // Tracked events are held back until the game pauses.
        assertEquals(0, mixpanel.sent.size());
        controller.pause();
        JSONObject first = mixpanel.sent.get(0).getJSONObject("properties");
        // Traced: "level_end" carries 4 properties, and "menu", tracked next, carries 0, so the
        // parameters are cleared after each track.
        assertEquals("level_end 4 1-5 3 true 12.5 0", mixpanel.sent.get(0).getString("event") + " " + first.length() + " "
                + first.get("level") + " " + first.get("stars") + " " + first.get("won") + " " + first.get("time") + " "
                + mixpanel.sent.get(1).getJSONObject("properties").length());

        analytics.track("quit");
        ServiceLocator.getInstance().getEventBus().post(new GameActivityOnDestroyCalled());
        analytics.track("after");
        ServiceLocator.getInstance().getEventBus().post(new GameActivityOnPauseCalled());
        // Destroy sends "quit", the third event. "after", tracked once destroy has run, stays
        // queued even through a later pause.
        assertEquals(3 + " " + 1, mixpanel.sent.size() + " " + mixpanel.queued.size());
    }

    @Test
    public void hockeyAppRegistersWithTheEngineLogAsDescriptionAndAgainOnResume() {
        HockeyApp crashes = new HockeyApp("app-1", "user-9");
        // The constructor's registration is the last entry in the crash manager's lists.
        int last = CrashManager.listeners.size() - 1;
        CrashManagerListener listener = CrashManager.listeners.get(last);
        // The app id goes to both the crash and metrics managers, and the crash description is the
        // engine log.
        assertEquals("app-1 app-1 user-9 engine log true", CrashManager.appIds.get(last) + " " + MetricsManager.appIdentifier
                + " " + listener.getUserID() + " " + listener.getDescription() + " " + listener.shouldAutoUploadCrashes());
        controller.pause().resume();
        // Resuming registers the same listener again, at the next index.
        assertSame(listener, CrashManager.listeners.get(last + 1));
        crashes.cleanup();
    }
}
