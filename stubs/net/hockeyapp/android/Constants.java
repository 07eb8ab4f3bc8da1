// Stand-in for HockeySDK's Constants (net.hockeyapp.android:HockeySDK; the HockeyApp service shut
// down in 2019). Called members only: the folder crash files go to, set by CrashManager.register.
package net.hockeyapp.android;

public class Constants {
    public static String FILES_PATH = null;
}
