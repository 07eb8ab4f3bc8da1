// Stand-in for Google's User Messaging Platform (com.google.android.ump:user-messaging-platform), served only
// from Google's Maven repository. Called members only, written from the callers in this tree. No consent
// server is reached: an update needs an active network, and the region comes from the debug geography
// (EEA = 1) or else from the device locale's country. The state lives in the app's default preferences,
// beside the TCF keys the consent form writes.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.util.Arrays;
import java.util.List;

public class ConsentInformation {
    public @interface ConsentStatus {
        int UNKNOWN = 0;
        int NOT_REQUIRED = 1;
        int REQUIRED = 2;
        int OBTAINED = 3;
    }

    public enum PrivacyOptionsRequirementStatus { UNKNOWN, NOT_REQUIRED, REQUIRED }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError error);
    }

    static final String KEY_STATUS = "UMP_consentStatus";
    static final String KEY_REGULATED = "UMP_regulated";
    private static final int DEBUG_GEOGRAPHY_EEA = 1;
    private static final List<String> REGULATED_COUNTRIES = Arrays.asList(("AT BE BG HR CY CZ DK EE FI FR DE GR HU"
            + " IE IT LV LT LU MT NL PL PT RO SK SI ES SE IS LI NO GB CH").split(" "));

    private final Context m_context;

    ConsentInformation(Context context) {
        m_context = context.getApplicationContext();
    }

    SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(m_context);
    }

    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters parameters,
            OnConsentInfoUpdateSuccessListener onSuccess, OnConsentInfoUpdateFailureListener onFailure) {
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity.getActiveNetworkInfo() == null) {
            new Handler(Looper.getMainLooper()).post(() -> onFailure.onConsentInfoUpdateFailure(
                    new FormError(2, "No network to reach the consent server.")));
            return;
        }
        ConsentDebugSettings debug = parameters.debugSettings;
        // Any debug geography other than 0 decides the region on its own, with only 1 counting as
        // regulated. With 0 or no debug settings, the region comes from the country of the first
        // configured locale, so a phone set to fr-FR counts as regulated wherever it is. The real
        // SDK instead gets that answer from its consent server, based on where the device is.
        boolean regulated = debug != null && debug.debugGeography != 0
                ? debug.debugGeography == DEBUG_GEOGRAPHY_EEA
                : REGULATED_COUNTRIES.contains(activity.getResources().getConfiguration().getLocales().get(0).getCountry());
        int status = !regulated || parameters.tagForUnderAgeOfConsent ? ConsentStatus.NOT_REQUIRED
                : getConsentStatus() == ConsentStatus.OBTAINED ? ConsentStatus.OBTAINED : ConsentStatus.REQUIRED;
        prefs().edit().putInt(KEY_STATUS, status).putBoolean(KEY_REGULATED, regulated).apply();
        new Handler(Looper.getMainLooper()).post(onSuccess::onConsentInfoUpdateSuccess);
    }

    public boolean canRequestAds() {
        int status = getConsentStatus();
        return status == ConsentStatus.NOT_REQUIRED || status == ConsentStatus.OBTAINED;
    }

    public int getConsentStatus() {
        return prefs().getInt(KEY_STATUS, ConsentStatus.UNKNOWN);
    }

    public PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus() {
        if (getConsentStatus() == ConsentStatus.UNKNOWN) {
            return PrivacyOptionsRequirementStatus.UNKNOWN;
        }
        return prefs().getBoolean(KEY_REGULATED, false)
                ? PrivacyOptionsRequirementStatus.REQUIRED : PrivacyOptionsRequirementStatus.NOT_REQUIRED;
    }

    public void reset() {
        SharedPreferences.Editor editor = prefs().edit();
        for (String key : prefs().getAll().keySet()) {
            if (key.startsWith("UMP_") || key.startsWith("IABTCF_")) {
                editor.remove(key);
            }
        }
        editor.apply();
    }
}
