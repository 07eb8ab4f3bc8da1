/*
 * Robolectric tests for DfpInterstitial and its provider, run against AdManagerStandIn. Shadows
 * replace the notify methods of both classes and record each call through AdHost, so every
 * assertion compares a list of engine calls with their threads. request builds a provider for an
 * ad unit, keeps it in a static field, requests, and settles until one more call arrives. The
 * tests cover: a served ad shown, clicked and closed; no fill and no network; and mediation to the
 * ironSource and IMA custom events.
 */
package com.ixvotix.dfp.interstitial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdManagerStandIn;
import com.ixvotix.core.AdHost;
import com.ixvotix.core.ZAdContext;
import com.ixvotix.dfp.DfpGoogleImaAdapter;
import com.ixvotix.ima.interstitial.GoogleImaVideoProviderTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DfpInterstitialTest.ShadowProvider.class, DfpInterstitialTest.ShadowInterstitial.class})
public class DfpInterstitialTest {
    // The provider shadow sets this on success, so after request it holds the newest loaded ad. A
    // failed request leaves the previous one in place.
    static DfpInterstitial loaded;
    static DfpInterstitialProvider provider;

    @Implements(DfpInterstitialProvider.class)
    public static class ShadowProvider {
        @Implementation protected void notifyInterstitialRequestSucceeded(DfpInterstitial ad) { loaded = ad; AdHost.heard("loaded"); }
        @Implementation protected void notifyInterstitialRequestFailed() { AdHost.heard("failed"); }
    }

    @Implements(DfpInterstitial.class)
    public static class ShadowInterstitial {
        @Implementation protected void notifyInterstitialWillBeShown() { AdHost.heard("shown"); }
        @Implementation protected void notifyInterstitialWasPressed() { AdHost.heard("pressed"); }
        @Implementation protected void notifyInterstitialWasClosed(boolean completed) { AdHost.heard("closed " + completed); }
        @Implementation protected void notifyInterstitialError() { AdHost.heard("error"); }
    }

    /** As the engine: the game and its ad context. */
    static Activity start() {
        Activity game = AdHost.start();
        ZAdContext.initialize();
        return game;
    }

    /** As the engine: a provider for the unit, held while it requests, and a request. */
    static void request(String unit) throws Exception {
        (provider = DfpInterstitialProvider.create(unit, "/tablet")).request();
        // Waits for exactly one more engine call, either the success or the failure.
        AdHost.settleUntilHeard(AdHost.engine.size() + 1);
    }

    @Test
    public void requestShowPressAndClose() throws Exception {
        start();
        // Only units served this way get an ad. Any other unit gets no fill, as the second test
        // shows.
        AdManagerStandIn.serve("/1/interstitial");
        request("/1/interstitial");
        assertTrue(loaded.show());
        AdHost.settle();
        // The ad shows as a dialog. The first child of its content view is the ad, and clicking it
        // must give "pressed" before dismissing gives "closed true".
        Dialog ad = ShadowDialog.getLatestDialog();
        ((ViewGroup) ad.findViewById(android.R.id.content)).getChildAt(0).performClick();
        ad.dismiss();
        AdHost.settle();
        assertEquals(List.of("loaded@game", "shown@game", "pressed@game", "closed true@game"), AdHost.engine);
    }

    @Test
    public void noFillAndNoNetworkFail() throws Exception {
        Activity game = start();
        request("/1/unserved");
        AdManagerStandIn.serve("/1/served");
        request("/1/served");
        // With no active network, show on the loaded ad must return false, and the next request
        // must fail with a network error.
        shadowOf((ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(loaded.show());
        request("/1/served");
        assertEquals(List.of("failed@game", "loaded@game", "failed@game"), AdHost.engine);
        // Only log lines containing "Reason" are compared: one per failed request, in order.
        assertEquals(List.of("----> errorReason: No fill", "----> errorReason: Network error"),
                ShadowLog.getLogsForTag("DfpInterstitialPrv").stream().map(log -> log.msg).filter(m -> m.contains("Reason")).toList());
    }

    /**
     * Ad Manager mediates to the ironSource custom events: each loads, shows and closes through its listener.
     * The SDK's one listener per format is the process's: a sandbox of its own keeps other tests' listeners away.
     */
    @Test
    @Config(instrumentedPackages = "com.ironsource.mediationsdk")
    public void ironSourceCustomEvents() throws Exception {
        start();
        // Each event class is served as a custom event on a unit named after the class's simple
        // name.
        for (Class<?> event : List.of(DfpSupersonicCustomEventInterstitial.class, DfpSupersonicCustomEventVideo.class)) {
            AdManagerStandIn.serveCustomEvent("/1/" + event.getSimpleName(), event.getName(), "");
            request("/1/" + event.getSimpleName());
            assertTrue(loaded.show());
            // Each ad adds two more calls, shown and closed true. No press is heard for these.
            AdHost.settleUntilHeard(AdHost.engine.size() + 2);
        }
        assertEquals(List.of("loaded@game", "shown@game", "closed true@game", "loaded@game", "shown@game", "closed true@game"), AdHost.engine);
    }

    /** ... and to the IMA adapter, whose server parameter is the ad tag; without one the load fails. */
    @Test
    public void imaCustomEvent() throws Exception {
        Activity game = start();
        // An empty server parameter means no ad tag, so this load must give the first "failed".
        AdManagerStandIn.serveCustomEvent("/1/no-tag", DfpGoogleImaAdapter.class.getName(), "");
        request("/1/no-tag");
        AdManagerStandIn.serveCustomEvent("/1/ima", DfpGoogleImaAdapter.class.getName(), GoogleImaVideoProviderTest.adTag());
        request("/1/ima");
        assertTrue(loaded.show());
        // Loaded and shown make three calls. The click and playing to the end add pressed and
        // closed true, for five in all.
        AdHost.settleUntilHeard(3);
        GoogleImaVideoProviderTest.clickAndPlayToTheEnd(game);
        AdHost.settleUntilHeard(5);
        assertEquals(List.of("failed@game", "loaded@game", "shown@game", "pressed@game", "closed true@game"), AdHost.engine);
    }
}
