/*
 * Launches the activity class held in ZActivities.VIDEO_ACTIVITY on the given activity's UI
 * thread. The file name, mute flag and aspect option go in as intent extras, and the result is
 * requested with PLAY_VIDEO_REQUEST.
 */
package com.zf;

import android.app.Activity;
import android.content.Intent;

public class ZVideoPlayer {
	private Activity context;
	public static final int PLAY_VIDEO_REQUEST = 0;

	public ZVideoPlayer(Activity activity) {
		context = activity;
	}

	public void playVideo(String videoFileName, boolean mute) {
		playVideo(videoFileName, mute, false);
	}

	public void playVideo(String videoFileName, boolean mute, boolean saveAspectRatio) {
		context.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Intent intent = new Intent();
				Class<?> activityClass = ZActivities.VIDEO_ACTIVITY;
				intent.setClass(context, activityClass);
				intent.putExtra("moviePath", videoFileName);
				intent.putExtra("mute", mute);
				intent.putExtra("saveAspect", saveAspectRatio);
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				context.startActivityForResult(intent, PLAY_VIDEO_REQUEST);
			}

		});
		// The calling thread then sleeps for 200 ms, and any interruption is ignored.
		try {
			Thread.sleep(200);
		} catch (Exception e) {
		}
	}
}
