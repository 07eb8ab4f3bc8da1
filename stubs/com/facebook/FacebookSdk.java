// Stand-in for the Facebook SDK's FacebookSdk (facebook-core, a sign-in service that can't be had
// here). Called members only: it keeps the collection and auto-log flags it is given, which start on,
// as the SDK's do when the manifest says nothing; debug and initialisation do nothing.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private static volatile boolean advertiserIDCollectionEnabled = true;
    private static volatile boolean autoLogAppEventsEnabled = true;

    public static void setIsDebugEnabled(boolean enabled) {
    }

    public static void sdkInitialize(Context context) {
    }

    public static boolean getAdvertiserIDCollectionEnabled() {
        return advertiserIDCollectionEnabled;
    }

    public static void setAdvertiserIDCollectionEnabled(boolean enabled) {
        advertiserIDCollectionEnabled = enabled;
    }

    public static boolean getAutoLogAppEventsEnabled() {
        return autoLogAppEventsEnabled;
    }

    public static void setAutoLogAppEventsEnabled(boolean enabled) {
        autoLogAppEventsEnabled = enabled;
    }
}
