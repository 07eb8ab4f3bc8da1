/*
 * Implements the push contract with the OneSignal SDK and routes opened notifications to native
 * code. initialize() starts the SDK with the shared context, installs the open handler,
 * unsubscribes while notifications are disabled, and shows nothing while the app is in focus. It
 * then publishes the single shared instance through PushManagerStorage. Tag and subscription calls
 * forward directly to OneSignal.
 */
package com.galvovio.onesignal;

import android.opengl.GLSurfaceView;

import com.onesignal.OSNotification;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OneSignal;
import com.galvovio.core.PushManagerInterface;
import com.galvovio.core.PushManagerStorage;
import com.zf3.core.ZLog;
import com.zf.ServiceLocator;

import org.json.JSONObject;

public class PushManagerOneSignal implements PushManagerInterface {

	public static void initialize() {
		ZLog.info(TAG, "Initialize One signal manager");
		OneSignal.startInit(ServiceLocator.getInstance().getContext())
				.setNotificationOpenedHandler(new OneSignalNotificationOpenedHandler())
				.unsubscribeWhenNotificationsAreDisabled(true)
				.inFocusDisplaying(OneSignal.OSInFocusDisplayOption.None)
		.init();

		// s_instance is already set here, because static field initializers run when the class
		// loads, before this method can be called.
		PushManagerStorage.setPushManagerInstance(s_instance);
	}

	@Override
	public void setTag(String key, String value) {
		ZLog.info(TAG, "Send Tag: " + key + "=" + value);
		OneSignal.sendTag(key, value);
	}

	@Override
	public void setTags(String jsonTagsString) {
		ZLog.info(TAG, "Send Tags: " + jsonTagsString);
		OneSignal.sendTags(jsonTagsString);
	}

	@Override
	public void enableNotifications(boolean enable) {
		OneSignal.setSubscription(enable);
	}

	private static class OneSignalNotificationOpenedHandler implements OneSignal.NotificationOpenedHandler {
		@Override
		public void notificationOpened(OSNotificationOpenResult result) {
			final OSNotification notification = result.notification;

			JSONObject additionalData = notification.payload.additionalData;
			// Missing extra data becomes an empty string, so native code receives a string rather
			// than null.
			final String jsonPayload = (additionalData != null) ? additionalData.toString() : "";

			// Hand the payload over to native code on the GL thread
			ServiceLocator.getInstance().get(GLSurfaceView.class).queueEvent(new Runnable() {
				@Override
				public void run() {
					// Native code gets the JSON text plus whether the app was in focus when the
					// notification arrived.
					onNotificationReceived(jsonPayload, notification.isAppInFocus);
				}
			});
		}
	}

	private static native void onNotificationReceived(String message, boolean isAppInFocus);

	private static PushManagerOneSignal s_instance = new PushManagerOneSignal();
	private static final String TAG = "PushManager";
}
