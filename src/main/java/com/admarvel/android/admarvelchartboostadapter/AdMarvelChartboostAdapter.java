/*
 * Connects an ad mediation framework to the Chartboost SDK for interstitial, rewarded video and
 * in-play native ads. loadAd and loadNativeAd read the ad XML attributes into fields that set the
 * target location, orientation lock and availability TTL. The request methods then build an
 * "appid|signature|locations" string and pass it to initializeHandler, which compares it with
 * parameters saved in SharedPreferences to decide whether to start the SDK again and which
 * locations to cache. The two static init flags are shared by every instance: the status methods
 * return 1 until either flag is set, and 0 or 2 after that, depending on whether an ad is cached.
 * The lifecycle overrides forward Activity events to the SDK's static methods.
 */
package com.admarvel.android.admarvelchartboostadapter;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.util.Log;
import android.view.View;

import com.admarvel.android.ads.AdMarvelAd;
import com.admarvel.android.ads.AdMarvelAdapter;
import com.admarvel.android.ads.AdMarvelAdapterListener;
import com.admarvel.android.ads.AdMarvelInterstitialAdapterListener;
import com.admarvel.android.ads.AdMarvelUtils;
import com.admarvel.android.ads.AdMarvelXMLElement;
import com.admarvel.android.ads.AdMarvelXMLReader;
import com.admarvel.android.ads.Utils;
import com.admarvel.android.ads.nativeads.AdMarvelNativeAd;
import com.admarvel.android.util.Logging;
import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.InPlay.CBInPlay;
import com.chartboost.sdk.Libraries.CBLogging;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Map;

/**
 * Several framework hooks here are empty overrides and do nothing for this network:
 * forceCloseFullScreenAd, cleanupView, setUserId, handleNotice, both registerViewForInteraction
 * overloads, unregisterView and notifyAddedToListView.
 */
public class AdMarvelChartboostAdapter extends AdMarvelAdapter {

    private static final String preferencesName = "admarvel_preferences";
    /**
     * Preference key for the parameters passed in through initialize's map; it is rewritten only
     * when the value changes.
     */
    private static final String clientInitParamsKey = "cb_client_init_params";
    /**
     * Preference key for the last parameter string built from ad XML; once it exists, initialize
     * prefers it over client parameters.
     */
    private static final String serverInitParamsKey = "cb_server_init_params";
    /**
     * These flags are static, so one instance's initialization counts for all of them; initializer
     * keeps them mutually exclusive, but initializeHandler can set the server flag directly.
     */
    private static boolean initializedWithClientParams = false;
    private static boolean initializedWithServerParams = false;
    private InternalChartboostListener chartboostListener = null;
    /**
     * Holds the activity from initialize or displayInterstitial without keeping it alive; destroy,
     * loadAd and loadNativeAd check both the reference and its referent before use.
     */
    private WeakReference activityRef;
    /**
     * Keeps the last non-empty avail_ttl attribute, so an ad without one reuses the previous
     * value; it is passed on before each request.
     */
    private String availTtl;
    private String targetLocation;
    /**
     * Comma-separated location lists from the ad XML; they are joined into the third "|" segment
     * of the init string.
     */
    String supportedLocations, supportedCustomLocations;
    private String targetCustomLocation;
    /**
     * Resolved by the load methods to targetCustomLocation if non-empty, else targetLocation, else
     * "Default"; every has/show/cache call uses it, and it stays null until a load method runs.
     */
    private String currentLocation;
    private String adTag;
    private AdMarvelInterstitialAdapterListener interstitialListener;
    /**
     * Set by requestNativeAd when an in-play ad is ready; handleImpression and handleClick forward
     * show and click to it.
     */
    private CBInPlay inPlayAd;
    /**
     * Only "Portrait" and "Landscape", in any case, lock the activity; any other value, or null,
     * leaves the orientation as it is; only loadAd sets this field.
     */
    private String orientation;

