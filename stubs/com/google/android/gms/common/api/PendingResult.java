// Stand-in for Play services' PendingResult (play-services-base, Google Maven only, an AAR). Called
// members only. The Play Games stand-in answers at once, so await() hands the answer back and a
// callback gets it on the main thread, as the real one does.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public class PendingResult<R extends Result> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    /**
     * Never blocks; the real await() throws on the main thread.
     */
    public R await() {
        return result;
    }

    public void setResultCallback(final ResultCallback<? super R> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(result);
            }
        });
    }
}
