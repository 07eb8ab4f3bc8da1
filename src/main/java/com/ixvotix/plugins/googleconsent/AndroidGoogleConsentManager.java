/*
 * Wraps the Google User Messaging Platform consent flow and reports its results to native code.
 * The constructor takes the consent information for the current activity, and requestConsent
 * refreshes it asynchronously. The success and failure callbacks both report
 * onGoogleConsentLoaded, then onGoogleConsentCanRequestAds when ads may be requested. Debug
 * geography and test device ids can be set only until onDidFinishLaunching discards the debug
 * builder, and they apply to requests built afterwards. Forms are shown on the UI thread, and
 * their results go back to native code as a failed flag.
 */
package com.ixvotix.plugins.googleconsent;

import android.content.SharedPreferences;

import com.zf.ServiceLocator;

import com.google.android.ump.ConsentDebugSettings;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.zf3.core.ZLog;

import threading.GameThreadRunner;

public class AndroidGoogleConsentManager
{
    /**
     * Shared by every request: the debug setters store their settings in it, and requestConsent
     * builds a fresh parameter set from it on each call.
     */
    private final ConsentRequestParameters.Builder requestParametersBuilder = new ConsentRequestParameters.Builder().setTagForUnderAgeOfConsent(false);
    private final ConsentInformation consentInformation;
    private ConsentDebugSettings.Builder debugSettingsBuilder;

    public AndroidGoogleConsentManager()
    {
        debugSettingsBuilder = new ConsentDebugSettings.Builder(ServiceLocator.getInstance().getActivity());
        consentInformation = UserMessagingPlatform.getConsentInformation(ServiceLocator.getInstance().getActivity());
    }

    //=============================================================================================
    // Public
    //=============================================================================================
    public void onDidFinishLaunching()
    {
        // Dropping the builder ends the debug window, so later debug setters log a message and
        // return without changing anything.
        debugSettingsBuilder = null;
        // If the current consent state already allows ads, native code is told at once without
        // waiting for a request.
        if (consentInformation.canRequestAds())
        {
            onGoogleConsentCanRequestAds();
        }
    }

    public void requestConsent()
    {
        // Returns immediately; one of the two callbacks runs later with the result.
        consentInformation.requestConsentInfoUpdate(
                ServiceLocator.getInstance().getActivity(),
                requestParametersBuilder.build(),
                this::onConsentInfoUpdated,
                this::onConsentInfoUpdateFailed);
    }

    public void tryShowConsentPopup()
    {
        ServiceLocator.getInstance().get(GameThreadRunner.class).runOnUIThread(this::loadAndShowConsentForm);
    }

    public void debugSetGeography(boolean registered)
    {
        if (debugSettingsBuilder == null)
        {
            ZLog.info("GoogleConsent", "Call this function before 'ApplicationDidFinishLaunching' event.");
            return;
        }

        int geography = registered ? 1/*DEBUG_GEOGRAPHY_EEA*/ : 4/*ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_OTHER*/;
        debugSettingsBuilder.setDebugGeography(geography);
        requestParametersBuilder.setConsentDebugSettings(debugSettingsBuilder.build());
    }

    public void debugSetTestDeviceIds(String[] deviceIds)
    {
        if (debugSettingsBuilder == null)
        {
            ZLog.info("GoogleConsent", "Call this function before 'ApplicationDidFinishLaunching' event.");
            return;
        }

        // Ids accumulate in the builder across calls, and the settings are rebuilt and stored each
        // time; a null array throws.
        for (String deviceId : deviceIds)
        {
            debugSettingsBuilder.addTestDeviceHashedId(deviceId);
        }

        requestParametersBuilder.setConsentDebugSettings(debugSettingsBuilder.build());
    }

    public boolean isPurposeOneForbidden()
    {
        // Purpose consents are stored as a string of '0' and '1' characters, one per purpose, with
        // Purpose 1 first. For "0110" this returns true; for "1110", an empty string or any status
        // other than OBTAINED it returns false.
        if (consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.OBTAINED)
        {
            // If the consent status is OBTAINED, read the value of Purpose 1 from user preferences
            SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(ServiceLocator.getInstance().getContext());
            String purposeOneString = prefs.getString("IABTCF_PurposeConsents", "");
            return purposeOneString != null && !purposeOneString.isEmpty() && purposeOneString.charAt(0) == '0';
        }
        return false;
    }

    public boolean canRequestAds()
    {
        return consentInformation.canRequestAds();
    }

    public boolean shouldShowModifyConsentButton()
    {
        return consentInformation.getPrivacyOptionsRequirementStatus() == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED;
    }

    public void showModifyConsentPopup()
    {
        ServiceLocator.getInstance().get(GameThreadRunner.class).runOnUIThread(this::showPrivacyOptionsForm);
    }

    public void debugResetConsent()
    {
        consentInformation.reset();
    }

    public int getConsentStatus()
    {
        return consentInformation.getConsentStatus();
    }

    //=============================================================================================
    // Private
    //=============================================================================================
    private void loadAndShowConsentForm()
    {
        UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                ServiceLocator.getInstance().getActivity(),
                this::onConsentFormResult);
    }

    private void onConsentFormResult(FormError error)
    {
        if (error != null)
        {
            ZLog.info("GoogleConsent", String.format("Error [%s]: %s", error.getErrorCode(), error.getMessage()));
        }

        ZLog.debug("GoogleConsent", "canRequestAds: " + consentInformation.canRequestAds());

        // After every consent form result, even an error, native code gets
        // onGoogleConsentCanRequestAds without the canRequestAds check that onConsentInfoUpdated
        // makes.
        onGoogleConsentShown(error != null);
        onGoogleConsentCanRequestAds();
    }

    private void showPrivacyOptionsForm()
    {
        UserMessagingPlatform.showPrivacyOptionsForm(
                ServiceLocator.getInstance().getActivity(),
                this::onPrivacyOptionsFormResult);
    }

    private void onPrivacyOptionsFormResult(FormError error)
    {
        if (error != null)
        {
            ZLog.info("GoogleConsent", String.format("Error [%s]: %s", error.getErrorCode(), error.getMessage()));
        }

        // Unlike the consent form result, this does not report onGoogleConsentCanRequestAds.
        onGoogleConsentShown(error != null);
    }

    private void onConsentInfoUpdated()
    {
        onGoogleConsentLoaded(false);

        if (consentInformation.canRequestAds())
        {
            onGoogleConsentCanRequestAds();
        }
    }

    private void onConsentInfoUpdateFailed(FormError error)
    {
        ZLog.info("GoogleConsent", String.format("Error [%s]: %s", error.getErrorCode(), error.getMessage()));

        // A failed update is reported as loaded with failed set, yet the ads check still runs,
        // because previously stored consent may already allow requests.
        onGoogleConsentLoaded(true);

        if (consentInformation.canRequestAds())
        {
            onGoogleConsentCanRequestAds();
        }
    }

    private native void onGoogleConsentLoaded(boolean failed);
    private native void onGoogleConsentShown(boolean failed);
    private native void onGoogleConsentCanRequestAds();
}
