package com.draratix.android.sdk.placement;

import c.i.b.ah;
import c.i.b.u;
import c.p.s;
import c.v;

import org.b.a.d_2;

/**
 * A defined set of Ad placement constants
 */
@v(a = 1, b = {1, 1, 9}, c = {1, 0, 2}, d = "\0\f\n\u0002\u0018\u0002\n\u0002\u0010\u0010\n\u0002\b\u0007\b\u0086\u0001\u0018\0 \u00072\b\u0012\u0004\u0012\u00020\u00000\u0001:\u0001\u0007B\u0007\b\u0002\u00a2\u0006\u0002\u0010\u0002j\u0002\b\u0003j\u0002\b\u0004j\u0002\b\u0005j\u0002\b\u0006\u00a8\u0006\b", e = {"Lcom/draratix/android/sdk/placement/PlacementType;",
        "", "(Ljava/lang/String;I)V", "REWARDED", "INTERSTITIAL", "INVALID", "NOT_INITIALIZED", "Companion",
        "DraraTix-Mobile-Android-SDK_release"})
public enum PlacementType {

    /**
     * Rewarded placement type
     */
    REWARDED,
    /**
     * Interstitial placement type
     */
    INTERSTITIAL,
    /**
     * Invalid placement
     */
    INVALID,
    /**
     * Not initialized placement
     */
    NOT_INITIALIZED;

    public static final Companion Companion = new Companion(null);

    @v(a = 1, b = {1, 1, 9}, c = {1, 0, 2}, d = "\0\u0018\n\u0002\u0018\u0002\n\u0002\u0010\0\n\u0002\b\u0002\n\u0002\u0018\u0002\n\0\n\u0002\u0010\u000e\n\0\b\u0086\u0003\u0018\u00002\u00020\u0001B\u0007\b\u0002\u00a2\u0006\u0002\u0010\u0002J\u000e\u0010\u0003\u001a\u00020\u00042\u0006\u0010\u0005\u001a\u00020\u0006\u00a8\u0006\u0007", e = {"Lcom/draratix/android/sdk/placement/PlacementType$Companion;",
            "", "()V", "fromString", "Lcom/draratix/android/sdk/placement/PlacementType;", "type", "",
            "DraraTix-Mobile-Android-SDK_release"})
    public static final class Companion {

        private Companion() {}

        public Companion(u marker) {
            this();
        }

        /**
         * Gets a PlacementType value from its name, ignoring case.
         *
         * @param type the name of the placement type
         */
        @d_2
        public final PlacementType fromString(@d_2 String type) {
            try {
                ah.f(type, "type");
                for (PlacementType placementType : values()) {
                    if (s.a(placementType.name(), type, true)) {
                        return placementType;
                    }
                }
                throw (Throwable) new IllegalArgumentException("Invalid PlacementImpl Type.");
            } catch (Throwable e) {
                throw rethrow$(e);
            }
        }

        private static <T extends Throwable> RuntimeException rethrow$(Throwable th) throws T {
            throw (T) th;
        }
    }
}
