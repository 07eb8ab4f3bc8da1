// Stand-in for the YouTube app as the renamed YouTube player API (youtubeapi.*) sees it: that API
// is a jar never served by Maven and talks to the YouTube app on the device. Called members only.
// An ImageView that shows a video's thumbnail; initialize answers on the main thread with a
// loader when the YouTube app is there, else with the app's status.
package youtubeapi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

public class ThumbnailView extends ImageView {
	public interface OnInitializedListener {
		void onInitializationSuccess(ThumbnailView view, ThumbnailLoader loader);
		void onInitializationFailure(ThumbnailView view, PlayServicesStatus status);
	}

	public ThumbnailView(Context context) {
		super(context);
	}

	public void initialize(String developerKey, final OnInitializedListener listener) {
		final PlayServicesStatus status = PlayServicesUtil.getStatus(getContext());
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (status == PlayServicesStatus.SUCCESS)
					listener.onInitializationSuccess(ThumbnailView.this, new ThumbnailLoader(ThumbnailView.this));
				else
					listener.onInitializationFailure(ThumbnailView.this, status);
			}
		});
	}
}
