/*
 * Static helpers for the framework's activities: the video activity's class, a plain AlertDialog
 * builder and a full-screen switch.
 */
package com.zf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;

/**
 * Activity helpers shared by the framework's screens.
 */
public class ZActivities {
	/**
	 * Public and not final, so code can point it at another activity class.
	 */
	public static Class<?> VIDEO_ACTIVITY = ZVideoActivity.class;

	public ZActivities(FragmentActivity activity) {
	}

	public static AlertDialog.Builder newAlertDialogBuilder(Activity activity) {
		return new AlertDialog.Builder(activity);
	}

	public static void makeFullScreen(Activity activity) {
		activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// With IMMERSIVE_STICKY and hidden navigation, a swipe shows the system bars briefly,
		// after which they hide again.
		activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
	}
}
