// Stand-in for OneSignal 3's OSNotificationOpenResult (see OneSignal.java): the opened notification.
package com.onesignal;

public class OSNotificationOpenResult {
    public OSNotification notification;
}
