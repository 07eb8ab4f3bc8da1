// Stand-in for Google's User Messaging Platform (com.google.android.ump:user-messaging-platform), served only
// from Google's Maven repository. Called members only, written from the callers in this tree.
package com.google.android.ump;

public interface ConsentForm {
    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError error);
    }
}
