// Stand-in for the Google IMA SDK (com.google.ads.interactivemedia.v3:interactivemedia), served only from
// Google's Maven repository. Called members only, written from the callers in this tree.
package com.google.ads.interactivemedia.v3.api.player;

public class VideoProgressUpdate {
    public static final VideoProgressUpdate VIDEO_TIME_NOT_READY = new VideoProgressUpdate(-1, -1);

    private final long m_currentTimeMs;
    private final long m_durationMs;

    /**
     * The SDK's class also has getters for the time and the duration, in seconds.
     */
    public VideoProgressUpdate(long currentTimeMs, long durationMs) {
        m_currentTimeMs = currentTimeMs;
        m_durationMs = durationMs;
    }
}
