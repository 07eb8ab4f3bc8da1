// Stand-in for HockeySDK's MetricsManager (net.hockeyapp.android:HockeySDK; the HockeyApp service
// shut down in 2019). Called members only, no network: the app id of the last registration is kept.
package net.hockeyapp.android.metrics;

import android.app.Application;

public class MetricsManager {
    public static String appIdentifier;

    public static synchronized void register(Application application, String appIdentifier) {
        // This stub only keeps the id, while HockeySDK also starts tracking sessions.
        MetricsManager.appIdentifier = appIdentifier;
    }
}
