// Stand-in for the YouTube app as the renamed YouTube player API (youtubeapi.*) sees it: that API
// is a jar never served by Maven and talks to the YouTube app on the device. Called members only.
// Reads whether the YouTube app is installed and enabled.
package youtubeapi;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class PlayServicesUtil {
	/** The YouTube app's package. */
	public static final String YOUTUBE_PACKAGE = "com.google.android.youtube";

	public static PlayServicesStatus getStatus(Context context) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(YOUTUBE_PACKAGE, 0);
			return info.enabled ? PlayServicesStatus.SUCCESS : PlayServicesStatus.SERVICE_DISABLED;
		} catch (PackageManager.NameNotFoundException e) {
			return PlayServicesStatus.SERVICE_MISSING;
		}
	}
}
