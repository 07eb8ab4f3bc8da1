// Stand-in for myTarget's interstitial (com.my.target:mytarget-sdk, served only from myTarget's own
// repository). Called members only, written from the callers in this tree (the 5.x listener). load() asks
// the stand-in's server (MyTargetStandIn) for the slot's ad and the listener hears on the main thread, as
// from the SDK. show() plays the loaded video full screen in a dialog: the video's end is onVideoCompleted,
// a tap onClick, closing the dialog onDismiss. An ad shows once.
package com.my.target.ads;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.VideoView;

import java.util.function.Consumer;

public class InterstitialAd {
    public interface InterstitialAdListener {
        void onLoad(InterstitialAd ad);

        void onNoAd(String reason, InterstitialAd ad);

        void onClick(InterstitialAd ad);

        void onDisplay(InterstitialAd ad);

        void onDismiss(InterstitialAd ad);

        void onVideoCompleted(InterstitialAd ad);
    }

    private final int m_slotId;
    private final Context m_context;
    private InterstitialAdListener m_listener;
    private String m_videoUrl;

    public InterstitialAd(int slotId, Context context) {
        m_slotId = slotId;
        m_context = context;
    }

    public void setListener(InterstitialAdListener listener) {
        m_listener = listener;
    }

    public void load() {
        new Handler(Looper.getMainLooper()).post(() -> {
            String videoUrl = MyTargetStandIn.videoFor(m_slotId);
            if (videoUrl == null) {
                tell(listener -> listener.onNoAd("No ad", this));
            } else {
                m_videoUrl = videoUrl;
                tell(listener -> listener.onLoad(this));
            }
        });
    }

    public void show() {
        if (m_videoUrl == null) {
            return;
        }
        // The ad always plays in a Dialog here; in myTarget, show() opens the SDK's own activity,
        // and showDialog() is the dialog form.
        Dialog dialog = new Dialog(m_context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        VideoView video = new VideoView(m_context);
        video.setVideoPath(m_videoUrl);
        m_videoUrl = null;
        video.setOnClickListener(view -> tell(listener -> listener.onClick(this)));
        video.setOnCompletionListener(player -> tell(listener -> listener.onVideoCompleted(this)));
        dialog.setContentView(video);
        dialog.setOnDismissListener(d -> tell(listener -> listener.onDismiss(this)));
        dialog.show();
        video.start();
        tell(listener -> listener.onDisplay(this));
    }

    private void tell(Consumer<InterstitialAdListener> call) {
        InterstitialAdListener listener = m_listener;
        if (listener != null) {
            call.accept(listener);
        }
    }
}
