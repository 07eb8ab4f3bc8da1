/*
 * Immutable event that carries the three values of an activity result: the request code, the
 * result code and the returned intent.
 */
package com.zf3.core.events;

import android.content.Intent;

public class ActivityResultReceived {
    public final int requestCode;
    public final int resultCode;
    public final Intent intent;

    public ActivityResultReceived(int requestCode, int resultCode, Intent intent) {
        this.requestCode = requestCode;
        this.resultCode = resultCode;
        this.intent = intent;
    }
}
