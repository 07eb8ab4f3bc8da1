// Stand-in for OneSignal 3's OSNotificationPayload (see OneSignal.java): called fields only.
package com.onesignal;

import org.json.JSONObject;

public class OSNotificationPayload {
    public JSONObject additionalData;
}
