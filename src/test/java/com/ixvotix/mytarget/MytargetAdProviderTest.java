/*
 * Exercises the myTarget rewarded ad provider in four steps: MyTargetStandIn.serve maps a slot
 * number to a video, request(slot) loads it, show opens a Dialog holding a VideoView, and closing
 * the dialog reports whether the video reached its end. Shadows replace the provider's and the
 * ad's notify methods with AdHost.heard entries and keep the loaded ad in a static field.
 * requestAndShow bundles the engine setup, the request and the show for both tests. The second
 * test also checks that a cancelled request's late answer never lands on the same provider's next
 * request.
 */
package com.ixvotix.mytarget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.ixvotix.core.AdHost;
import com.ixvotix.core.ZAdContext;
import com.my.target.ads.MyTargetStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MytargetAdProviderTest.ShadowProvider.class, MytargetAdProviderTest.ShadowAd.class})
public class MytargetAdProviderTest {
    // Set only by the success shadow and left as is between tests.
    static MytargetAd loaded;

    @Implements(MytargetAdProvider.class)
    public static class ShadowProvider {
        @Implementation protected void notifyRequestSucceeded(MytargetAd ad) { loaded = ad; AdHost.heard("loaded"); }
        @Implementation protected void notifyRequestFailed() { AdHost.heard("failed"); }
    }

    @Implements(MytargetAd.class)
    public static class ShadowAd {
        @Implementation protected void notifyInterstitialWillBeShown() { AdHost.heard("shown"); }
        @Implementation protected void notifyInterstitialWasPressed() { AdHost.heard("pressed"); }
        @Implementation protected void notifyInterstitialWasClosed(boolean rewarded) { AdHost.heard("closed " + rewarded); }
        @Implementation protected void notifyInterstitialError() { AdHost.heard("error"); }
    }

    /** As the engine: the game, its ad context, a provider and a request for the slot; then a show. */
    static Dialog requestAndShow(int slot) throws Exception {
        AdHost.start();
        ZAdContext.initialize();
        MytargetAdProvider.create().request(slot);
        AdHost.settleUntilHeard(1);
        // Event 1 must already be the load, so loaded is this test's ad.
        assertTrue(loaded.show());
        AdHost.settle();
        // Robolectric keeps the most recently shown dialog, which the ad's show is expected to
        // have opened during settle.
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void requestShowAndCloseRewarded() throws Exception {
        MyTargetStandIn.serve(7, "file:///ads/reward.mp4");
        Dialog ad = requestAndShow(7);
        VideoView video = (VideoView) ((ViewGroup) ad.findViewById(android.R.id.content)).getChildAt(0);
        // The tap on the player counts as the press. Completion is fired by hand with a null
        // player, and only after it does dismiss report closed true.
        video.performClick();
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        ad.dismiss();
        AdHost.settle();
        assertEquals(List.of("loaded@game", "shown@game", "pressed@game", "closed true@game"), AdHost.engine);
    }

    /** Closed before its video ends, an ad reports no reward; a slot with no ad fails; a cancelled request hears nothing, nor spoils the next. */
    @Test
    public void noRewardNoAdAndCancel() throws Exception {
        MyTargetStandIn.serve(8, "file:///ads/reward.mp4");
        // Dismissed before any completion, so the close reports false.
        requestAndShow(8).dismiss();
        // Slot 9 was never served, which gives the single failed entry.
        MytargetAdProvider.create().request(9);
        MytargetAdProvider provider = MytargetAdProvider.create();
        // The cancelled request for slot 8 records nothing, so four events are awaited, not five.
        provider.request(8);
        provider.cancel();
        AdHost.settleUntilHeard(4);
        assertEquals(List.of("loaded@game", "shown@game", "closed false@game", "failed@game"), AdHost.engine);
        // The same provider is reused: cancel the request for the empty slot, then ask again for
        // slot 8.
        provider.request(9);
        provider.cancel();
        provider.request(8); // the cancelled request's no-ad leaves this one alone
        AdHost.settleUntilHeard(5);
        // Index 4 is the fifth event, which must be the load from the reused provider.
        assertEquals("loaded@game", AdHost.engine.get(4));
    }
}