    /**
     * Set to true only when a request had to ask the SDK to cache because nothing was ready; each
     * request clears it first.
     */
    static boolean cacheRequestPending = false;

    @Override
    public void destroy(View adView) {

        Logging.log("ChartBoost adapter: stop");
        // If the activity was never recorded or has been collected, the SDK gets no onDestroy
        // call.
        if (activityRef != null && activityRef.get() != null)
            Chartboost.onDestroy((Activity) activityRef.get());
    }

    @Override
    public void start(Activity activity, View adView) {

        Logging.log("ChartBoost adapter: start");
        Chartboost.onStart(activity);

    }

    @Override
    public void stop(Activity dialog, View adView) {

        Logging.log("ChartBoost adapter: stop");
        Chartboost.onStop(dialog);
    }

    @Override
    public void pause(Activity activity, View adView) {

        Logging.log("ChartBoost adapter: pause");
        Chartboost.onPause(activity);
    }

    @Override
    public void resume(Activity activity, View adView) {

        Logging.log("ChartBoost adapter: resume");
        Chartboost.onResume(activity);
    }

    @Override
    protected boolean displayInterstitial(final Activity activity, boolean isRewardedAd) {
        boolean isAdAvailable = true;

        // Records the showing activity so that a later destroy and loadAd can reach it.
        activityRef = new WeakReference(activity);
        Logging.log("Chartboost SDK Adapter - displayInterstitial");

        // The listener exists only after initializer or one of the request methods created it; it
        // is pointed at the showing activity and set again as the delegate before the show call.
        if (chartboostListener != null) {
            chartboostListener.updateActivityContext(activity);
            Chartboost.setDelegate(chartboostListener);
        }

        if (isRewardedAd) {

            if (Chartboost.hasRewardedVideo(currentLocation)) {
                // The orientation is locked before the show call; the rewarded and interstitial
                // branches apply the same lock, and only the rewarded one logs it.
                if (orientation != null) {
                    if (orientation.equalsIgnoreCase("Portrait")) {
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        Logging.log("Chartboost SDK Adapter - Portrait Lock");
                    } else if (orientation.equalsIgnoreCase("Landscape")) {
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        Logging.log("Chartboost SDK Adapter - Landscape Lock");
                    }
                }

                Chartboost.showRewardedVideo(currentLocation);
            } else
                isAdAvailable = false;

        } else {
            if (Chartboost.hasInterstitial(currentLocation)) {
                if (orientation != null) {
                    if (orientation.equalsIgnoreCase("Portrait")) {
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    } else if (orientation.equalsIgnoreCase("Landscape")) {
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    }
                }
                Chartboost.showInterstitial(currentLocation);
            } else
                isAdAvailable = false;
        }
        return isAdAvailable;
    }

    @Override
    public String getAdNetworkSDKVersion() {
        return Chartboost.getSDKVersion();

    }

    @Override
    public String getAdnetworkSDKVersionInfo() {
        // Produces "admarvel_version: <adapter>; chartboost_sdk_version: <sdk>; date: <fixed
        // string>".
        return "admarvel_version: " + Constant.ADAPTER_VERSION + "; chartboost_sdk_version: "
                + getAdNetworkSDKVersion() + "; date: " + getAdNetworkSDKDate();
    }

    @Override
    protected View requestNewAd(AdMarvelAdapterListener listener, Context context, AdMarvelAd adMarvelAd,
                                Map adapterExtraData, int width, int height) {

        return null;
    }

