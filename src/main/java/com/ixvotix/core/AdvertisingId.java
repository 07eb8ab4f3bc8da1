/*
 * Keeps an advertising id and a limit-ad-tracking flag in volatile fields that other threads read
 * through get and isAdTrackingLimited. The fields are filled by a Google Play Services lookup made
 * through reflection on the ad scheduler, 1 s after construction and again on each game activity
 * resume. If no id has arrived 15 s after construction, a UUID kept in the activity's private
 * preferences is used instead. Each change is posted as an Updated event on the ad event bus. A
 * flag guarded by the object's lock stops two lookups from running at once, and the instance
 * listens on the global event bus until the activity is destroyed.
 */
package com.ixvotix.core;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.zf.ServiceLocator;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.zf3.core.ZLog;
import com.zf3.core.events.GameActivityOnDestroyCalled;
import com.zf3.core.events.GameActivityOnResumeCalled;

import org.greenrobot.eventbus.Subscribe;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class AdvertisingId
{
    /**
     * Key under which the fallback UUID is kept, so the same id is reused across launches.
     */
    private static final String c_zadUniqueIdPreferencesKey = "ZAD_PREFS_ADVERTISING_ID_KEY";
    private static final long c_idUpdateInitialDelayInSeconds = 1;
    /**
     * Counted from construction, not from the first lookup, so the fallback fires 14 s after the
     * first Google attempt starts.
     */
    private static final long c_maxGoogleWaitingTimeInSeconds = 15;

    private final ZAdContext m_zadContext;

    /**
     * Stays null until a Google id or the fallback fills it. It is volatile so that get() on any
     * thread sees writes made on scheduler threads.
     */
    private volatile String m_cachedAdvertisingId = null;
    /**
     * Only a Google lookup that returns a non-null flag changes this. The fallback posts whatever
     * value it holds, false by default.
     */
    private volatile boolean m_cachedAdTrackingLimited = false;
    /**
     * Read and written only under the AdvertisingId lock. It is true while a Google lookup is
     * running.
     */
    private boolean m_updatingAdvertisingInfo = false;

//--------------------------------------------------------------------------------------------------
    public class Updated
    {
        /**
         * The id may be null when only the tracking flag changed before any id was cached, or
         * empty when the fallback ran without an activity.
         */
        public final String newAdvertisingId;
        public final boolean isAdTrackingLimited;

        public Updated(final String _id, boolean _isAdTrackingLimited)
        {
            newAdvertisingId = _id;
            isAdTrackingLimited = _isAdTrackingLimited;
        }
    }

//--------------------------------------------------------------------------------------------------
    public AdvertisingId(final ZAdContext zadContext)
    {
        m_zadContext = zadContext;

        // The scheduler comes from ZAdContext, which must have created it before this constructor
        // runs.
        zadContext.getAdThreadScheduler().schedule(
            new GoogleAdvertisingIdUpdater(),
            c_idUpdateInitialDelayInSeconds, TimeUnit.SECONDS);

        // Falls back to a locally generated id if Google did not provide one in time.
        zadContext.getAdThreadScheduler().schedule(
            new Runnable() {
                @Override
                public void run()
                {
                    // Runs only if Google has not filled the id by now. Without an activity
                    // getZadUniqueId gives "", which is non-null, so consumers then see an empty
                    // id until a Google lookup succeeds. The lock keeps a Google id stored at the
                    // same time from being overwritten.
                    synchronized (AdvertisingId.this)
                    {
                        if (m_cachedAdvertisingId == null)
                        {
                            m_cachedAdvertisingId = getZadUniqueId();
                            m_zadContext.getAdEventBus().post(new Updated(
                                    m_cachedAdvertisingId, m_cachedAdTrackingLimited));
                        }
                    }
                }
            }, c_maxGoogleWaitingTimeInSeconds, TimeUnit.SECONDS);

        // Registration is what makes onResume and onDestroy receive game activity events.
        ServiceLocator.instance().getEventBus().register(this);
    }

//--------------------------------------------------------------------------------------------------
    private class GoogleAdvertisingIdUpdater implements Runnable
    {
        /**
         * Used only to probe, by Class.forName, that the client class can be loaded.
         */
        private static final String s_advertisingIdClientClassName =
            "com.google.android.gms.ads.identifier.AdvertisingIdClient";
        private static final String s_playServicesUtilClassName =
            "com.google.android.gms.common.GooglePlayServicesUtil";
        private static final int GOOGLE_PLAY_SUCCESS_CODE = 0;

        /**
         * Calls GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) by reflection. It
         * returns true only for result code 0. A null result or any exception, including a failed
         * cast, gives false.
         */
        public boolean areGooglePlayServicesAvailable(Context context)
        {
            try
            {
                final String name = GooglePlayServicesUtil.GMS_ERROR_DIALOG;

                Object result = new ReflectionHelper.MethodBuilder("isGooglePlayServicesAvailable")
                        .setStatic(GooglePlayServicesUtil.class).addParameter(Context.class, context)
                        .execute();

                return result != null && ((Integer) result == GOOGLE_PLAY_SUCCESS_CODE);
            }
            catch (Exception e)
            {
                return false;
            }
        }

        /**
         * Keeps the old cached id when getId returns null or an empty string, so an empty Google
         * id never replaces a fallback UUID. Exceptions are printed and leave the cache unchanged.
         */
        void reflectedCacheAdvertisingId(Object storageTypeInstance)
        {
            try
            {
                String id = (String)
                    new ReflectionHelper.MethodBuilder(storageTypeInstance, "getId").execute();
                if (id != null && id.length() > 0)
                {
                    // The lock orders this write against the fallback's check-and-set.
                    synchronized (AdvertisingId.this)
                    {
                        m_cachedAdvertisingId = id;
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        /**
         * A null result keeps the previous flag. The field is volatile, so this write needs no
         * lock.
         */
        void reflectedCacheIsLimitAdTrackingEnabled(Object storageTypeInstance)
        {
            try
            {
                Boolean isLimitAdTrackingEnabled = (Boolean)
                    new ReflectionHelper.MethodBuilder(storageTypeInstance,
                        "isLimitAdTrackingEnabled")
                        .execute();

                if(isLimitAdTrackingEnabled != null)
                {
                    m_cachedAdTrackingLimited = isLimitAdTrackingEnabled;
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        @Override
        public void run()
        {
            // The check and the set happen under one lock, so a resume lookup that overlaps the
            // startup lookup returns at once without touching the cache.
            synchronized (AdvertisingId.this)
            {
                if (m_updatingAdvertisingInfo == true)
                    return;

                m_updatingAdvertisingInfo = true;
            }

            try
            {
                ZLog.info("Ads", "Updating ID...");

                Context context = ServiceLocator.instance().getContext();

                Object advertisingIdInfo = null;

                // Loading the class by name first makes a missing client end in ClassNotFoundException.
                Class.forName(s_advertisingIdClientClassName);

                // A failure here or inside the call lands in the generic catch below and leaves
                // both cached values as they were.
                advertisingIdInfo = new ReflectionHelper.MethodBuilder(
                    "getAdvertisingIdInfo")
                    .setStatic(AdvertisingIdClient.class)
                    .addParameter(Context.class, context)
                    .execute();

                // Snapshot taken before the two helpers overwrite the fields, so the change test
                // below compares against values from before this lookup.
                final String oldId = m_cachedAdvertisingId;
                final boolean oldIsLimitAdTrackingEnabled = m_cachedAdTrackingLimited;
                reflectedCacheAdvertisingId(advertisingIdInfo);
                reflectedCacheIsLimitAdTrackingEnabled(advertisingIdInfo);

                // Example: old id null, Google returns "abc" and the flag stays false, so the
                // result is true and an event is posted. If Google returns an empty id and the
                // flag is unchanged, nothing is posted. A flag flip alone posts even while the id
                // is still null.
                final boolean advertisingInfoChanged =
                    (m_cachedAdvertisingId != null && !m_cachedAdvertisingId.equals(oldId)) ||
                    m_cachedAdTrackingLimited != oldIsLimitAdTrackingEnabled;

                if (advertisingInfoChanged)
                {
                    String log = "New info:\n";
                    log += "---> ID: " + m_cachedAdvertisingId + "\n";
                    log += "---> AdTrackingLimited: " + m_cachedAdTrackingLimited;
                    ZLog.debug("Ads", log);
                    // Posted from the scheduler thread, so subscribers receive it on that thread
                    // unless they ask the bus for another mode.
                    m_zadContext.getAdEventBus().post(new Updated(
                        m_cachedAdvertisingId, m_cachedAdTrackingLimited));
                }
            }
            catch (ClassNotFoundException e)
            {
                // Thrown by the Class.forName probe when the client class cannot be loaded.
                ZLog.info("Ads", "Google AdvertisingIdClient is not available.");
            }
            catch (Exception ex)
            {
                ZLog.warning("Ads", "Unable to obtain Google AdvertisingIdClient.Info via reflection.", ex);
            }
            finally
            {
                // Cleared in finally, so a failed lookup does not block later resumes from
                // updating.
                synchronized (AdvertisingId.this)
                {
                    m_updatingAdvertisingInfo = false;
                }
            }
        }
    }

//--------------------------------------------------------------------------------------------------
    private String getZadUniqueId()
    {
        // Called by the fallback timer on a scheduler thread.
        final Activity activity = ServiceLocator.instance().getActivity();

        if (activity == null)
        {
            ZLog.error("Ads", "ZAD unique id requested before activity creation.");
            return "";
        }

        // A stored non-empty UUID wins, so the fallback id stays stable across launches.
        final String zadUniqueId = restoreZadUniqueId();

        if (zadUniqueId != null && zadUniqueId.length() > 0)
        {
            return zadUniqueId;
        }

        final String newId = UUID.randomUUID().toString();

        SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString(c_zadUniqueIdPreferencesKey, newId);

        // apply writes to disk asynchronously. The new id is returned at once, before it is saved.
        editor.apply();

        return newId;
    }

//--------------------------------------------------------------------------------------------------
    private String restoreZadUniqueId()
    {
        // Assumes a non-null activity. Its only caller checks for that first.
        final Activity activity = ServiceLocator.instance().getActivity();

        return activity
            .getPreferences(Context.MODE_PRIVATE)
            .getString(c_zadUniqueIdPreferencesKey, null);
    }

//--------------------------------------------------------------------------------------------------
    public String get()
    {
        // Returns null until either the Google lookup or the fallback has stored an id.
        return m_cachedAdvertisingId;
    }

//--------------------------------------------------------------------------------------------------
    public boolean isAdTrackingLimited()
    {
        return m_cachedAdTrackingLimited;
    }

//--------------------------------------------------------------------------------------------------
    @Subscribe
    public void onDestroy(GameActivityOnDestroyCalled e)
    {
        // Stops resume and destroy handling. Lookups already scheduled still run.
        ServiceLocator.instance().getEventBus().unregister(this);
    }

//--------------------------------------------------------------------------------------------------
    @Subscribe
    public void onResume(GameActivityOnResumeCalled e)
    {
        // Each resume queues an immediate lookup. If one is already running, the flag makes this
        // one return at once.
        m_zadContext.getAdThreadScheduler().schedule(
            new GoogleAdvertisingIdUpdater(),
            0, TimeUnit.SECONDS);
    }
}
