/*
 * Bundles the ad services that initialize registers in the service locator: a private EventBus for
 * ad events, a two-thread scheduled executor for background ad work, and the AdvertisingId that
 * uses both. At startup it deletes the ads_cache directory on that executor. The remaining methods
 * read device and app state through the locator's context or activity. They also read settings
 * from AndroidAdSettings when that is registered, and log and return a fallback value when it is
 * not. getTargetParametersOnGlThread hands the settings read to the GameThreadRunner and blocks
 * for up to 3 s.
 */
package com.ixvotix.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.util.DisplayMetrics;

import androidx.core.content.ContextCompat;

import com.zf.ServiceLocator;

import com.zf3.core.ZLog;

import threading.GameThreadRunner;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ZAdContext
{
    /**
     * Built so that an event with no subscriber is neither logged nor reposted as a
     * NoSubscriberEvent. Updated events posted before anyone subscribes are therefore dropped
     * silently.
     */
    private final EventBus m_eventBus;
    /**
     * Shared by the AdvertisingId timers and lookups and by runOnAdThread tasks. With two threads,
     * a long task delays others only when both threads are busy.
     */
    private final ScheduledExecutorService m_adThreadScheduler;
    private final AdvertisingId m_advertisingId;

    /**
     * Seconds that getTargetParametersOnGlThread waits for the game-thread result.
     */
    private static final int  s_maxTargetParametersTimeout = 3;

    public enum Orientation
    {
        Portrait, Landscape, Both
    }

    //==============================================================================================
    //                                        Initialization
    //==============================================================================================
    private ZAdContext()
    {
        m_eventBus = EventBus
            .builder()
            .logNoSubscriberMessages(false)
            .sendNoSubscriberEvent(false)
            .build();

        // Must be assigned before AdvertisingId is built, because that constructor schedules work
        // on it through getAdThreadScheduler.
        m_adThreadScheduler = Executors.newScheduledThreadPool(2);

        m_advertisingId = new AdvertisingId(this);


        // getCacheFileDir runs on the ad thread and creates ads_cache if needed, then the whole
        // directory is deleted, itself included. Later calls to getCacheFileDir create it again,
        // empty.
        runOnAdThread(() -> deleteRecursive(getCacheFileDir()));
    }

    //----------------------------------------------------------------------------------------------
    private static boolean deleteRecursive(File fileOrDirectory)
    {
        // Null arrives when getCacheFileDir could not create the directory.
        if (fileOrDirectory == null)
            return false;

        // A path that does not exist counts as a failure.
        boolean success = fileOrDirectory.exists();
        if(success)
        {
            success = true;

            // Children go first because File.delete fails on a non-empty directory. The &&
            // short-circuits, so once one child fails, the rest are left in place.
            if (fileOrDirectory.isDirectory())
                for (File child : fileOrDirectory.listFiles())
                    success = success && deleteRecursive(child);

            // The directory itself is deleted only after every child was removed.
            success = success && fileOrDirectory.delete();
        }

        return success;
    }

    //----------------------------------------------------------------------------------------------
    public static void initialize()
    {
        // Each call builds a new instance with its own bus and executor and registers it.
        ServiceLocator.instance().register(new ZAdContext());
    }

    //==============================================================================================
    //                                            Methods
    //==============================================================================================
    public final File getCacheFileDir()
    {
        final Context context = ServiceLocator.instance().getContext();

        // Creates only the single ads_cache level under the app's files directory. It returns null
        // when mkdir fails.
        final File parentDirectory = new File(context.getFilesDir() + "/ads_cache");
        if (!parentDirectory.exists() && !parentDirectory.mkdir())
        {
            ZLog.debug("Ads", "Can't create directory.");
            return null;
        }

        return parentDirectory;
    }

    //----------------------------------------------------------------------------------------------
    public final EventBus getAdEventBus()
    {
        return m_eventBus;
    }

    //----------------------------------------------------------------------------------------------
    public ScheduledExecutorService getAdThreadScheduler()
    {
        return m_adThreadScheduler;
    }

    //----------------------------------------------------------------------------------------------
    public String getAdvertisingId()
    {
        // Null until AdvertisingId has an id.
        return m_advertisingId.get();
    }

    //----------------------------------------------------------------------------------------------
    @SuppressLint("SwitchIntDef")
    public Orientation getPreferredDeviceOrientation()
    {
        // Needs the locator to hold an activity, because its package manager is used without a
        // null check.
        final Activity activity = ServiceLocator.instance().getActivity();
        final PackageManager packageManager = activity.getPackageManager();

        try
        {
            // Reads the orientation declared for this activity in its manifest entry.
            final ActivityInfo info = packageManager.getActivityInfo(activity.getComponentName(), 0);

            // Any other value, such as unspecified, sensor or full sensor, falls out of the switch
            // to Both.
            switch (info.screenOrientation)
            {
            case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
            case ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE:
                return Orientation.Landscape;

            case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:

            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
            case ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT:
                return Orientation.Portrait;
            }
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }

        return Orientation.Both;
    }

    //----------------------------------------------------------------------------------------------
    public int getScreenWidthInDip()
    {
        final Context currentActivity = ServiceLocator.instance().getActivity();

        if (currentActivity != null)
        {
            final DisplayMetrics metrics = currentActivity.getResources().getDisplayMetrics();
            // Example: 1080 px wide at density 2.75 gives 392.7, truncated to 392 dip.
            return (int) (metrics.widthPixels / metrics.density);
        }

        // 0 when no activity is registered.
        return 0;
    }

    //----------------------------------------------------------------------------------------------
    public Map<String, String> getTargetParameters()
    {
        // Empty map when the native plugin has not registered its settings object.
        final AndroidAdSettings adSettings =
            ServiceLocator.instance().get(AndroidAdSettings.class);

        if(adSettings == null)
        {
            ZLog.error("Ads", "`getTargetParameters` was called before C++ plugin initialization.");
            return new HashMap<>();
        }

        return adSettings.nativeGetTargetParameters();
    }

    //----------------------------------------------------------------------------------------------
    public Map<String, String> getTargetParametersOnGlThread()
    {
        // The call is wrapped in a FutureTask so its result can be waited for from this thread
        // while it runs on the game thread.
        final FutureTask<Map<String,String>> task = new FutureTask<>(
            new Callable<Map<String, String>>() {
            @Override
            public Map<String, String> call() {
                return getTargetParameters();
            }
        });

        final GameThreadRunner runner = ServiceLocator.instance().get(GameThreadRunner.class);

        // Without a runner the task never runs, so the get below waits the full 3 s and returns an
        // empty map.
        if (runner != null)
            runner.runOnGameThread(task);

        try
        {
            // Blocks the caller for up to 3 s. A timeout, an interruption or an exception from
            // getTargetParameters each give an empty map.
            return task.get(s_maxTargetParametersTimeout, TimeUnit.SECONDS);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return new HashMap<>();
        }
    }

    //----------------------------------------------------------------------------------------------
    public String getAppVersion()
    {
        final Context context = ServiceLocator.instance().getContext();
        final PackageManager packageManager = context.getPackageManager();
        final String packageName = context.getPackageName();
        try
        {
            // Version name of this app's own package.
            return packageManager.getPackageInfo(packageName, 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }

        // Empty string when the package lookup fails.
        return "";
    }

    //----------------------------------------------------------------------------------------------
    public boolean hasInternetConnection()
    {
        // Needs a registered activity.
        final ConnectivityManager connectivityManager =
            (ConnectivityManager) ServiceLocator.instance().getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);

        // True whenever an active network is reported, without checking that it is connected.
        return connectivityManager.getActiveNetworkInfo() != null;
    }

    //----------------------------------------------------------------------------------------------
    public boolean isCoppaRestricted()
    {
        // Answers restricted (true) when the native settings are missing, unlike the other
        // settings reads here, which default to false.
        AndroidAdSettings adSettings =
            ServiceLocator.instance().get(AndroidAdSettings.class);

        if (adSettings == null)
        {
            ZLog.error("Ads", "`isCoppaRestricted` was called before C++ plugin initialization.");
            return true;
        }

        return adSettings.nativeIsCoppaRestricted();
    }

    //----------------------------------------------------------------------------------------------
    public boolean isLocationAllowed()
    {
        // At least one of the coarse or fine location permissions must be granted, and the native
        // setting must also allow location.
        if (!permissionGranted(android.Manifest.permission.ACCESS_COARSE_LOCATION) &&
            !permissionGranted(android.Manifest.permission.ACCESS_FINE_LOCATION))
        {
            return false;
        }

        AndroidAdSettings adSettings = ServiceLocator.instance().get(AndroidAdSettings.class);

        if(adSettings == null)
        {
            ZLog.error("Ads", "`isLocationAllowed` was called before C++ plugin initialization.");
            return false;
        }

        return adSettings.nativeIsLocationAllowed();
    }

    //----------------------------------------------------------------------------------------------
    public boolean isTablet()
    {
        final Context currentActivity = ServiceLocator.instance().getActivity();

        if (currentActivity != null)
        {
            final DisplayMetrics metrics = currentActivity.getResources().getDisplayMetrics();

            // Only screens at least 600 px wide in the current orientation go on to the
            // physical-size check.
            if (metrics.widthPixels >= 600)
            {
                // Width and height in inches. Example: 1200x1920 px at 224 dpi gives 5.36 and 8.57
                // inches, a diagonal of about 10.1 inches, so the device counts as a tablet.
                float x = (float) metrics.widthPixels / metrics.xdpi;
                float y = (float) metrics.heightPixels / metrics.ydpi;
                double diagonal = Math.sqrt(x * x + y * y);

                return diagonal > 6.5;
            }
        }

        return false;
    }

    //----------------------------------------------------------------------------------------------
    public Location getCurrentGeoLocation()
    {
        // Null when permission or the native setting forbids location.
        if (!isLocationAllowed())
            return null;


        LocationManager locationManager = (LocationManager)
            ServiceLocator.instance().getContext().getSystemService(Context.LOCATION_SERVICE);

        Location location = null;

        if (locationManager != null)
        {
            try
            {
                // Returns the last fix cached by the network provider without asking for a new
                // one, so it may be null or stale. Exceptions such as SecurityException are logged
                // and give null.
                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            catch (Exception e)
            {
                ZLog.debug("Ads", "Geolocation permission is not granted.");
            }
        }

        return location;
    }

    //----------------------------------------------------------------------------------------------
    public boolean isDebug()
    {
        // Fixed to false.
        return false;
    }

    //----------------------------------------------------------------------------------------------
    public void runOnAdThread(Runnable runnable)
    {
        // A zero delay runs the task as soon as one of the two pool threads is free.
        m_adThreadScheduler.schedule(runnable, 0, TimeUnit.SECONDS);
    }

    //----------------------------------------------------------------------------------------------
    private boolean permissionGranted(String permission)
    {
        // Checked against the locator's context.
        final int permissionStatus = ContextCompat.checkSelfPermission(
            ServiceLocator.instance().getContext(), permission);

        return permissionStatus == PackageManager.PERMISSION_GRANTED;
    }
}