    @Override
    protected AdMarvelAd loadAd(AdMarvelAd adMarvelAd, AdMarvelXMLReader parser) {
        Logging.log("Chartboost SDK Adapter - loadAd");

        AdMarvelXMLElement xmlElem = parser.getParsedXMLData();

        String appID = (String) xmlElem.getAttributes().get("appid");
        if (appID!=null&&appID.length() > 0) {

            adMarvelAd.setAppId(appID);
        }

        String chartboostAppSignature = (String) xmlElem.getAttributes().get("appsignature");
        if (chartboostAppSignature != null && chartboostAppSignature.length() > 0) {
            adMarvelAd.setChartboostAppSignature(chartboostAppSignature);
        }


        String available_ttl = (String) xmlElem.getAttributes().get("avail_ttl");
        if (available_ttl != null && available_ttl.length() > 0) {
            // An empty or missing avail_ttl keeps the earlier value instead of clearing it.
            availTtl = available_ttl;
        }

        targetLocation = (String) xmlElem.getAttributes().get("targetLocation");
        supportedLocations = (String) xmlElem.getAttributes().get("supportedLocations");
        supportedCustomLocations = (String) xmlElem.getAttributes().get("supportedCustomLocations");
        targetCustomLocation = (String) xmlElem.getAttributes().get("targetCustomLocation");
        orientation = (String) xmlElem.getAttributes().get("orientation");

        if (targetCustomLocation != null && targetCustomLocation.length() > 0) {
            currentLocation = targetCustomLocation;
        } else {
            currentLocation = targetLocation;
        }

        if (currentLocation == null || currentLocation.length() <= 0) {
            currentLocation = "Default";
        }

        // Loading needs both ids non-empty; if either is missing, the ad is returned with only its
        // fields updated.
        if (appID != null && appID.length() > 0 && chartboostAppSignature != null && chartboostAppSignature.length() > 0) {
            // A null activityRef means neither initialize nor displayInterstitial has run on this
            // instance; the runnable is skipped, and the miss is logged only if the SDK is not
            // initialized yet.
            if (activityRef != null) {
                Activity activity = (Activity) activityRef.get();
                if (activity != null) {
                    activity.runOnUiThread(new ChartboostLoadRunnable(this, appID, chartboostAppSignature, activity));
                }

            } else if (!initializedWithClientParams && !initializedWithServerParams) {
                Logging.log("ChartBoost : Load Ad - Activity context not found.");
            }
        }
        return adMarvelAd;
    }

    @Override
    protected void forceCloseFullScreenAd(Activity activity) {

    }

    @Override
    public int getAdAvailablityStatus() {
        int returnValue;
        if (initializedWithClientParams || initializedWithServerParams) {
            Logging.log("ChartBoost getAdAvailablityStatus for location - " + currentLocation);
            if ((Chartboost.hasInterstitial(currentLocation) || Chartboost.hasRewardedVideo(currentLocation))) {
                returnValue = 0;
            } else {
                returnValue = 2;
            }
        } else {
            returnValue = 1;

        }
        return returnValue;
    }

    /**
     * Returns false only when preferences exist and hold no server parameters; a null preferences
     * object or a stored value both give true.
     */
    private boolean canInitilizewithServerInitParams(SharedPreferences pref) {
        return !(pref != null && pref.getString(serverInitParamsKey, null) == null);
    }

