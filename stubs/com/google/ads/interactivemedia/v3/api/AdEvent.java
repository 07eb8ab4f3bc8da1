// Stand-in for the Google IMA SDK (com.google.ads.interactivemedia.v3:interactivemedia), served only from
// Google's Maven repository. Called members only, written from the callers in this tree.
package com.google.ads.interactivemedia.v3.api;

public class AdEvent {
    public enum AdEventType {
        /**
         * The SDK has more types, such as STARTED and ALL_ADS_COMPLETED.
         */
        LOADED, CONTENT_PAUSE_REQUESTED, CLICKED, COMPLETED, CONTENT_RESUME_REQUESTED
    }

    public interface AdEventListener {
        void onAdEvent(AdEvent event);
    }

    private final AdEventType m_type;

    AdEvent(AdEventType type) {
        m_type = type;
    }

    public AdEventType getType() {
        return m_type;
    }
}
