// Stand-in for HockeySDK's CrashManagerListener (net.hockeyapp.android:HockeySDK; the HockeyApp
// service shut down in 2019): what a crash report asks of the app. Called members only.
package net.hockeyapp.android;

public abstract class CrashManagerListener {
    public String getUserID() {
        return null;
    }

    public String getDescription() {
        return null;
    }

    public boolean shouldAutoUploadCrashes() {
        return false;
    }
}
