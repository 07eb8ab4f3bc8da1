// Stand-in for HockeySDK's CrashManager (net.hockeyapp.android:HockeySDK; the HockeyApp service
// shut down in 2019). Called members only, no network: each registration sets the files path to
// the app's files folder and is kept (app id and listener), so it can be read back.
package net.hockeyapp.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class CrashManager {
    /** App id of each registration, in order. */
    public static final List<String> appIds = new ArrayList<>();
    /** Listener of each registration, in order. */
    public static final List<CrashManagerListener> listeners = new ArrayList<>();

    public static synchronized void register(Context context, String appIdentifier, CrashManagerListener listener) {
        // This stub only records the registration, while HockeySDK also installs a crash handler
        // and sends stored crash reports.
        Constants.FILES_PATH = context.getFilesDir().getAbsolutePath();
        appIds.add(appIdentifier);
        listeners.add(listener);
    }
}
