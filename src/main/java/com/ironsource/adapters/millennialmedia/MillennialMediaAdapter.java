/*
 * Adapts the Millennial Media interstitial SDK to the base class b_2 so the host framework can
 * initialise, load, show and query interstitials through one object. initInterstitial checks the
 * config, then on the UI thread sets up MMSDK with any age and gender stored earlier, and reports
 * success or failure to every entry in mAllInterstitialSmashes. loadInterstitial builds a new
 * InterstitialAd for the placement and attaches mmAdListener, whose callbacks report load results
 * to all smashes. Show, open, close and click results go only to mActiveInterstitialSmash, which
 * showInterstitial sets. The rewarded video methods do nothing, and isRewardedVideoAvailable
 * always returns false.
 */
package com.ironsource.adapters.millennialmedia;

import android.app.Activity;
import android.text.TextUtils;

import com.ironsource.b.b_2;
import com.ironsource.b.d.c_2;
import com.ironsource.b.d.d_2;
import com.ironsource.b.f.ah;
import com.ironsource.b.f.s;
import com.millennialmedia.AppInfo;
import com.millennialmedia.InterstitialAd;
import com.millennialmedia.MMException;
import com.millennialmedia.MMLog;
import com.millennialmedia.MMSDK;
import com.millennialmedia.UserData;

import org.json.JSONObject;

public class MillennialMediaAdapter extends b_2 {

    /**
     * Returned by getVersion as the adapter's own version, separate from the SDK version string
     * that getCoreSDKVersion returns.
     */
    private static final String VERSION = "4.0.0";
    private MillennialMediaAdapter(String name) {
        super(name);
    }

    /**
     * Set by onResume and by initInterstitial, and used as the context for load and show; while it
     * is null, loadInterstitial starts no load.
     */
    private Activity mActivity;
    private InterstitialAd mInterstitialAd;
    /**
     * A null gender and an age of -1 mean "not set", and the init runnable skips them; values set
     * after that runnable has run do not reach MMSDK.
     */
    private UserData.Gender mGender = null;
    private int mAge = -1;

    /**
     * The constructor is private, so this factory is the only way to create the adapter.
     */
    public static MillennialMediaAdapter startAdapter(String providerName) {
        return new MillennialMediaAdapter(providerName);
    }

    // get version from adapter class
    @Override
    public String getVersion() {
        return VERSION;
    }

    // get core sdk version
    @Override
    public String getCoreSDKVersion() {
        return "6.3.1-4006cb2";
    }

    // activity lifecycle: onResume
    @Override
    public void onResume(Activity activity) {
        mActivity = activity;
    }

    // config keys
    private final String MM_SITE_ID = "siteId";
    /**
     * Both keys are read from adapterConfig; initInterstitial needs both to be non-empty, and
     * loadInterstitial uses the placement id.
     */
    private final String MM_PLACEMENT_ID = "placementId";

    ///////////////////////////////////////
    // USER DATA
    ///////////////////////////////////////
    @Override
    public void setAge(int age){
        this.mAge = age;
    }

    @Override
    public void setGender(String gender){
        // Only the exact lowercase strings "male" and "female" match, so "Male" or "m" becomes
        // UNKNOWN rather than staying unset.
        switch (gender){
            case "male":
                mGender = UserData.Gender.MALE;
                break;
            case "female":
                mGender = UserData.Gender.FEMALE;
                break;
            default:
                mGender = UserData.Gender.UNKNOWN;
                break;

        }
    }

    ///////////////////////////////////////
    // REWARDED VIDEO

    @Override
    public void initRewardedVideo(Activity activity, String appKey, String userId, JSONObject config, ah rewardedVideoListener) {

    }

    @Override
    public void fetchRewardedVideo(JSONObject config) {

    }

    @Override
    public boolean isRewardedVideoAvailable(JSONObject config) {
        return false;
    }

    @Override
    public void showRewardedVideo(JSONObject config, ah listener) {

    }

    ///////////////////////////////////////
    // INTERSTITIAL
    ///////////////////////////////////////

