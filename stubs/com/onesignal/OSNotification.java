// Stand-in for OneSignal 3's OSNotification (see OneSignal.java): called fields only.
package com.onesignal;

public class OSNotification {
    public boolean isAppInFocus;
    public OSNotificationPayload payload;
}
