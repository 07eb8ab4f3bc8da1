// Stand-in for the Facebook SDK's ProfileTracker (facebook-core, a sign-in service that can't be had
// here): tracks from its creation until stopTracking.
package com.facebook;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class ProfileTracker {
    private static final List<ProfileTracker> tracking = new CopyOnWriteArrayList<>();

    public ProfileTracker() {
        tracking.add(this);
    }

    protected abstract void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile);

    public void stopTracking() {
        tracking.remove(this);
    }

    static void profileChanged(Profile oldProfile, Profile currentProfile) {
        for (ProfileTracker tracker : tracking) {
            tracker.onCurrentProfileChanged(oldProfile, currentProfile);
        }
    }
}
