// Stand-in for Google Mobile Ads (play-services-ads), served only from Google's Maven repository. Called
// members only, written from the callers in this tree: what an ad tells its listener, on the main thread.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {}

    public void onAdFailedToLoad(int errorCode) {}

    public void onAdOpened() {}

    public void onAdClicked() {}

    public void onAdLeftApplication() {}

    public void onAdClosed() {}
}
