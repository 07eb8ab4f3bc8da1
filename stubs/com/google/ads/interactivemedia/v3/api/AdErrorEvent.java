// Stand-in for the Google IMA SDK (com.google.ads.interactivemedia.v3:interactivemedia), served only from
// Google's Maven repository. Called members only, written from the callers in this tree.
package com.google.ads.interactivemedia.v3.api;

public class AdErrorEvent {
    public interface AdErrorListener {
        void onAdError(AdErrorEvent event);
    }

    private final AdError m_error;

    AdErrorEvent(AdError error) {
        m_error = error;
    }

    public AdError getError() {
        return m_error;
    }
}
