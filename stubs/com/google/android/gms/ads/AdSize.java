// Stand-in for Google Mobile Ads (play-services-ads), served only from Google's Maven repository. Called
// members only, written from the callers in this tree: the banner sizes, in dp.
package com.google.android.gms.ads;

public final class AdSize {
    public static final AdSize BANNER = new AdSize(320, 50);
    public static final AdSize FULL_BANNER = new AdSize(468, 60);
    /**
     * The SDK has more sizes, such as MEDIUM_RECTANGLE and SMART_BANNER.
     */
    public static final AdSize LEADERBOARD = new AdSize(728, 90);

    private final int m_width;
    private final int m_height;

    private AdSize(int width, int height) {
        m_width = width;
        m_height = height;
    }

    public int getWidth() {
        return m_width;
    }

    public int getHeight() {
        return m_height;
    }
}
