/*
 * Adapts the IronSource interstitial to the app's abstract interstitial ad source. cache() starts
 * an SDK load, and the SDK listener callbacks are forwarded to the base-class hooks for loaded,
 * load failure, shown, error, click and close. Construction registers this object as the SDK
 * interstitial listener, and cleanup sets that listener to null. Readiness is read directly from
 * the SDK, with no local cache.
 */
package com.ixvotix.supersonic.adsource;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.LevelPlayInterstitialListener;
import com.ixvotix.core.adsource.AndroidAbstractInterstitialAdSource;
import com.zf3.core.ZLog;

public class SupersonicInterstitialAdSource extends AndroidAbstractInterstitialAdSource<AdInfo, Placement> implements LevelPlayInterstitialListener {
    private static final String TAG = "SupersonicVideoAdSource";

    private String m_placement = null;

    /**
     * Package-private, so instances are created only from code in this package.
     */
    SupersonicInterstitialAdSource() {
        // Replaces any previously set interstitial listener.
        IronSource.setLevelPlayInterstitialListener(this);
    }

    @Override
    public void cache() {
        IronSource.loadInterstitial();
    }

    @Override
    public void cleanup() {
        IronSource.setLevelPlayInterstitialListener(null);
    }

    @Override
    public boolean isReady() {
        return IronSource.isInterstitialReady();
    }

    @Override
    public void onAdReady(AdInfo adInfo) {
        ZLog.debug(TAG, "Supersonic interstitial ready.");
        onLoaded(adInfo);
    }

    @Override
    public void onAdLoadFailed(IronSourceError ironSourceError) {
        ZLog.error(TAG, "Supersonic interstitial failed to load: " + ironSourceError);
        // The SDK error text and numeric code are passed to the base class unchanged.
        onLoadFailed(ironSourceError.toString(), ironSourceError.getErrorCode());
    }

    @Override
    public void onAdOpened(AdInfo adInfo) {
        // Only logged; the shown hook fires on show success instead.
        ZLog.debug(TAG, "Supersonic interstitial open.");
    }

    @Override
    public void onAdShowSucceeded(AdInfo adInfo) {
        ZLog.debug(TAG, "Supersonic interstitial shown.");
        // The base "will be shown" hook is tied to show success here, not to open.
        onWillBeShown(adInfo);
    }

    @Override
    public void onAdShowFailed(IronSourceError ironSourceError, AdInfo adInfo) {
        ZLog.error(TAG, "Supersonic interstitial failed to show: " + ironSourceError);
        onError(ironSourceError.toString(), ironSourceError.getErrorCode(), adInfo);
    }

    @Override
    public void onAdClicked(AdInfo adInfo) {
        ZLog.debug(TAG, "Supersonic interstitial clicked.");
        onWasPressed(adInfo);
    }

    @Override
    public void onAdClosed(AdInfo adInfo) {
        ZLog.debug(TAG, "Supersonic interstitial close.");
        // Every close is reported with true.
        onWasClosed(true, adInfo);
    }

    public void setPlacement(String p_placement) {
        // An empty string is normalised to null, so show() treats it the same as an unset
        // placement.
        m_placement = (p_placement == null || p_placement.isEmpty()) ? null : p_placement;
    }

    @Override
    public void show(String p_placement) {
        ZLog.debug(TAG, "Show interstitial with placement: " + m_placement);
        // Precedence runs: non-empty argument, then stored placement, then the SDK default. For
        // example, show("") after setPlacement("menu") shows "menu".
        if (p_placement != null && !p_placement.isEmpty()) {
            IronSource.showInterstitial(p_placement);
        } else if (m_placement != null) {
           IronSource.showInterstitial(m_placement);
        } else {
            IronSource.showInterstitial();
        }
    }
}