    @Override
    public void initInterstitial(final Activity activity, String applicationKey, String userId, final JSONObject adapterConfig, s listener) {


        // optString returns an empty string for an absent key, so a config such as
        // {"siteId":"123"} with no placementId fails this check and goes to the "Missing params"
        // branch.
        if (!TextUtils.isEmpty(adapterConfig.optString(MM_PLACEMENT_ID)) && !TextUtils.isEmpty(adapterConfig.optString(MM_SITE_ID))) {
            // SDK setup runs on the UI thread, so this method returns before init finishes, and
            // the result arrives later through the smashes rather than through the listener
            // argument.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        mActivity = activity;

                        // init MM sdk
                        boolean adaptersDebug = false;
                        // If isAdaptersDebugEnabled is absent at runtime, the NoSuchMethodError is
                        // caught and debug stays false, so the quieter log level is used.
                        try {
                            adaptersDebug = isAdaptersDebugEnabled();
                        } catch (NoSuchMethodError e) {
                            //Silently do nothing
                        }
                        if (adaptersDebug) {
                            MMLog.setLogLevel(2);
                        } else {
                            MMLog.setLogLevel(5);
                        }

                        // Initialised with the Application rather than the Activity, so the SDK is
                        // not bound to one screen.
                        MMSDK.initialize(activity.getApplication());

                        // new user policy config (set user info)
                        UserData userData = new UserData();
                        // A new UserData is always passed to MMSDK, even when neither age nor
                        // gender has been set.
                        if (mAge != -1) {
                            userData.setAge(mAge);
                        }

                        if (mGender != null) {
                            userData.setGender(mGender);
                        }

                        MMSDK.setUserData(userData);

                        // app info config (set site id)
                        AppInfo appInfo = new AppInfo();
                        appInfo.setSiteId(adapterConfig.optString(MM_SITE_ID));
                        MMSDK.setAppInfo(appInfo);

                        // init success
                        for (s smash : mAllInterstitialSmashes) {
                            // Every non-null smash hears about init success, not just the listener
                            // passed to this call.
                            if (smash != null) {
                                smash.v();
                            }
                        }

                    } catch (MMException e) {
                        // init fail
                        for (s smash : mAllInterstitialSmashes) {
                            if (smash != null) {
                                // The exception's message is passed to every non-null smash with
                                // the "Interstitial" tag, and the stack trace is then printed.
                                smash.a(com.ironsource.b.h.b_2.b(e.getLocalizedMessage(), "Interstitial"));

                            }
                        }
                        e.printStackTrace();

                    }
                }
            });
        } else {
            // The missing-params failure goes only to this listener, and it is dropped when the
            // listener is null.
            if (listener != null) {
                listener.a(com.ironsource.b.h.b_2.b("Missing params", "Interstitial"));
            }
        }

    }

    @Override
    public void loadInterstitial(JSONObject adapterConfig, s listener) {

        try {
            // Each load creates a new InterstitialAd and replaces the one held before, so
            // readiness always refers to the latest load.
            mInterstitialAd = InterstitialAd.createInstance(adapterConfig.optString(MM_PLACEMENT_ID));
            mInterstitialAd.setListener(mmAdListener);

            // load interstitial
            if (mInterstitialAd != null) {
                // Without an Activity the load is skipped with no callback, so no smash hears
                // about it.
                if (mActivity != null) {
                    mInterstitialAd.load(mActivity, null);
                }
            }

        } catch (MMException e) {

            // An MMException while creating the ad is reported as a load failure to all non-null
            // smashes.
            for (s smash : mAllInterstitialSmashes) {
                if (smash != null) {
                    smash.a(com.ironsource.b.h.b_2.j(e.getLocalizedMessage()));
                }
            }

            e.printStackTrace();
        }

    }

    @Override
    public void showInterstitial(JSONObject adapterConfig, s smash) {

        // Stored before the readiness check so that the later onShown, onClosed and onClicked
        // callbacks go to this smash.
        mActiveInterstitialSmash = smash;

        // When no ad exists or it is not ready, the failure is reported at once and show is not
        // called.
        if (mInterstitialAd != null && mInterstitialAd.isReady()) {
            try {
                mInterstitialAd.show(mActivity);
            } catch (MMException e) {
                if (mActiveInterstitialSmash != null) {
                    mActiveInterstitialSmash.onInterstitialAdShowFailed(com.ironsource.b.h.b_2.c("Interstitial"));
                }
                e.printStackTrace();
            }
        } else {
            if (mActiveInterstitialSmash != null) {
                mActiveInterstitialSmash.onInterstitialAdShowFailed(com.ironsource.b.h.b_2.c("Interstitial"));
            }
        }

    }

    @Override
    public boolean isInterstitialReady(JSONObject adapterConfig) {
        // False after a failed load, because onLoadFailed clears mInterstitialAd.
        return mInterstitialAd != null && mInterstitialAd.isReady();
    }


    ///////////////////////////////////////
    // EVENT LISTENERS
    ///////////////////////////////////////

    private InterstitialAd.InterstitialListener mmAdListener = new InterstitialAd.InterstitialListener() {

        @Override
        public void onLoaded(InterstitialAd interstitialAd) {
            // Each callback logs its event name at INTERNAL level with the value 1 before passing
            // it on.
            d_2.c().a(c_2.b_2.INTERNAL, "onAdLoaded", 1);
            for (s smash : mAllInterstitialSmashes) {
                if (smash != null) {
                    smash.onInterstitialAdReady();
                }
            }
        }

        @Override
        public void onLoadFailed(InterstitialAd interstitialAd, InterstitialAd.InterstitialErrorStatus interstitialErrorStatus) {
            d_2.c().a(c_2.b_2.INTERNAL, "onAdFailedToLoad", 1);

            // load interstitial failed: set to null, let app know that the ad failed to load
            mInterstitialAd = null;

            // For example, code 201 gives "The ad has expired ( 201 )", and code 500 gives
            // "Unknown error ( 500 )".
            String error = getMMErrorCodeToString(interstitialErrorStatus.getErrorCode()) + " ( " + interstitialErrorStatus.getErrorCode() + " )";

            for (s smash : mAllInterstitialSmashes) {
                if (smash != null) {
                    smash.onInterstitialAdLoadFailed(com.ironsource.b.h.b_2.j(error));
                }
            }
        }

        @Override
        public void onShown(InterstitialAd interstitialAd) {
            d_2.c().a(c_2.b_2.INTERNAL, "onShown", 1);

            // Opened is reported before show succeeded, and nothing is reported when no show call
            // has set the active smash.
            if (mActiveInterstitialSmash != null) {
                mActiveInterstitialSmash.onInterstitialAdOpened();
                mActiveInterstitialSmash.onInterstitialAdShowSucceeded();
            }

        }

        @Override
        public void onShowFailed(InterstitialAd interstitialAd, InterstitialAd.InterstitialErrorStatus interstitialErrorStatus) {
            d_2.c().a(c_2.b_2.INTERNAL, "onShowFailed", 1);

            if (mActiveInterstitialSmash != null) {
                mActiveInterstitialSmash.onInterstitialAdShowFailed(com.ironsource.b.h.b_2.c("Interstitial"));
            }
        }

        @Override
        public void onClosed(InterstitialAd interstitialAd) {
            d_2.c().a(c_2.b_2.INTERNAL, "onAdClosed", 1);
            if (mActiveInterstitialSmash != null) {
                mActiveInterstitialSmash.onInterstitialAdClosed();
            }
        }

        @Override
        public void onClicked(InterstitialAd interstitialAd) {
            d_2.c().a(c_2.b_2.INTERNAL, "onClicked", 1);

            if (mActiveInterstitialSmash != null) {
                mActiveInterstitialSmash.onInterstitialAdClicked();
            }
        }

        // This callback and onExpired are only logged and are not passed to any smash.
        @Override
        public void onAdLeftApplication(InterstitialAd interstitialAd) {
            d_2.c().a(c_2.b_2.INTERNAL, "onAdLeftApplication", 1);
        }

        @Override
        public void onExpired(InterstitialAd interstitialAd) {
            d_2.c().a(c_2.b_2.INTERNAL, "onExpired", 1);
        }
    };

    //////////////////////////////////////////////
    // Error configuration
    //////////////////////////////////////////////

    private String getMMErrorCodeToString(int errorCode) {
        // Codes 201, 202 and 203 are the only ones mapped; any other code falls through to
        // "Unknown error".
        switch (errorCode) {
            case 203:
                return "The ad was already loaded";
            case 201:
                return "The ad has expired";
            case 202:
                return "The ad was not loaded";
        }
        return "Unknown error";
    }
}
