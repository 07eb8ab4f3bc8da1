/*
 * Checks that the ironSource interstitial and rewarded video ad sources pass their SDK callbacks
 * on to the engine, and that SupersonicVideoWrapper answers request and show listeners. The shadow
 * of AndroidAbstractInterstitialAdSource turns each native callback into an AdHost.heard entry and
 * prints adInfo and reward through their string forms. The tests inject SDK events by calling the
 * sources' listener methods, such as onAdClicked and onAdLoadFailed, directly. After settling they
 * compare AdHost.engine with the ordered list.
 */
package com.ixvotix.supersonic.adsource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ixvotix.core.AdHost;
import com.ixvotix.core.ZAdContext;
import com.ixvotix.core.adsource.AndroidAbstractInterstitialAdSource;
import com.ixvotix.supersonic.SupersonicRequestListener;
import com.ixvotix.supersonic.SupersonicShowListener;
import com.ixvotix.supersonic.SupersonicVideoWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SupersonicAdSourceTest.ShadowAdSource.class)
public class SupersonicAdSourceTest {
    @Implements(AndroidAbstractInterstitialAdSource.class)
    public static class ShadowAdSource {
        @Implementation protected void onLoadedNative(Object adInfo) { AdHost.heard("loaded"); }
        @Implementation protected void onLoadFailedNative(String error, int code) { AdHost.heard("load failed " + code + " " + error); }
        @Implementation protected void onRewardedNative(Object reward, Object adInfo) { AdHost.heard("rewarded in " + reward); }
        @Implementation protected void onErrorNative(String error, int code, Object adInfo) { AdHost.heard("error " + code); }
        @Implementation protected void onWillBeShownNative(Object adInfo) { AdHost.heard("shown " + adInfo); }
        @Implementation protected void onWasPressedNative(Object adInfo) { AdHost.heard("pressed"); }
        @Implementation protected void onWasClosedNative(boolean finished, Object adInfo) { AdHost.heard("closed " + finished); }
    }

    @Test
    public void interstitialCallbacksReachTheEngine() throws Exception {
        AdHost.start();
        SupersonicInterstitialAdSource source = new SupersonicInterstitialAdSource();
        // cache starts a load; after a settle the source reports ready.
        source.cache();
        AdHost.settle();
        assertTrue(source.isReady());
        // The placement given to show appears in the AdInfo of the shown event. The close reports
        // true, and the source is no longer ready.
        source.show("level_end");
        AdHost.settle();
        assertFalse(source.isReady());
        // Showing while not ready gives error 509, which is heard last, after the events injected
        // below.
        source.show("");
        source.onAdClicked(null);
        // The error reaches the engine with code 520 and the message 520: No internet.
        source.onAdLoadFailed(new IronSourceError(520, "No internet"));
        AdHost.settle();
        // cleanup comes after the last settle, so every event has already been heard.
        source.cleanup();
        assertEquals(List.of("loaded@game", "shown AdInfo[interstitial in level_end]@game", "closed true@game",
                "pressed@game", "load failed 520 520: No internet@game", "error 509@game"), AdHost.engine);
    }

    @Test
    public void rewardedVideoCallbacksReachTheEngine() throws Exception {
        AdHost.start();
        SupersonicVideoAdSource source = new SupersonicVideoAdSource();
        // Without any cache call, the video source has loaded after creation and a settle.
        AdHost.settle();
        assertTrue(source.isReady());
        source.setPlacement("menu");
        // A placement passed to show wins over the one from setPlacement. Each show gives shown,
        // rewarded with that placement, closed true and then a new load.
        source.show("bonus");
        AdHost.settle();
        // A null placement falls back to menu, the one from setPlacement.
        source.show(null);
        AdHost.settle();
        // Reports a load failure with code 509 and a fixed message.
        source.onAdUnavailable();
        source.onAdClicked(null, new AdInfo("video"));
        AdHost.settle();
        source.cleanup();
        assertEquals(List.of("loaded@game",
                "shown AdInfo[rewarded video in bonus]@game", "rewarded in bonus@game", "closed true@game", "loaded@game",
                "shown AdInfo[rewarded video in menu]@game", "rewarded in menu@game", "closed true@game", "loaded@game",
                "load failed 509 Supersonic video is no longer available.@game", "pressed@game"), AdHost.engine);
    }

    /**
     * Records the wrapper's request and show callbacks; the expected list has no failure or error
     * entries.
     */
    static class Listener implements SupersonicRequestListener, SupersonicShowListener {
        public void onInterstitialRequestSucceeded() { AdHost.heard("ready"); }
        public void onInterstitialRequestFailed(IronSourceError error) { AdHost.heard("failed " + error); }
        public void onInterstitialStarted() { AdHost.heard("started"); }
        public void onInterstitialEnded() { AdHost.heard("ended"); }
        public void onInterstitialError(IronSourceError error) { AdHost.heard("error " + error); }
        public void onInterstitialClicked() { AdHost.heard("clicked"); }
    }

    @Test
    public void videoWrapperAnswersRequestsAndShows() throws Exception {
        AdHost.start();
        ZAdContext.initialize();
        SupersonicVideoWrapper wrapper = SupersonicVideoWrapper.getInstance();
        Listener listener = new Listener();
        wrapper.requestInterstitial(listener);
        AdHost.settle();
        wrapper.showInterstitial(listener);
        AdHost.settle();
        wrapper.requestInterstitial(listener);
        // The last ready is heard without a settle after the second request, so the wrapper
        // answers that request at once.
        assertEquals(List.of("ready@ui", "started@ui", "ended@ui", "ready@ui"), AdHost.engine);
    }
}
