/*
 * Turns a push message's extras into a system notification. The app label becomes the title and
 * the payload or message value becomes the text. Tapping the notification starts the app's launch
 * activity with a "p" extra. Lights are always on, and sound is on unless the extras turn it off.
 */
package com.zaldelix.zframework.pushes;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import androidx.core.app.NotificationCompat;

import com.zaldelix.zbuild.ZR;
import com.zf3.core.ZLog;

import java.util.Date;
import java.util.Iterator;

/**
 * Reusable code that handles push messages.
 * 
 */
public class ZPushes {

	private static final String TAG = "ZPushes";
	private static final Integer pCodeLength = 5;
	public static final String SOUNDS_KEY = "playSounds";

	public static void sendNotification(Context context, Bundle extras) {
		NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		long when = System.currentTimeMillis();
		CharSequence contentTitle = getApplicationName(context);
		CharSequence contentText = getMessageText(extras);

		Intent notificationIntent = getLaunchIntent(context);

		notificationIntent.putExtra("p", getCode(extras));

		// The current time in milliseconds, truncated to int, serves as both the request code and
		// the notification id. Each push therefore gets its own PendingIntent and does not replace
		// an earlier notification.
		int uniqueID = (int) (new Date().getTime());
		
		PendingIntent contentIntent = PendingIntent.getActivity(context,
				uniqueID, notificationIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context.getApplicationContext());
		builder.setSmallIcon(ZR.drawable.icon);
		builder.setContentIntent(contentIntent);
		builder.setTicker(contentText);
		builder.setContentText(contentText);
		builder.setContentTitle(contentTitle);
		builder.setWhen(when);
		builder.setAutoCancel(true);
		int defaults = Notification.DEFAULT_LIGHTS;

		if (shouldPlaySounds(extras))
			defaults |= Notification.DEFAULT_SOUND;

		builder.setDefaults(defaults);

		mNotificationManager.notify(uniqueID, builder.build());
	}

	/**
	 * Keys are matched ignoring case, and the last matching key wins. A value must be longer than
	 * five characters: "abcde" is ignored and "abcdef" is taken. Null extras or a null value for a
	 * matching key throw an exception that resets the result to "".
	 */
	private static CharSequence getCode(Bundle extras) {
		String pCode;
		try {
			pCode = "";
			String key;
			for (Iterator<String> it = extras.keySet().iterator(); it.hasNext();) {
				key = it.next();
				if (key.compareToIgnoreCase("p") == 0
						&& extras.getString(key).length() > pCodeLength) {
					pCode = extras.getString(key);
				}
			}
		} catch (NullPointerException e) {
			pCode = "";
		}
		return pCode;
	}

	private static boolean shouldPlaySounds(Bundle extras) {
		// Sound defaults to on, and any error reading the flag keeps it on.
		boolean shouldPlay = true;
		try {
			if (extras.keySet().contains(SOUNDS_KEY))
				shouldPlay = extras.getBoolean(SOUNDS_KEY);
		} catch (Exception e) {
		}
		return shouldPlay;
	}

	private static CharSequence getMessageText(Bundle extras) {
		String message;
		try {
			String key;
			String value;
			// Returns at the first qualifying key in the Bundle's iteration order. A payload must
			// be non-empty, while a message only needs to be non-null, so an empty message can
			// still be returned.
			for (Iterator<String> it = extras.keySet().iterator(); it.hasNext();) {

				key = it.next();
				if (key.compareToIgnoreCase("payload") == 0) {
					if ((value = extras.getString(key)) != null
							&& 0 < value.length()) {
						ZLog.debug(TAG, String.format("onMessage: %s = %s", key,
								value));
						return value;
					}
				}
				if (key.compareToIgnoreCase("message") == 0) {
					value = extras.getString(key);
					if (value != null) {
						return value;
					}
				}

			}
			message = "";
		} catch (NullPointerException e) {
			message = "";
		}
		return message;
	}

	private static String getApplicationName(Context context) {
		PackageManager pm = context.getPackageManager();
		ApplicationInfo ai = null;
		try {
			ai = pm.getApplicationInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
		}
		// Falls back to "(unknown)" when the package lookup fails.
		return ai != null ? (String) pm.getApplicationLabel(ai) : "(unknown)";
	}

	private static Intent getLaunchIntent(Context context) {
		PackageManager pm = context.getPackageManager();
		return pm.getLaunchIntentForPackage(context.getPackageName());
	}
}