    private SharedPreferences getAdMarvelPreferences(Context context) {
        // A null context gives null preferences, and initializeHandler then skips every branch and
        // returns true.
        if (context != null) {
            return context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);

        }
        return null;
    }

    /**
     * Returns true when the SDK already runs with these exact parameters and is left alone, and
     * false after it starts or restarts the SDK, which callers treat as "no ad ready yet". The
     * parameters must not be null, since equals is called on them.
     */
    final boolean initializeHandler(String initParameters, Context context) {
        boolean returnValue = true;
        SharedPreferences preferences = getAdMarvelPreferences(context);
        if (preferences != null) {
            if (initializedWithServerParams) { // already initialized with server params
                String storedServerParams = preferences.getString(serverInitParamsKey, null);
                // A changed or missing stored server string restarts the SDK, saves the new string
                // and caches only the locations that differ from the old list.
                if (storedServerParams == null || !initParameters.equals(storedServerParams)) { // server params changed
                    initializer(initParameters, context, true);  // initialize with server param and cache the ad
                    storeServerInitParams(preferences, initParameters);
                    chacheAllSupportedLocations(initParameters, storedServerParams);
                    returnValue = false;
                }
            } else if (initializedWithClientParams) { // already initialized with client params
                String clientInitParameters = preferences.getString(clientInitParamsKey, null);
                // Identical client parameters mean the SDK already runs with the right ids, so
                // they are only saved as server parameters, the server flag is set and true is
                // returned.
                if (clientInitParameters != null && initParameters.equals(clientInitParameters)) { // server params same as client params
                    storeServerInitParams(preferences, initParameters);
                    initializedWithServerParams = true;
                } else { // server param different from client params
                    initializer(initParameters, context, true);
                    storeServerInitParams(preferences, initParameters);
                    chacheAllSupportedLocations(initParameters, clientInitParameters);
                    initializedWithServerParams = true;
                    returnValue = false;
                }
            } else if (!initializedWithClientParams && !initializedWithServerParams) { // not initialized
                initializer(initParameters, context, true);
                storeServerInitParams(preferences, initParameters);
                chacheAllSupportedLocations(initParameters, null);
                initializedWithServerParams = true;
                returnValue = false;
            }
        }


        return returnValue;
    }

    private void initializer(String initParams, Context context, boolean serverParams) {
        // A context that is not an Activity throws ClassCastException here, which the catch
        // prints, leaving the flags unchanged.
        try {
            Activity activity = (Activity) context;
            if (initParams != null && activity != null && initParams != null && (initParams.length() > 0)) {
                // The first two "|" segments are the app id and signature; a string without "|"
                // throws at index 1 and is caught, so no flag is set.
                String[] initParamSplits = initParams.split("\\|");
                String appID = initParamSplits[0];
                String appSignature = initParamSplits[1];
                if (appID != null && appSignature != null) {
                    // The SDK is started, then the delegate is registered, then onCreate and
                    // onStart are replayed for the activity, with auto-caching turned on.
                    Chartboost.startWithAppId(activity, appID, appSignature);
                    // The listener is created at most once per adapter instance and is reused by
                    // every later delegate registration.
                    if (chartboostListener == null) {
                        chartboostListener = new InternalChartboostListener(); // created once and reused by this adapter
                    }
                    Chartboost.setDelegate(chartboostListener);
                    Chartboost.onCreate(activity);
                    Chartboost.onStart(activity);
                    Chartboost.setAutoCacheAds(true);

                    Logging.log("Chartboost SDK Adapter - initialize with AppID: " + appID);
                }
                // The source flag is recorded whichever way the id check went, so the two flags
                // are never both true after this method.
                if (serverParams) {
                    initializedWithServerParams = true;
                    initializedWithClientParams = false;
                } else {
                    initializedWithServerParams = false;
                    initializedWithClientParams = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void storeServerInitParams(SharedPreferences preferences, String initParameters) {
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(serverInitParamsKey, initParameters);
            // commit writes synchronously, so the next getString in the same flow sees the new
            // value.
            editor.commit();
        }
    }

    private void updateIfDifferClientInitParams(SharedPreferences preferences, String initParameters) {
        if (preferences != null) {
            String str = preferences.getString(clientInitParamsKey, null);
            // The preference is written only when missing or different, which avoids a disk write
            // on every initialize.
            if (str == null || !str.equals(initParameters)){
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString(clientInitParamsKey, initParameters);
                editor.commit();
            }

        }
    }

    /**
     * Takes the locations from the third "|" segment of each string, split on commas; a string
     * with any other number of segments adds no locations. With both lists present, an entry from
     * the new list is cached if it lies past the old list's end or differs at the same index.
     * Example: new [A,B,C] against old [A,X] gives maxLen 3; A matches and is skipped, B differs,
     * C is past the end, so [B,C] is cached.
     */
    private void chacheAllSupportedLocations(String initParameters, String str) {
        try{
            String[] spilt =null, storedSpilt = null ;
            int count =0;
            if(str!=null && str.split("\\|").length==3)
                storedSpilt =  str.split("\\|")[2].split(",");   //appid| appsignature| custom1, custom2
            if(initParameters!=null && initParameters.split("\\|").length==3)
                spilt = initParameters.split("\\|")[2].split(",");

            if(spilt!=null && spilt.length>0 && storedSpilt!=null && storedSpilt.length>0){
                if(!spilt.equals(storedSpilt)){
                    int maxLen = Math.max(spilt.length, storedSpilt.length);
                    // count can never exceed the new list's length, since only indices below
                    // spilt.length are stored, so this array is large enough.
                    String[] cacheLoc = new String[spilt.length];
                    for(int i=0; i<maxLen; i++){
                        if(i<spilt.length && (i>=storedSpilt.length || !spilt[i].equals(storedSpilt[i]))){
                            cacheLoc[count] = spilt[i];
                            count++;
                        }
                    }

                    if(count>0){
                        // The array is trimmed to the filled entries so that no null location
                        // reaches the SDK.
                        cbChacheAd(Arrays.copyOf(cacheLoc, count));
                    }
                }
            }else if(spilt!=null && spilt.length>0)
                cbChacheAd(spilt);
            else if(storedSpilt!=null && storedSpilt.length>0)
                cbChacheAd(storedSpilt);
        }catch (Exception e){}
    }

    void cbChacheAd(String[] locations) {
        // Each location gets cache requests for interstitial, rewarded video and in-play ads, in
        // that order.
        for (int i = 0; i < locations.length; i++) {
            Chartboost.cacheInterstitial(locations[i]);
            Chartboost.cacheRewardedVideo(locations[i]);
            CBInPlay.cacheInPlay(locations[i]);
        }
    }


    @Override
    public void initialize(Activity activity, Map parameter) {
        Logging.log("Chartboost SDK Adapter - initialize");
        activityRef = new WeakReference(activity);
        try{
            String params = null;
            boolean serverParams = true;
            SharedPreferences preferences = getAdMarvelPreferences(activity);
            if (parameter == null || parameter.size() < 1) {

                params = preferences.getString(serverInitParamsKey, null);
            }else if (parameter.containsKey(AdMarvelUtils.SDKAdNetwork.CHARTBOOST)) {
                params = (String) parameter.get(AdMarvelUtils.SDKAdNetwork.CHARTBOOST);
                serverParams = false;
                updateIfDifferClientInitParams(preferences, params);
                // Client parameters are used only when the preferences hold no server string.
                if (canInitilizewithServerInitParams(preferences)) {
                    params = preferences.getString(serverInitParamsKey, null);
                    serverParams = true;
                }

            } else {
                params = preferences.getString(serverInitParamsKey, null);
                serverParams = true;
            }

            if (activity != null) {
                // With no stored server string this passes null, and initializer and caching then
                // do nothing.
                if (serverParams) {
                    initializer(params, activity, serverParams);
                    chacheAllSupportedLocations( params,null);
                } else {
                    initializer(params, activity, serverParams);
                    // This branch runs only when no server string is stored, so the first argument
                    // is null and every location in the client string is cached.
                    chacheAllSupportedLocations(preferences.getString(serverInitParamsKey, null),params);

                }
            }

        }catch (Exception e){
            Logging.log(Log.getStackTraceString(e));

        }
    }

    @Override
    public void handleBackKeyPressed(Activity activity) {

        // When the SDK does not consume the back press, the activity is finished and the
        // interstitial listener, if any, gets a close event.
        if (!Chartboost.onBackPressed()) {
            if (activity != null)
                activity.finish();
            if (interstitialListener != null)
                interstitialListener.onCloseInterstitialAd();
        }

    }

    @Override
    protected void cleanupView(View adView) {

    }

    @Override
    public void handleConfigChanges(Activity activity, Configuration configuration) {
        Logging.log("ChartBoost adapter: handleConfigChanges - " + configuration.orientation);

        if (orientation != null && orientation.equalsIgnoreCase("Portrait") && activity != null) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (orientation != null && orientation.equalsIgnoreCase("Landscape") && activity != null) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

    }

    @Override
    public void create(Activity dialog) {

        if (dialog != null)
            Chartboost.onCreate(dialog);
    }

    @Override
    public String getAdapterVersion() {

        return Constant.ADAPTER_VERSION;
    }

    @Override
    public void setUserId(String userId) {

    }

    @Override
    public void handleImpression() {

        if (inPlayAd != null)
            inPlayAd.show();
    }

    @Override
    public void handleClick(View view) {

        if (inPlayAd != null)
            inPlayAd.click();

    }


    @Override
    public void handleNotice() {

    }

    @Override
    public void registerViewForInteraction(View view) {

    }

    @Override
    public void registerViewForInteraction(View[] views) {

    }

    @Override
    public void unregisterView() {

    }

    @Override
    public void notifyAddedToListView(View view) {

    }

    @Override
    public Object requestNativeAd(AdMarvelAdapterListener listener, AdMarvelNativeAd adMarvelNativeAd) {
        Logging.log("Chartboost Ads Adapter: requestNativeAd");

        try {
            if (adMarvelNativeAd != null) {
                Utils.updateTTlValueFromAdapter(AdMarvelUtils.SDKAdNetwork.CHARTBOOST, adMarvelNativeAd.getmContext(), availTtl);
                Context mContext = adMarvelNativeAd.getmContext();
                String appID = adMarvelNativeAd.getChartboostAppID();
                String chartboostAppSignature = adMarvelNativeAd.getChartboostAppSignature();
                // currentLocation comes from the preceding loadNativeAd or loadAd call.
                String location = currentLocation;

                if (!initializedWithClientParams && !initializedWithServerParams) {
                    if (mContext != null && mContext instanceof Activity) {
                        Activity activity = (Activity) mContext;
                        if (activity != null && appID != null && chartboostAppSignature != null) {
                            activity.runOnUiThread(new ChartboostNativeLoadRunnable(this, appID, chartboostAppSignature, activity, listener));
                        }
                    } else {
                        Logging.log("Chartboost Adapter : Initalizting Ad Failed ...either context is null or it's not an Activity context");

                    }
                }

                if (CBInPlay.hasInPlay(location)) {
                    boolean isAdSettingSucceed = false;
                    if (chartboostListener == null) {
                        chartboostListener = new InternalChartboostListener(); // created once and reused by this adapter
                    }
                    inPlayAd = CBInPlay.getInPlay(location);
                    if (inPlayAd != null) {
                        isAdSettingSucceed = chartboostListener.updateAdMarvelNativeAd(adMarvelNativeAd, inPlayAd);
                    }

                    if (isAdSettingSucceed && listener != null) {
                        listener.onReceiveNativeAd(adMarvelNativeAd);
                    } else if (listener != null) {
                        listener.onFailedToReceiveAd(205,
                                AdMarvelUtils.getErrorReason(205));
                        Logging.log("Chartboost Adapter : onNativeRequestSucceeded - Error Parsing");
                    }
                } else {
                    // Requests caching so that a later native request at the same location can
                    // find an in-play ad.
                    CBInPlay.cacheInPlay(location);
                    listener.onFailedToReceiveAd(205,
                            AdMarvelUtils.getErrorReason(205));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            listener.onFailedToReceiveAd(205,
                    AdMarvelUtils.getErrorReason(205));
        }
        return null;

    }

    /**
     * Fixed string that fills the date field of getAdnetworkSDKVersionInfo.
     */
    private String getAdNetworkSDKDate() {

        return "2016-02-08";
    }

    @Override
    public Object loadNativeAd(AdMarvelNativeAd adMarvelNativeAd, AdMarvelXMLReader parser) {

        Logging.log("Chartboost SDK Adapter - loadNativeAd");
        try {
            AdMarvelXMLElement xmlElem = parser.getParsedXMLData();
            String appID = (String) xmlElem.getAttributes().get("appid");
            if (appID != null && appID.length() > 0) {
                adMarvelNativeAd.setChartboostAppID(appID);
            }else{
                adMarvelNativeAd.setNativeAdErrorTypeFromAdapter("Missing SDK app id");
            }
            String chartboostAppSignature = (String) xmlElem.getAttributes().get("appsignature");
            if (chartboostAppSignature != null && chartboostAppSignature.length() > 0) {
                adMarvelNativeAd.setChartboostAppSignature(chartboostAppSignature);
            }else{
                adMarvelNativeAd.setNativeAdErrorTypeFromAdapter("Missing SDK appsignature id");
            }

            String availTTL = (String) xmlElem.getAttributes().get("avail_ttl");

            if (availTTL != null && availTTL.length() > 0) {
                availTtl = availTTL;
            }

            Activity activity = null;
            if (activityRef != null) {
                activity = (Activity) activityRef.get();
            }

            // Falls back to the native ad's own context; a context that is not an Activity fails
            // the cast and leaves activity null.
            if (activity == null) {
                try {
                    activity = (Activity) adMarvelNativeAd.getmContext();
                } catch (Exception e) {
                    activity = null;
                }
            }

            targetLocation = (String) xmlElem.getAttributes().get("targetLocation");
            supportedLocations = (String) xmlElem.getAttributes().get("supportedLocations");
            supportedCustomLocations = (String) xmlElem.getAttributes().get("supportedCustomLocations");
            targetCustomLocation = (String) xmlElem.getAttributes().get("targetCustomLocation");

            if (targetCustomLocation != null && targetCustomLocation.length() > 0) {
                currentLocation = targetCustomLocation;
            } else {
                currentLocation = targetLocation;
            }

            if (currentLocation == null || currentLocation.length() <= 0) {
                currentLocation = "Default";
            }

            if (appID != null && appID.length() > 0 && chartboostAppSignature != null
                    && chartboostAppSignature.length() > 0) {

                if (activity != null) {

                    // Example: app id a, signature s, supportedLocations "Home,Level" and custom
                    // "Boss" give "a|s|Home,Level", which has three segments, so ",Boss" is
                    // appended; without supportedLocations, the string "a|s" has two and becomes
                    // "a|s|Boss".
                    StringBuilder buider = new StringBuilder();
                    buider.append(appID).append("|").append(chartboostAppSignature);
                    if(supportedLocations!=null)
                        buider.append("|").append(supportedLocations);
                    if(supportedCustomLocations!=null){
                            try{
                            if(buider.toString().split("\\|").length==3)
                                buider.append(",").append(supportedCustomLocations);
                            else
                                buider.append("|").append(supportedCustomLocations);
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                    }

                    // The return value is ignored, so a restart does not fail the native load.
                    initializeHandler(buider.toString(), activity);

                } else if (!initializedWithClientParams && !initializedWithServerParams) {
                    Logging.log("ChartBoost : LoadNativeAd - Activity context not found.");
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return adMarvelNativeAd;
    }

    @Override
    protected void requestIntersitialNewAd(AdMarvelInterstitialAdapterListener listener, Context context,
                                           AdMarvelAd adMarvelAd, Map adapterExtraData, int width, int height, String adTag) {

        Logging.log("Chartboost SDK Adapter: requestIntersitialNewAd");

        // The TTL from the last load is passed on before any early return.
        Utils.updateTTlValueFromAdapter(AdMarvelUtils.SDKAdNetwork.CHARTBOOST, context, availTtl);
        interstitialListener = listener;

        if (AdMarvelUtils.isLoggingEnabled())
            Chartboost.setLoggingLevel(CBLogging.Level.ALL);

        Chartboost.setAutoCacheAds(true);

        // A null tag keeps the tag stored by an earlier request.
        if (adTag != null) {
            this.adTag = adTag;
        }

        // A context that is not an Activity skips initialization but still reaches the delegate
        // setup and availability check below.
        if (context != null && context instanceof Activity) {
            Activity activity = (Activity) context;
            if (activity != null && adMarvelAd != null && adMarvelAd.getAppId() != null && adMarvelAd.getChartboostAppSignature() != null) {

                Chartboost.onStart(activity);
                Chartboost.setAutoCacheAds(true);

                // Built the same way as in loadNativeAd, so identical attributes give an identical
                // string, and initializeHandler then leaves the SDK alone.
                StringBuilder buider = new StringBuilder();
                buider.append(adMarvelAd.getAppId()).append("|").append(adMarvelAd.getChartboostAppSignature());
                if(supportedLocations!=null)
                    buider.append("|").append(supportedLocations);
                if(supportedCustomLocations!=null){
                    try{
                    if(buider.toString().split("\\|").length==3)
                        buider.append(",").append(supportedCustomLocations);
                    else
                        buider.append("|").append(supportedCustomLocations);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }

                // false means initializeHandler just started or restarted the SDK and requested
                // caching, so nothing can be ready yet for this request.
                if (!initializeHandler(buider.toString(), activity)) {
                    cacheRequestPending = false;
                    listener.onFailedToReceiveInterstitialAd(AdMarvelUtils.SDKAdNetwork.CHARTBOOST,
                            adMarvelAd.getAppId(), 205, AdMarvelUtils.getErrorReason(205), adMarvelAd);
                    Logging.log("Chartboost Adapter : onFailedToReceiveInterstitialAd");
                    return;
                }
            }
        } else if (!initializedWithClientParams && !initializedWithServerParams) {
            Logging.log("ChartBoost : requestIntersitialNewAd - Activity context not found.");
        }

        if (adMarvelAd != null) {

            cacheRequestPending = false;
            if (chartboostListener == null) {
                chartboostListener = new InternalChartboostListener(); // created once and reused by this adapter
            }
            // The shared listener is given this request's listener, ad, context and tag before it
            // is set as the delegate.
            chartboostListener.updateListener(listener, adMarvelAd, context, adTag);
            Chartboost.setDelegate(chartboostListener);


            // Rewarded ads check only rewarded video; all other ads check only interstitials at
            // the same location.
            if (adMarvelAd.isRewardInterstitial()) {
                if (Chartboost.hasRewardedVideo(currentLocation)) {
                    Logging.log("onReceiveInterstitialAd:" + currentLocation);
                    listener.onReceiveInterstitialAd(adMarvelAd.getSdkAdNetwork(), adMarvelAd.getAppId(), adMarvelAd);
                } else {
                    Logging.log("Calling cacheRewardedVideo for - :" + currentLocation);
                    Chartboost.cacheRewardedVideo(currentLocation);
                    cacheRequestPending = true;
                }
            } else if (Chartboost.hasInterstitial(currentLocation)) {
                Logging.log("onReceiveInterstitialAd:" + currentLocation);
                listener.onReceiveInterstitialAd(adMarvelAd.getSdkAdNetwork(), adMarvelAd.getAppId(), adMarvelAd);
            } else {
                Logging.log("calling cacheInterstitial for - :" + currentLocation);
                cacheRequestPending = true;
                Chartboost.cacheInterstitial(currentLocation);
            }
        }
    }

    @Override
    public int getAdAvailablityStatus(String isRewardedAd, Context context) {
        int returnValue;
        if (initializedWithClientParams || initializedWithServerParams) {
            Logging.log("ChartBoost getAdAvailablityStatus for location - " + currentLocation);
            if (isRewardedAd != null && "true".equals(isRewardedAd)) {
                if(Chartboost.hasRewardedVideo(currentLocation)){
                    returnValue = 0;
                }else {
                    returnValue = 2;
                }
            } else {
                if(Chartboost.hasInterstitial(currentLocation)){
                    returnValue = 0;
                }else {
                    returnValue = 2;
                }
            }

        } else {
            returnValue = 1;

        }
        return returnValue;
    }
}
