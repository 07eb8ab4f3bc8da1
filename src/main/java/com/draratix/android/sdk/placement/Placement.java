package com.draratix.android.sdk.placement;

import c.v;

import org.b.a.d_2;
import org.b.a.e;

/**
 * Represents a type of ad. Example types are "Rewarded Video" and "Interstitial".
 */
@v(a = 1, b = {1, 1, 9}, c = {1, 0, 2}, d = "\0 \n\u0002\u0018\u0002\n\u0002\u0010\0\n\0\n\u0002\u0010\u000b\n\0\n\u0002\u0010\u0002\n\u0002\b\u0002\n\u0002\u0018\u0002\n\u0002\b\u0003\bf\u0018\0 \n2\u00020\u0001:\u0001\nJ\b\u0010\u0002\u001a\u00020\u0003H&J\b\u0010\u0004\u001a\u00020\u0005H&J\u0012\u0010\u0006\u001a\u00020\u00002\b\u0010\u0007\u001a\u0004\u0018\u00010\bH&J\b\u0010\t\u001a\u00020\u0005H&\u00a8\u0006\u000b", e = {"Lcom/draratix/android/sdk/placement/Placement;",
        "", "isAdAvailable", "", "loadAd", "", "setPlacementListener", "listener",
        "Lcom/draratix/android/sdk/placement/PlacementListener;", "showAd", "Companion",
        "DraraTix-Mobile-Android-SDK_release"})
public interface Placement {

    /**
     * Placement type for Interstitials.
     */
    @d_2
    String INTERSTITIAL = "Interstitial";

    /**
     * Placement type for Rewarded Video Ads.
     */
    @d_2
    String REWARDED = "Rewarded";

    //
    // Placement methods
    // -------------------------------------------------------------------------------------

    // region Placement methods

    /**
     * Gets the available status of this placement
     *
     * @return {@code boolean} The state of the ad.
     */
    boolean isAdAvailable();

    /**
     * Starts load the content for the current placement.
     *
     * @see PlacementType
     * @see PlacementListener
     */
    void loadAd();

    /**
     * Displays the placement.
     */
    void showAd();

    /**
     * @param listener Interface of callback to this object.
     * @return This {@code Placement}.
     */
    @d_2
    Placement setPlacementListener(@e PlacementListener listener);

    // endregion

    //
    // Companion
    // -------------------------------------------------------------------------------------

    // region Companion

    Companion Companion = new Companion();

    @v(a = 1, b = {1, 1, 9}, c = {1, 0, 2}, d = "\0\u0014\n\u0002\u0018\u0002\n\u0002\u0010\0\n\u0002\b\u0002\n\u0002\u0010\u000e\n\u0002\b\u0002\b\u0086\u0003\u0018\u00002\u00020\u0001B\u0007\b\u0002\u00a2\u0006\u0002\u0010\u0002R\u000e\u0010\u0003\u001a\u00020\u0004X\u0086T\u00a2\u0006\u0002\n\0R\u000e\u0010\u0005\u001a\u00020\u0004X\u0086T\u00a2\u0006\u0002\n\0\u00a8\u0006\u0006", e = {"Lcom/draratix/android/sdk/placement/Placement$Companion;",
            "", "()V", "INTERSTITIAL", "", "REWARDED", "DraraTix-Mobile-Android-SDK_release"})
    public static final class Companion {

        private Companion() {}

        /**
         * Placement type for Interstitials.
         */
        @d_2
        public static final String INTERSTITIAL = "Interstitial";

        /**
         * Placement type for Rewarded Video Ads.
         */
        @d_2
        public static final String REWARDED = "Rewarded";
    }

    // endregion
}
