// Stand-in for the Google IMA SDK (com.google.ads.interactivemedia.v3:interactivemedia), served only from
// Google's Maven repository. Called members only, written from the callers in this tree.
package com.google.ads.interactivemedia.v3.api;

public class AdsManagerLoadedEvent {
    private final AdsManager m_adsManager;

    AdsManagerLoadedEvent(AdsManager adsManager) {
        m_adsManager = adsManager;
    }

    public AdsManager getAdsManager() {
        return m_adsManager;
    }
}
