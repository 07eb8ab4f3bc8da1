package com.galvovio.onesignal;

import android.opengl.GLSurfaceView;

import com.onesignal.o;
import com.onesignal.r;
import com.onesignal.v;
import com.galvovio.core.PushManagerInterface;
import com.galvovio.core.PushManagerStorage;
import com.zf3.core.ZLog;
import com.zf.ServiceLocator;

import org.json.JSONObject;

public class PushManagerOneSignal implements PushManagerInterface {

	/**
	 * The shared instance is registered only after the builder chain has run, so
	 * getPushManagerInstance returns null until initialize is called.
	 */
	public static void initialize() {
		ZLog.info(TAG, "Initialize One signal manager");
		v.a(ServiceLocator.getInstance().getContext())
				.a(new OneSignalNotificationOpenedHandler())
				.b(true)
				.a(v.g.None)
		.a();

		PushManagerStorage.setPushManagerInstance(s_instance);
	}

	@Override
	public void setTag(String key, String value) {
		ZLog.info(TAG, "Send Tag: " + key + "=" + value);
		v.a(key, value);
	}

	@Override
	public void setTags(String jsonTagsString) {
		ZLog.info(TAG, "Send Tags: " + jsonTagsString);
		v.b(jsonTagsString);
	}

	@Override
	public void enableNotifications(boolean b) {
		v.d(b);
	}

	private static class OneSignalNotificationOpenedHandler implements v.e {
		@Override
		public void notificationOpened(r result) {
			final o notification = result.a;

			JSONObject jtmp = notification.d.d;
			// A missing payload is passed on as an empty string, so native code always gets a
			// string.
			final String jsonPayload = (jtmp != null) ? jtmp.toString() : "";

			// Hand the payload over to native code on the GL thread
			ServiceLocator.getInstance().get(GLSurfaceView.class).queueEvent(new Runnable() {
				@Override
				public void run() {
					// notification.a is passed as the isAppInFocus argument.
					onNotificationReceived(jsonPayload, notification.a);
				}
			});
		}
	}

	private static native void onNotificationReceived(String message, boolean isAppInFocus);

	/**
	 * This is set when the class loads, so initialize registers a non-null instance even though
	 * the field is declared below it.
	 */
	private static PushManagerOneSignal s_instance = new PushManagerOneSignal();
	private static final String TAG = "PushManager";
}
