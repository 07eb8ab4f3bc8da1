// Stand-in for the YouTube app as the renamed YouTube player API (youtubeapi.*) sees it: that API
// is a jar never served by Maven and talks to the YouTube app on the device. Called members only.
// Builds the intent that has the YouTube app play a video.
package youtubeapi;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class YouTubeIntents {
	public static Intent createPlayVideoIntent(Activity activity, String developerKey, String videoId,
			int startMillis, boolean autoplay, boolean lightbox) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=" + videoId));
		intent.setPackage(PlayServicesUtil.YOUTUBE_PACKAGE);
		intent.putExtra("developer_key", developerKey);
		intent.putExtra("start_time_millis", startMillis);
		intent.putExtra("autoplay", autoplay);
		intent.putExtra("lightbox_mode", lightbox);
		return intent;
	}
}
