// Stand-in for the YouTube app as the renamed YouTube player API (youtubeapi.*) sees it: that API
// is a jar never served by Maven and talks to the YouTube app on the device. Called members only.
// Fetches a video's thumbnail image from thumbnailUrl on a worker thread, shows it in its view
// and answers on the main thread.
package youtubeapi;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.net.URL;

public class ThumbnailLoader {
	public enum ErrorReason {
		NETWORK_ERROR,
		INVALID_IMAGE
	}

	public interface OnThumbnailLoadedListener {
		void onThumbnailLoaded(ThumbnailView view, String videoId);
		void onThumbnailError(ThumbnailView view, ErrorReason reason);
	}

	/** Where a thumbnail is fetched from; %s is the video id. */
	public static String thumbnailUrl = "https://img.youtube.com/vi/%s/0.jpg";

	private final ThumbnailView view;
	private final Handler main = new Handler(Looper.getMainLooper());
	private OnThumbnailLoadedListener listener;

	ThumbnailLoader(ThumbnailView view) {
		this.view = view;
	}

	public void setOnThumbnailLoadedListener(OnThumbnailLoadedListener listener) {
		this.listener = listener;
	}

	public void load(final String videoId) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Bitmap image = null;
				ErrorReason error = null;
				try (InputStream in = new URL(String.format(thumbnailUrl, videoId)).openStream()) {
					image = BitmapFactory.decodeStream(in);
					if (image == null)
						error = ErrorReason.INVALID_IMAGE;
				} catch (Exception e) {
					error = ErrorReason.NETWORK_ERROR;
				}
				final Bitmap shown = image;
				final ErrorReason reason = error;
				main.post(new Runnable() {
					@Override
					public void run() {
						if (listener == null)
							return;
						if (reason != null) {
							listener.onThumbnailError(view, reason);
						} else {
							view.setImageBitmap(shown);
							listener.onThumbnailLoaded(view, videoId);
						}
					}
				});
			}
		}).start();
	}
}
