/*
 * Adapts the IronSource rewarded video to the app's abstract interstitial ad source. The SDK loads
 * rewarded video on its own, so cache() does nothing, and availability arrives through
 * onAdAvailable and onAdUnavailable. Those callbacks update a local readiness flag and fire the
 * loaded or load-failed hooks. isReady also refreshes that flag from the SDK on the UI thread.
 * Open, show error, click, reward and close are forwarded to the base-class hooks. This class and
 * SupersonicVideoWrapper both set the SDK rewarded video listener, and the later one receives the
 * events.
 */
package com.ixvotix.supersonic.adsource;

import com.zf.ServiceLocator;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.LevelPlayRewardedVideoListener;
import com.ixvotix.core.adsource.AndroidAbstractInterstitialAdSource;
import com.zf3.core.ZLog;

import java.util.concurrent.atomic.AtomicBoolean;

public class SupersonicVideoAdSource extends AndroidAbstractInterstitialAdSource<AdInfo, Placement> implements LevelPlayRewardedVideoListener {
    private static final String TAG = "SupersonicVideoAdSource";

    /**
     * Last known availability, written by the callbacks and by the UI-thread refresh in isReady.
     */
    private AtomicBoolean m_isReady = new AtomicBoolean(false);
    private String m_placement = null;

    SupersonicVideoAdSource() {
        // Replaces any previously set rewarded video listener.
        IronSource.setLevelPlayRewardedVideoListener(this);
    }

    @Override
    public void cache() {
    }

    @Override
    public void cleanup() {
        // After this call, SDK rewarded video events no longer reach this instance.
        IronSource.setLevelPlayRewardedVideoListener(null);
    }

    @Override
    public boolean isReady() {
        // Refreshes the availability on the UI thread; the value returned is the last known one.
        ServiceLocator.getInstance().getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_isReady.set(IronSource.isRewardedVideoAvailable());
            }
        });
        // Until the posted runnable or onAdAvailable runs, a fresh instance reports false.
        return m_isReady.get();
    }

    @Override
    public void onAdAvailable(AdInfo adInfo) {
        ZLog.debug(TAG, "Supersonic video became available.");
        m_isReady.set(true);
        onLoaded(adInfo);
    }

    @Override
    public void onAdUnavailable() {
        ZLog.debug(TAG, "Supersonic video is no longer available.");
        m_isReady.set(false);
        // Loss of availability is reported as a load failure, with a fixed message and code 509 in
        // place of an SDK error.
        onLoadFailed("Supersonic video is no longer available.", 509);
    }

    @Override
    public void onAdOpened(AdInfo adInfo) {
        ZLog.debug(TAG, "Supersonic video has been opened.");
        // Unlike the interstitial source, the "will be shown" hook fires on open.
        onWillBeShown(adInfo);
    }

    @Override
    public void onAdShowFailed(IronSourceError ironSourceError, AdInfo adInfo) {
        ZLog.error(TAG, "There was an error while showing Supersonic video : " + ironSourceError);
        onError(ironSourceError.toString(), ironSourceError.getErrorCode(), adInfo);
    }

    @Override
    public void onAdClicked(Placement placement, AdInfo adInfo) {
        ZLog.debug(TAG, "Supersonic video has been clicked.");
        onWasPressed(adInfo);
    }

    @Override
    public void onAdRewarded(Placement placement, AdInfo adInfo) {
        ZLog.debug(TAG, "Supersonic video has a reward, but we don't use it.");
        // Despite the log text, the reward is forwarded with its placement.
        onRewarded(placement, adInfo);
    }

    @Override
    public void onAdClosed(AdInfo adInfo) {
        ZLog.debug(TAG, "Supersonic video has been closed.");
        // Every close is reported with true.
        onWasClosed(true, adInfo);
    }

    public void setPlacement(String p_placement) {
        // An empty string is normalised to null, so show() falls through to the next choice.
        m_placement = (p_placement == null || p_placement.isEmpty()) ? null : p_placement;
    }

    @Override
    public void show(String p_placement) {
        ZLog.debug(TAG, "Show rewarded video with placement: " + m_placement);
        // Precedence runs: non-empty argument, then stored placement, then the SDK default
        // placement.
        if (p_placement != null && !p_placement.isEmpty()) {
            IronSource.showRewardedVideo(p_placement);
        } else if (m_placement != null) {
            IronSource.showRewardedVideo(m_placement);
        } else {
            IronSource.showRewardedVideo();
        }
    }
}
