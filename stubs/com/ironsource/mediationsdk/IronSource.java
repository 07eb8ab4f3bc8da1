// Stand-in for ironSource LevelPlay (com.unity3d.ads-mediation:mediation-sdk), served only from ironSource's
// own repository. Called members only, written from the callers in this tree. No ad network is reached: the
// one ad of each kind is a local placeholder that loads at once (rewarded video loads as soon as a listener
// is set, and again after each show), and a show plays it to its end: opened, shown or rewarded in the
// placement given (the default placement otherwise), closed. A show with no ad loaded fails with 509. As in
// the SDK, the listeners hear everything on the main thread.
package com.ironsource.mediationsdk;

import android.os.Handler;
import android.os.Looper;

import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.LevelPlayInterstitialListener;
import com.ironsource.mediationsdk.sdk.LevelPlayRewardedVideoListener;

public class IronSource {
    private static final int NO_ADS_TO_SHOW = 509;

    private static LevelPlayInterstitialListener s_interstitialListener;
    private static LevelPlayRewardedVideoListener s_rewardedVideoListener;
    private static boolean s_interstitialReady;
    private static boolean s_rewardedVideoAvailable;

    private static void onMainThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    //--- interstitial
    public static synchronized void setLevelPlayInterstitialListener(LevelPlayInterstitialListener listener) {
        s_interstitialListener = listener;
    }

    public static void loadInterstitial() {
        onMainThread(() -> {
            LevelPlayInterstitialListener listener;
            synchronized (IronSource.class) {
                s_interstitialReady = true;
                listener = s_interstitialListener;
            }
            if (listener != null) {
                listener.onAdReady(new AdInfo("interstitial"));
            }
        });
    }

    public static synchronized boolean isInterstitialReady() {
        return s_interstitialReady;
    }

    public static void showInterstitial() {
        showInterstitial("DefaultInterstitial");
    }

    public static synchronized void showInterstitial(String placementName) {
        final LevelPlayInterstitialListener listener = s_interstitialListener;
        final boolean ready = s_interstitialReady;
        s_interstitialReady = false;
        final AdInfo adInfo = new AdInfo("interstitial in " + placementName);
        onMainThread(() -> {
            if (listener == null) {
                return;
            }
            if (!ready) {
                listener.onAdShowFailed(new IronSourceError(NO_ADS_TO_SHOW, "No ads to show"), null);
                return;
            }
            listener.onAdOpened(adInfo);
            listener.onAdShowSucceeded(adInfo);
            listener.onAdClosed(adInfo);
        });
    }

    //--- rewarded video
    public static synchronized void setLevelPlayRewardedVideoListener(LevelPlayRewardedVideoListener listener) {
        s_rewardedVideoListener = listener;
        if (listener != null) {
            loadRewardedVideo();
        }
    }

    private static void loadRewardedVideo() {
        onMainThread(() -> {
            LevelPlayRewardedVideoListener listener;
            synchronized (IronSource.class) {
                s_rewardedVideoAvailable = true;
                listener = s_rewardedVideoListener;
            }
            if (listener != null) {
                listener.onAdAvailable(new AdInfo("rewarded video"));
            }
        });
    }

    public static synchronized boolean isRewardedVideoAvailable() {
        return s_rewardedVideoAvailable;
    }

    public static void showRewardedVideo() {
        showRewardedVideo("DefaultRewardedVideo");
    }

    /**
     * onAdClicked is never called here, since nothing can be tapped; in LevelPlay it comes when
     * the user taps the ad.
     */
    public static synchronized void showRewardedVideo(String placementName) {
        final LevelPlayRewardedVideoListener listener = s_rewardedVideoListener;
        final boolean available = s_rewardedVideoAvailable;
        s_rewardedVideoAvailable = false;
        final AdInfo adInfo = new AdInfo("rewarded video in " + placementName);
        onMainThread(() -> {
            if (listener == null) {
                return;
            }
            if (!available) {
                listener.onAdShowFailed(new IronSourceError(NO_ADS_TO_SHOW, "No ads to show"), null);
                return;
            }
            listener.onAdOpened(adInfo);
            // The reward always comes between opened and closed here; in LevelPlay, onAdRewarded
            // may also arrive after onAdClosed.
            listener.onAdRewarded(new Placement(placementName), adInfo);
            listener.onAdClosed(adInfo);
            loadRewardedVideo();
        });
    }
}
