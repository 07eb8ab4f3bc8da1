// Stand-in for the Google IMA SDK (com.google.ads.interactivemedia.v3:interactivemedia), served only from
// Google's Maven repository. Called members only, written from the callers in this tree.
// The app's video player as the SDK drives it; the callbacks are how the player reports back.
package com.google.ads.interactivemedia.v3.api.player;

public interface VideoAdPlayer {
    interface VideoAdPlayerCallback {
        void onPlay();

        void onPause();

        void onResume();

        void onVolumeChanged(int percentage);

        void onEnded();

        void onError();
    }

    void playAd();

    void loadAd(String url);

    void stopAd();

    void pauseAd();

    void resumeAd();

    void addCallback(VideoAdPlayerCallback callback);

    void removeCallback(VideoAdPlayerCallback callback);

    VideoProgressUpdate getAdProgress();
}
