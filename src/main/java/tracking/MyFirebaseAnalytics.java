/*
 * The init hook only writes one debug line with the app name and the context's package name.
 * Nothing else is set up.
 */
package tracking;

import android.content.Context;

import com.zf3.core.ZLog;

/**
 * The analytics start-up hook; the game's events themselves go through ZAnalytics.
 */
public class MyFirebaseAnalytics {
    public static void init(Context context, String appName) {
        ZLog.debug("MyFirebaseAnalytics", "init " + appName + " for " + context.getPackageName());
    }
}
