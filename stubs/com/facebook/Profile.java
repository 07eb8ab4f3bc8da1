// Stand-in for the Facebook SDK's Profile (facebook-core, a sign-in service that can't be had here).
// Called members only; a new current profile is told to every tracking ProfileTracker.
package com.facebook;

public final class Profile {
    private static volatile Profile current;

    private final String id;
    private final String name;

    public Profile(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public static Profile getCurrentProfile() {
        return current;
    }

    public static void setCurrentProfile(Profile profile) {
        Profile old = current;
        current = profile;
        // Trackers hear every set, even an unchanged one; the SDK's hear only changes.
        ProfileTracker.profileChanged(old, profile);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
