package com.zaldelix.ctr2;

import android.content.Intent;

import com.zf.IntentInterpreter;

/**
 * Only intents are translated; the key and code lookups always return fixed values.
 */
public class LocalPushIntentInterpreter extends IntentInterpreter {
    private static final String LOG_TAG = "LocalPushIntentInterpreter";

    @Override // IntentInterpreter
    public int getCodeForKey(String key) {
        // No-op.
        return 0;
    }

    @Override // IntentInterpreter
    public String getKeyForCode(int code) {
        // No-op.
        return "";
    }

    @Override // IntentInterpreter
    public int getCodeForIntent(Intent intent) {
        // A missing "requestCode" extra yields -1, which is still passed unchanged to the native
        // lookup.
        final int requestCode = intent.getIntExtra("requestCode", -1);
        return getCodeForNotification(requestCode);
    }

    // Maps a notification request code to its code on the native side.
    public native int getCodeForNotification(int requestCode);
}
