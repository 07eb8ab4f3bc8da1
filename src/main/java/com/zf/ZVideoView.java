/*
 * VideoView subclass whose measure pass shrinks one dimension so the view keeps the
 * videoWidth:videoHeight ratio within the space the parent allows.
 */
package com.zf;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

public class ZVideoView extends VideoView {
	protected int videoWidth;
	protected int videoHeight;

	public ZVideoView(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(videoWidth, widthMeasureSpec);
		int height = getDefaultSize(videoHeight, heightMeasureSpec);

		// respect aspect ratio...
		if (videoWidth > 0 && videoHeight > 0) {

			// The cross-multiplied comparison avoids division: a 16x9 video in 1000x1000 gives
			// 16000 > 9000, so height becomes 1000 * 9 / 16 = 562.
			if (videoWidth * height > width * videoHeight) {
				height = width * videoHeight / videoWidth;
			} else if (videoWidth * height < width * videoHeight) {
				width = height * videoWidth / videoHeight;
			}
		}

		setMeasuredDimension(width, height);
	}
}
