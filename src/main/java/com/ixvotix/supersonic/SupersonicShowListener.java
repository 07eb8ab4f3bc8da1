/*
 * Receives the SDK's open, click and close events relayed by the wrapper, plus error 510 when a
 * show cannot start.
 */
package com.ixvotix.supersonic;

import com.ironsource.mediationsdk.logger.IronSourceError;

/**
 * Progress of an ad shown by one of the Supersonic wrappers.
 */
public interface SupersonicShowListener {
    void onInterstitialStarted();

    void onInterstitialEnded();

    void onInterstitialError(IronSourceError error);

    void onInterstitialClicked();
}
