/*
 * Drives the DFP regular banner provider as the game engine would, through request, show, click,
 * hide, re-show and destroy, and then through the no-fill and cancel paths. The two shadows
 * replace the provider's and the banner's native callbacks, so each callback records an event
 * through AdHost.heard, and the success callback also keeps the loaded banner. Every test first
 * calls AdHost.start and ZAdContext.initialize. After each step it calls settle or
 * settleUntilHeard so queued work has run, and at the end it compares AdHost.engine with the
 * expected ordered entries.
 */
package com.ixvotix.dfp.regularbanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.google.android.gms.ads.AdManagerStandIn;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.ixvotix.core.AdHost;
import com.ixvotix.core.ZAdContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DfpRegularBannerProviderTest.ShadowProvider.class, DfpRegularBannerProviderTest.ShadowBanner.class})
public class DfpRegularBannerProviderTest {
    // Set only by the success shadow and never cleared, so a test reads it only after
    // settleUntilHeard has seen the load.
    static DfpRegularBanner loaded;

    @Implements(DfpRegularBannerProvider.class)
    public static class ShadowProvider {
        @Implementation protected void nativeOnSuccess(DfpRegularBanner banner) { loaded = banner; AdHost.heard("loaded"); }
        @Implementation protected void nativeOnFailed(int code, String reason) { AdHost.heard("failed " + code + " " + reason); }
    }

    @Implements(DfpRegularBanner.class)
    public static class ShadowBanner {
        @Implementation protected void nativeOnClick() { AdHost.heard("click"); }
    }

    /** The banner view in the game's layout, if any. */
    static PublisherAdView shown() {
        // Scans only the direct children of AdHost.layout and returns the first PublisherAdView,
        // so a banner nested deeper counts as not shown.
        for (int i = 0; i < AdHost.layout.getChildCount(); i++)
            if (AdHost.layout.getChildAt(i) instanceof PublisherAdView) return (PublisherAdView) AdHost.layout.getChildAt(i);
        return null;
    }

    @Test
    public void requestShowClickHideAndDestroy() throws Exception {
        AdHost.start();
        ZAdContext.initialize();
        // Only this unit answers with an ad; the second unit passed to create is not served.
        AdManagerStandIn.serve("/1/banner");
        DfpRegularBannerProvider.create("/1/banner", "/1/tablet").request();
        AdHost.settleUntilHeard(1);
        loaded.showBanner();
        AdHost.settle();
        PublisherAdView view = shown();
        // The tap goes to the view's first child; the final list shows that show and hide record
        // nothing and only the click reaches the engine.
        view.getChildAt(0).performClick();
        loaded.hideBanner();
        AdHost.settle();
        assertNull(shown());
        loaded.showBanner();
        AdHost.settle();
        // assertSame proves a show after a hide puts back the very same view, not a new one.
        assertSame(view, shown());
        loaded.destroyBanner();
        AdHost.settle();
        assertNull(shown());
        // Destroy also empties the detached view of its children.
        assertEquals(0, view.getChildCount());
        assertEquals(List.of("loaded@game", "click@game"), AdHost.engine);
    }

    /** No fill reaches the engine with its reason; a cancel of an active request as cancelled, and its answer is dropped. */
    @Test
    public void noFillAndCancel() throws Exception {
        AdHost.start();
        ZAdContext.initialize();
        // No unit was served, so this request must end as failed 3 No fill.
        DfpRegularBannerProvider.create("/1/unserved", "").request();
        AdHost.settleUntilHeard(1);
        AdManagerStandIn.serve("/1/served");
        DfpRegularBannerProvider provider = DfpRegularBannerProvider.create("/1/served", "");
        // cancel follows at once, with no settle between, so the request is still active; the
        // expected list holds only its cancel failure with code -1 and no loaded entry.
        provider.internalRequest();
        provider.cancel();
        AdHost.settle();
        assertEquals(List.of("failed 3 No fill@game", "failed -1 Request cancelled by user@game"), AdHost.engine);
    }
}
