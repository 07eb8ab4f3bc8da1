/*
 * Receives OneSignal notification-open callbacks, turns the optional extra data into a string,
 * sets the PREFS_LAUNCHED_PUSH_ONE_SIGNAL preference when launced is false, and hands the payload
 * and flag to the owning PushManagerOneSignal's native onNotificationReceived.
 */
package com.zaldelix.ctr.pushes;

import com.onesignal.OneSignal;
import com.zf.ZPreferences;
import com.zf.log.Logger;

import org.json.JSONObject;

class OneSignalNotificationOpenedHandler implements OneSignal.NotificationOpenedHandler
{
    /**
     * Owning manager; every opened notification is forwarded to it.
     */
    final PushManagerOneSignal manager;

    OneSignalNotificationOpenedHandler(PushManagerOneSignal manager)
    {
        this.manager = manager;
    }

    @Override
    public void notificationOpened(String message, JSONObject data, boolean launced)
    {
        // A notification sent without additional data has null data, which reaches native code as "".
        String payload = data != null ? data.toString() : "";
        Logger.debug("PushManager", "OneSignal notification was opened: !!! " + payload + " message=" + message);
        if (!launced)
        {
            ZPreferences.instance.setBoolean("PREFS_LAUNCHED_PUSH_ONE_SIGNAL", true, true);
        }
        manager.onNotificationReceived(payload, launced);
    }
}
