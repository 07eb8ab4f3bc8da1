/*
 * Receives the result of a Supersonic interstitial request: success, or an IronSourceError such as
 * 509 when the request timed out.
 */
package com.ixvotix.supersonic;

import com.ironsource.mediationsdk.logger.IronSourceError;

/**
 * Answer to a request made to one of the Supersonic wrappers; it is answered at most once.
 */
public interface SupersonicRequestListener {
    void onInterstitialRequestSucceeded();

    void onInterstitialRequestFailed(IronSourceError error);
}
