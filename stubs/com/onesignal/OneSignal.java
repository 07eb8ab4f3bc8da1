// Stand-in for the OneSignal 3 SDK (com.onesignal:OneSignal), whose server can't be had here.
// Called members only, under OneSignal 3's public names; no network. It keeps what it is given
// (tags, the subscription setting, the opened handler) so it can be read back, and
// handleNotificationOpen plays the user tapping one of its notifications.
package com.onesignal;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class OneSignal {
    public enum OSInFocusDisplayOption { None, InAppAlert, Notification }

    public interface NotificationOpenedHandler {
        void notificationOpened(OSNotificationOpenResult result);
    }

    public interface GetTagsHandler {
        void tagsAvailable(JSONObject tags);
    }

    public static class Builder {
        private NotificationOpenedHandler openedHandler;

        public Builder setNotificationOpenedHandler(NotificationOpenedHandler handler) {
            openedHandler = handler;
            return this;
        }

        /**
         * The setting is ignored here; in OneSignal 3 it unsubscribes the device while the app's
         * notifications are disabled.
         */
        public Builder unsubscribeWhenNotificationsAreDisabled(boolean set) {
            return this;
        }

        /**
         * The option is ignored here; in OneSignal 3 it chooses how a notification that arrives
         * while the app is in focus is shown.
         */
        public Builder inFocusDisplaying(OSInFocusDisplayOption option) {
            return this;
        }

        public void init() {
            settings = this;
        }
    }

    private static Builder settings;
    private static final Map<String, String> tags = new LinkedHashMap<>();
    private static boolean subscribed = true;

    public static Builder startInit(Context context) {
        return new Builder();
    }

    public static synchronized void sendTag(String key, String value) {
        tags.put(key, value);
    }

    public static synchronized void sendTags(String jsonString) {
        try {
            JSONObject json = new JSONObject(jsonString);
            for (Iterator<String> keys = json.keys(); keys.hasNext();) {
                String key = keys.next();
                tags.put(key, json.getString(key));
            }
        } catch (JSONException e) {
            // The SDK drops tags it can't parse.
        }
    }

    public static synchronized void getTags(GetTagsHandler handler) {
        handler.tagsAvailable(new JSONObject(tags));
    }

    public static synchronized void setSubscription(boolean enable) {
        subscribed = enable;
    }

    /** The user's subscription setting, as the last setSubscription left it. */
    public static synchronized boolean getUserSubscriptionSetting() {
        return subscribed;
    }

    /** True once init() has run. */
    public static boolean isInitialized() {
        return settings != null;
    }

    /**
     * The user taps one of OneSignal's notifications: the opened handler given to init() gets its
     * data. Nothing happens before init().
     */
    public static void handleNotificationOpen(JSONObject additionalData, boolean isAppInFocus) {
        if (settings == null || settings.openedHandler == null) {
            return;
        }
        OSNotificationPayload payload = new OSNotificationPayload();
        payload.additionalData = additionalData;
        OSNotification notification = new OSNotification();
        notification.payload = payload;
        notification.isAppInFocus = isAppInFocus;
        OSNotificationOpenResult result = new OSNotificationOpenResult();
        result.notification = notification;
        settings.openedHandler.notificationOpened(result);
    }
}
