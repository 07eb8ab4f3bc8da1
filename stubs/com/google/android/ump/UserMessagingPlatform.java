// Stand-in for Google's User Messaging Platform (com.google.android.ump:user-messaging-platform), served only
// from Google's Maven repository. Called members only, written from the callers in this tree. The consent
// form is a plain dialog on the given activity; the user's answer sets the status to obtained and writes the
// TCF purpose consents (IABTCF_PurposeConsents, one '1' or '0' per purpose) to the default preferences.
package com.google.android.ump;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;

public class UserMessagingPlatform {
    private static final int PURPOSE_COUNT = 10;

    public static ConsentInformation getConsentInformation(android.content.Context context) {
        return new ConsentInformation(context);
    }

    public static void loadAndShowConsentFormIfRequired(Activity activity,
            ConsentForm.OnConsentFormDismissedListener listener) {
        if (getConsentInformation(activity).getConsentStatus() != ConsentInformation.ConsentStatus.REQUIRED) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onConsentFormDismissed(null));
            return;
        }
        showForm(activity, listener);
    }

    public static void showPrivacyOptionsForm(Activity activity,
            ConsentForm.OnConsentFormDismissedListener listener) {
        if (getConsentInformation(activity).getPrivacyOptionsRequirementStatus()
                != ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onConsentFormDismissed(
                    new FormError(3, "Privacy options form is not required.")));
            return;
        }
        showForm(activity, listener);
    }

    private static void showForm(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        ConsentInformation information = getConsentInformation(activity);
        new AlertDialog.Builder(activity)
                .setTitle("Your data and ads")
                .setMessage("May this app and its partners use your data to personalise ads?")
                .setCancelable(false)
                .setPositiveButton("Consent", (dialog, which) -> answer(information, true, listener))
                .setNegativeButton("Do not consent", (dialog, which) -> answer(information, false, listener))
                .show();
    }

    private static void answer(ConsentInformation information, boolean consent,
            ConsentForm.OnConsentFormDismissedListener listener) {
        // Only these keys are written here; a TCF consent form also stores IABTCF_TCString and the
        // other IABTCF_ keys.
        information.prefs().edit()
                .putInt(ConsentInformation.KEY_STATUS, ConsentInformation.ConsentStatus.OBTAINED)
                .putInt("IABTCF_gdprApplies", 1)
                .putString("IABTCF_PurposeConsents", (consent ? "1" : "0").repeat(PURPOSE_COUNT))
                .apply();
        listener.onConsentFormDismissed(null);
    }
}
