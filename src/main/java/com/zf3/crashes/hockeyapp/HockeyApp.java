/*
 * Sets up HockeyApp crash reporting and metrics for the activity held by ServiceLocator. The
 * constructor registers the crash manager with a listener that supplies the user id and a
 * description read from native code, and that auto-uploads crashes. It also starts metrics and a
 * CrashReporter that uses the same log file name. The instance subscribes to the default EventBus
 * so every activity resume re-registers the crash manager, and cleanup ends that subscription.
 */
package com.zf3.crashes.hockeyapp;

import android.app.Activity;

import com.zf.ServiceLocator;
import com.zf3.core.events.GameActivityOnResumeCalled;

import net.hockeyapp.android.Constants;
import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.CrashManagerListener;
import net.hockeyapp.android.metrics.MetricsManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class HockeyApp
{
    private final String appId;
    private String userId;
    private CrashManagerListener listener;

    public HockeyApp(final String appId, final String userId)
    {
        this.appId = appId;

        // A null or empty id leaves userId null, so getUserID() reports no user until setUserId is called.
        if (userId != null && !userId.isEmpty())
            this.userId = userId;

        // The listener reads userId from the enclosing instance each time it is asked, so
        // setUserId affects later reports.
        listener = new CrashManagerListener()
        {
            // Reported user id
            @Override
            public String getUserID()
            {
                return HockeyApp.this.userId;
            }

            // Crash description taken from the native log
            @Override
            public String getDescription()
            {
                return getLogMessages();
            }

            @Override
            public boolean shouldAutoUploadCrashes()
            {
                return true;
            }
        };

        Activity activity = ServiceLocator.getInstance().getActivity();
        CrashManager.register(activity, appId, listener);

        EventBus.getDefault().register(this);

        MetricsManager.register(activity.getApplication(), appId);
        // CrashReporter receives userId as it is now, so a later setUserId does not change this
        // value.
        CrashReporter.start(activity, appId, this.userId, logFileName());
    }

    public String filesPath()
    {
        return Constants.FILES_PATH;
    }

    public void setUserId(final String userId)
    {
        this.userId = userId;
    }

    @Subscribe
    public void onApplicationDidResume(GameActivityOnResumeCalled event)
    {
        // Uses whatever activity ServiceLocator holds at resume time, with the same listener.
        CrashManager.register(ServiceLocator.getInstance().getActivity(), appId, listener);
    }

    public void cleanup()
    {
        EventBus.getDefault().unregister(this);
    }

    /**
     * Implemented natively, so a call fails unless the native library has been linked.
     */
    private native String getLogMessages();

    public String logFileName()
    {
        return LOG_FILE_NAME;
    }

    private final static String LOG_FILE_NAME = "description_log.txt";
}
