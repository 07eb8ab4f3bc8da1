/*
 * Creates up to two AdMarvelBanner instances, one per non-empty placement id, and fans lifecycle,
 * view and layout calls out to all of them. Show, hide, refresh and rich-media queries pick
 * banners by the AdBannerType decoded from an int. The constructor also collects device targeting
 * defaults into static state. The static getTargetParams merges these defaults with values from
 * preferences and installed-app checks, so a controller must be constructed before getTargetParams
 * is called.
 */
package com.zf.ads.admarvel;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.widget.RelativeLayout;

import com.zf.ZPreferences;
import com.zf.ZSystemInfo;
import com.zf.ads.banner.AdBannerType;
import com.zf.ads.banner.BannerController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AdMarvelBannerController implements BannerController
{

    /**
     * Static and overwritten by each constructed controller, so getTargetParams uses the latest
     * controller's prefs, system info and defaults; before any construction they are null.
     */
    private static ZPreferences m_prefs;
    protected static ZSystemInfo m_systemInfo;
    protected static Map<String, Object> m_defaultTargetParams;

    private ArrayList<AdMarvelBanner> m_banners;
    private GLSurfaceView m_view;

    public AdMarvelBannerController(Activity activity, String appId, String directPlacementId, String networkPlacementId, ZPreferences prefs, ZSystemInfo systemInfo)
    {
        m_prefs = prefs;
        m_systemInfo = systemInfo;

        m_banners = new ArrayList<AdMarvelBanner>();
        // A null or empty placement id skips that banner, so the list holds zero, one or two
        // entries.
        if (directPlacementId != null && !directPlacementId.isEmpty())
        {
            m_banners.add(new AdMarvelBanner(activity, AdBannerType.DIRECT, appId, directPlacementId, prefs));
        }
        if (networkPlacementId != null && !networkPlacementId.isEmpty())
        {
            m_banners.add(new AdMarvelBanner(activity, AdBannerType.NETWORK, appId, networkPlacementId, prefs));
        }

        m_defaultTargetParams = new HashMap<String, Object>();

        // Location is only read below API level 23; there the last network-provider fix, if any,
        // adds the Location itself and a "lat,lon" string, e.g. 48.85 and 2.35 give "48.85,2.35".
        if (Build.VERSION.SDK_INT < 23)
        {
            LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
            Location loc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (loc != null)
            {
                m_defaultTargetParams.put("LOCATION_OBJECT", loc);
                m_defaultTargetParams.put("GEOLOCATION", loc.getLatitude() + "," + loc.getLongitude());
            }
        }

        TelephonyManager telephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null)
        {
            String operatorId = telephonyManager.getNetworkOperatorName();
            // Built before the check; if the operator name is null or empty the string is dropped,
            // otherwise e.g. name Op and country us give "Op.us".
            String carrier = operatorId + "." + telephonyManager.getNetworkCountryIso();
            if (operatorId != null && !operatorId.isEmpty())
            {
                m_defaultTargetParams.put("CARRIER", carrier);
            }
        }
    }

    @Override
    public void setup()
    {

    }

    @Override
    public void bannerLoaded()
    {

    }

    @Override
    public void show()
    {
        // show and hide act on the banner type whose int value is 4, decoded by
        // AdBannerType.fromValue.
        showBanner(4);
    }

    @Override
    public void hide()
    {
        hideBanner(4);
    }

    public void setView(GLSurfaceView view)
    {
        // Kept for refreshBanner, which falls back to queueing work on this view's GL thread.
        m_view = view;
        for (AdMarvelBanner b : m_banners)
        {
            b.setView(view);
        }
    }

    public void setLayout(RelativeLayout layout)
    {
        for (AdMarvelBanner b : m_banners)
        {
            b.setLayout(layout);
        }
    }

    public void onDestroy(Activity activity)
    {
        for (AdMarvelBanner b : m_banners)
        {
            b.destroy();
        }
        // Cleared after destroying, so later calls loop over nothing and showBanner returns false.
        m_banners.clear();
    }

    public void onPause(Activity activity)
    {
        for (AdMarvelBanner b : m_banners)
        {
            b.pause();
        }
    }

    public void onResume(Activity activity)
    {
        for (AdMarvelBanner b : m_banners)
        {
            b.resume();
        }
    }

    public void refreshBanner(int type)
    {
        boolean requested = false;
        AdBannerType t = AdBannerType.fromValue(type);
        // Refreshes every banner of the type; if none matches and a view is set, a
        // RefreshBannerRunnable is queued on the GL thread instead, and with no view nothing
        // happens.
        for (AdMarvelBanner b : m_banners)
        {
            if (b.getType() == t)
            {
                b.refresh();
                requested = true;
            }
        }

        if (!requested && m_view != null)
        {
            m_view.queueEvent(new RefreshBannerRunnable(this, type));
        }
    }

    public boolean showBanner(int type)
    {
        AdBannerType t = AdBannerType.fromValue(type);

        // Returns the first matching banner's show result, or false when no banner has that type.
        for (AdMarvelBanner b : m_banners)
        {
            if (b.getType() == t)
            {
                return b.show();
            }
        }
        return false;
    }

    public void hideBanner(int type)
    {
        AdBannerType t = AdBannerType.fromValue(type);

        // Hides every banner of the type, unlike showBanner, which stops at the first.
        for (AdMarvelBanner b : m_banners)
        {
            if (b.getType() == t)
            {
                b.hide();
            }
        }
    }

    public void disableBanners(Activity activity)
    {
        for (AdMarvelBanner b : m_banners)
        {
            b.hide();
        }
        // Hides first, then destroys and empties the list, so this controller cannot show the
        // banners again.
        onDestroy(activity);
    }

    public boolean isRichMedia(int type)
    {
        AdBannerType t = AdBannerType.fromValue(type);

        for (AdMarvelBanner b : m_banners)
        {
            if (b.getType() == t)
            {
                return b.isRichMedia();
            }
        }
        return false;
    }

    public static Map<String, Object> getTargetParams()
    {
        // Reads every value fresh on each call, so the map reflects the current preferences.
        final String deviceId = m_systemInfo.getAdvertisingId();
        final String sessionCountStr = Integer.toString(m_prefs.getInt("PREFS_ADMARVEL_SESSION_COUNT"));
        final String sessionAdsCounterStr = Integer.toString(m_prefs.getInt("PREFS_ADMARVEL_ADS_COUNTER_THIS_SESSION"));
        final String adsCounterStr = Integer.toString(m_prefs.getInt("PREFS_ADMARVEL_ADS_COUNTER"));
        // Adds one to each stored index, e.g. stored pack 0 and level 4 give "1_5".
        final String levelStr = (m_prefs.getInt("PREFS_LAST_PLAYED_PACK") + 1) + "_" + (m_prefs.getInt("PREFS_LAST_PLAYED_LEVEL") + 1);
        final Boolean moneySpent = m_prefs.getBoolean("PREFS_MONEY_SPENT");
        final Boolean coppa = m_prefs.getBoolean("PREFS_COPPA_RESTRICTED");
        final int age = m_prefs.getInt("PREFS_USER_AGE", 0);

        Map<String, Object> res = new HashMap<String, Object>();
        // Defaults go in first, so a later put with the same key replaces them.
        res.putAll(AdMarvelBannerController.m_defaultTargetParams);
        // AGE is left out when COPPA-restricted; otherwise a missing age is sent as "0".
        if (!coppa)
        {
            res.put("AGE", Integer.toString(age));
        }
        if (deviceId != null)
        {
            res.put("UNIQUE_ID", deviceId);
        }
        res.put("COPPA", coppa ? "1" : "0");
        res.put("SESSION_ID", sessionCountStr);
        res.put("SESSION_COUNTER", sessionAdsCounterStr);
        res.put("AD_COUNTER", adsCounterStr);
        res.put("GAME_LEVEL", levelStr);
        res.put("HAVE_BOUGHT", moneySpent ? "1" : "0");

        // Fetched once and reused for every sister-app check; each check passes a new array
        // literal because areAppsInstalled rewrites its input.
        String[] installedApps = m_systemInfo.getInstalledApps(null);
        res.put("SISTER_APPS_KOT", areAppsInstalled(installedApps, new String[]{"thieves"}) ? "1" : "0");
        res.put("SISTER_APPS_OR", areAppsInstalled(installedApps, new String[]{"ctr", "ctror"}) ? "1" : "0");
        res.put("SISTER_APPS_TT", areAppsInstalled(installedApps, new String[]{"timetravel", "ctrtt"}) ? "1" : "0");
        res.put("SISTER_APPS_EX", areAppsInstalled(installedApps, new String[]{"ctrexperiments", "ctrex"}) ? "1" : "0");
        res.put("SISTER_APPS_CTR2", areAppsInstalled(installedApps, new String[]{"ctr2"}) ? "1" : "0");
        res.put("SISTER_APPS_HG", areAppsInstalled(installedApps, new String[]{"cuttheropexmas"}) ? "1" : "0");
        res.put("SISTER_APPS_MON", areAppsInstalled(installedApps, new String[]{"myomnom"}) ? "1" : "0");
        res.put("SISTER_APPS_ONB", areAppsInstalled(installedApps, new String[]{"bubbles"}) ? "1" : "0");
        return res;
    }

    /**
     * True as soon as any installed package starts with any prefixed name; an empty installed list
     * gives false.
     */
    protected static boolean areAppsInstalled(String[] installedApps, String[] appsToCheck)
    {
        for (int i = 0; i < appsToCheck.length; ++i)
        {
            // Rewrites appsToCheck in place, so every call must pass a fresh array; e.g. "ctr2"
            // becomes "com.zaldelix.ctr2.".
            appsToCheck[i] = "com.zaldelix." + appsToCheck[i] + ".";
        }
        for (String pkg_installed : installedApps)
        {
            for (String pkg_need : appsToCheck)
            {
                // Prefix match with the trailing dot, so "ctr" matches "com.zaldelix.ctr.x" but
                // not "com.zaldelix.ctr2.x".
                if (pkg_installed.startsWith(pkg_need))
                {
                    return true;
                }
            }
        }
        return false;
    }
}
