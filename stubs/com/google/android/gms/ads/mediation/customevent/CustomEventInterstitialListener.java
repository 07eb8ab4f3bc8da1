// Stand-in for Google Mobile Ads (play-services-ads), served only from Google's Maven repository. Called
// members only, written from the callers in this tree: what a custom event tells the SDK.
package com.google.android.gms.ads.mediation.customevent;

public interface CustomEventInterstitialListener {
    void onAdLoaded();

    void onAdFailedToLoad(int errorCode);

    void onAdOpened();

    void onAdClicked();

    void onAdLeftApplication();

    void onAdClosed();
}
