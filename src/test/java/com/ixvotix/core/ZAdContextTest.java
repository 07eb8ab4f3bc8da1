/*
 * Robolectric tests for ZAdContext. A shadow replaces AndroidAdSettings' native methods: it fixes
 * the engine's answers (not COPPA-restricted, location allowed, level=12) and records the
 * advertising-id callback through AdHost. initialize follows the engine's start-up order and then
 * fires the ad thread's timers at once. The tests check the id sent to the engine, the emptying of
 * the ad cache, the values read back, and the UUID stored and reused when Play services is absent.
 */
package com.ixvotix.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageInfo;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.zf.ServiceLocator;
import com.zf.ZActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ZAdContextTest.ShadowAdSettings.class)
public class ZAdContextTest {
    @Implements(AndroidAdSettings.class)
    public static class ShadowAdSettings {
        @Implementation protected boolean nativeIsCoppaRestricted() { return false; }
        @Implementation protected boolean nativeIsLocationAllowed() { return true; }
        @Implementation protected HashMap<String, String> nativeGetTargetParameters() { return new HashMap<>(Map.of("level", "12")); }
        @Implementation protected void nativeAdvertisingIdUpdated(String id, boolean limited) { AdHost.heard(id + " " + limited); }
    }

    /** As the engine: the context, then its settings; then the ad thread's timers run out. */
    private static ZAdContext initialize() {
        ZAdContext.initialize();
        ZAdContext context = ServiceLocator.getInstance().get(ZAdContext.class);
        new AndroidAdSettings();
        AdHost.runScheduledNow(context);
        return context;
    }

    @Test
    public void initializeSendsTheIdReadsTheEngineAndEmptiesTheCache() throws Exception {
        ZActivity activity = AdHost.start();
        File cache = new File(activity.getFilesDir(), "ads_cache");
        // A stale file inside a nested folder, so the check covers removing a cache folder that is
        // not empty.
        assertTrue(new File(cache, "old").mkdirs() && new File(cache, "old/ad.bin").createNewFile());
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        // Installing a package under the Play services name makes the context take the id from
        // AdvertisingIdClient.
        shadowOf(activity.getPackageManager()).installPackage(playServices);

        ZAdContext context = initialize();
        AdHost.settle();
        String id = AdvertisingIdClient.getAdvertisingIdInfo(activity).getId();
        // Exactly one callback, on the game thread, with limited tracking false.
        assertEquals(List.of(id + " false@game"), AdHost.engine);
        assertEquals(id, context.getAdvertisingId());
        // The cache is removed off the test thread, so the test polls up to 50 times at 100 ms,
        // about 5 s.
        for (int i = 0; i < 50 && cache.exists(); i++) Thread.sleep(100);
        assertFalse(cache.exists());

        assertEquals(Map.of("level", "12"), context.getTargetParametersOnGlThread());
        assertFalse(context.isCoppaRestricted());
        // Location must still be reported as not allowed while the coarse-location permission is
        // missing, even though the shadow's native answer is true.
        assertFalse(context.isLocationAllowed());
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Granting the permission must be enough to flip the answer, with no new initialize.
        assertTrue(context.isLocationAllowed());
        // Both expected values come from the test build's package and the default Robolectric
        // screen.
        assertEquals("1.41.0", context.getAppVersion());
        assertEquals(320, context.getScreenWidthInDip());
    }

    @Test
    public void withoutPlayServicesTheStoredUuidIsTheId() throws Exception {
        ZActivity activity = AdHost.start();
        ZAdContext.initialize();
        ZAdContext context = ServiceLocator.getInstance().get(ZAdContext.class);
        // Before AndroidAdSettings exists, the context must answer with defaults: no target
        // parameters and COPPA-restricted.
        assertEquals(Map.of(), context.getTargetParameters());
        assertTrue(context.isCoppaRestricted());

        // Two runs without Play services must reuse the UUID stored in the activity's preferences,
        // so both callbacks carry the same id.
        initialize();
        initialize();
        AdHost.settle();
        String id = activity.getPreferences(0).getString("ZAD_PREFS_ADVERTISING_ID_KEY", null);
        // The round trip through UUID.fromString checks that the stored text is a well-formed UUID
        // in canonical form.
        assertEquals(UUID.fromString(id).toString(), id);
        assertEquals(List.of(id + " false@game", id + " false@game"), AdHost.engine);
    }
}
