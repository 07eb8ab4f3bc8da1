// Stand-in for the YouTube app as the renamed YouTube player API (youtubeapi.*) sees it: that API
// is a jar never served by Maven and talks to the YouTube app on the device. Called members only.
// The YouTube app's own player: available when an activity of the app takes its intent.
package youtubeapi;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class YouTubeStandalone {
	public static boolean isAvailable(Activity activity) {
		return PlayServicesUtil.getStatus(activity) == PlayServicesStatus.SUCCESS
				&& activity.getPackageManager().resolveActivity(createPlayerIntent(activity, "", false, false), 0) != null;
	}

	public static Intent createPlayerIntent(Activity activity, String videoId, boolean fullscreen, boolean finishOnEnd) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=" + videoId));
		intent.setPackage(PlayServicesUtil.YOUTUBE_PACKAGE);
		intent.putExtra("force_fullscreen", fullscreen);
		intent.putExtra("finish_on_ended", finishOnEnd);
		return intent;
	}
}
