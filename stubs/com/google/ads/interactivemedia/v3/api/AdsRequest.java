// Stand-in for the Google IMA SDK (com.google.ads.interactivemedia.v3:interactivemedia), served only from
// Google's Maven repository. Called members only, written from the callers in this tree.
package com.google.ads.interactivemedia.v3.api;

public class AdsRequest {
    AdDisplayContainer m_container;
    String m_adTagUrl;

    AdsRequest() {}

    public void setAdDisplayContainer(AdDisplayContainer container) {
        m_container = container;
    }

    public void setAdTagUrl(String adTagUrl) {
        m_adTagUrl = adTagUrl;
    }
}
