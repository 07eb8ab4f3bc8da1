/*
 * Tests AndroidRegularBanner through a subclass whose native click is recorded by AdHost. The same
 * view is shown twice, hidden twice, then destroyed and removed. After each settle the test checks
 * that the view sits in the game layout, is gone, and can be shown again, and that the single
 * click reaches the engine on the game thread.
 */
package com.ixvotix.core.regularbanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.view.View;

import com.ixvotix.core.AdHost;
import com.ixvotix.core.ZAdContext;
import com.zf.ServiceLocator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AndroidRegularBannerTest {
    /** What a network's banner adds (as DfpRegularBanner): the native click. */
    static class Banner extends AndroidRegularBanner {
        Banner(ZAdContext context) { super(context); }
        @Override protected void nativeOnClick() { AdHost.heard("click"); }
    }

    @Test
    public void showHideDestroyAndClick() throws Exception {
        AdHost.start();
        ZAdContext.initialize();
        Banner banner = new Banner(ServiceLocator.getInstance().get(ZAdContext.class));
        View ad = new View(AdHost.layout.getContext());
        banner.showBanner(ad);
        // A second show of a view that is already shown must leave it in place. Adding a view that
        // already has a parent would throw.
        banner.showBanner(ad);
        AdHost.settle();
        assertSame(AdHost.layout, ad.getParent());

        banner.onClick();
        banner.hideBanner(ad);
        // A second hide of a view that is already hidden must do nothing.
        banner.hideBanner(ad);
        AdHost.settle();
        assertNull(ad.getParent());
        assertEquals(List.of("click@game"), AdHost.engine);

        banner.showBanner(ad);
        AdHost.settle();
        banner.destroyBanner();
        // After destroyBanner and removeView, showBanner must be able to add the same view again.
        banner.removeView(ad);
        banner.showBanner(ad);
        AdHost.settle();
        assertSame(AdHost.layout, ad.getParent());
    }
}
