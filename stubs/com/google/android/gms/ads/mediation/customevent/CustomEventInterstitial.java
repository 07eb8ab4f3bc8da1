// Stand-in for Google Mobile Ads (play-services-ads), served only from Google's Maven repository. Called
// members only, written from the callers in this tree: an interstitial custom event, which the SDK makes by
// its class name (public no-argument constructor) when a unit's line item names it.
package com.google.android.gms.ads.mediation.customevent;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.ads.mediation.MediationAdRequest;

public interface CustomEventInterstitial {
    void requestInterstitialAd(Context context, CustomEventInterstitialListener listener, String serverParameter,
            MediationAdRequest mediationAdRequest, Bundle customEventExtras);

    void showInterstitial();

    void onDestroy();

    void onPause();

    void onResume();
}
