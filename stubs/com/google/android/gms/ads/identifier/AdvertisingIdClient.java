// Stand-in for Play services' advertising-id client (play-services-ads-identifier), which is served only
// from Google's Maven repository. Called members only, written from the callers in this tree (AdvertisingId
// reaches them by reflection). The id lives in Google Play services: with that package absent from the
// device the lookup fails, as on a device without Play services; with it present, the device keeps one id.
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.pm.PackageManager;

import java.io.IOException;
import java.util.UUID;

public class AdvertisingIdClient {
    private static final String PLAY_SERVICES_PACKAGE = "com.google.android.gms";
    private static String s_deviceId;

    public static final class Info {
        private final String m_id;
        private final boolean m_limitAdTracking;

        Info(String id, boolean limitAdTracking) {
            m_id = id;
            m_limitAdTracking = limitAdTracking;
        }

        public String getId() {
            return m_id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return m_limitAdTracking;
        }
    }

    /**
     * This call has no main-thread check, where the real call throws IllegalStateException there,
     * and limit-ad-tracking is always false.
     */
    public static Info getAdvertisingIdInfo(Context context) throws IOException {
        try {
            context.getPackageManager().getPackageInfo(PLAY_SERVICES_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IOException("Google Play services is not installed.");
        }
        synchronized (AdvertisingIdClient.class) {
            if (s_deviceId == null) {
                s_deviceId = UUID.randomUUID().toString();
            }
            return new Info(s_deviceId, false);
        }
    }
}
