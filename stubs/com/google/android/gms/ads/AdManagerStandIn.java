// Stand-in for the Ad Manager (DFP) ad server that Google Mobile Ads asks for ads; no network is reached.
// A unit serves nothing until a test says what it serves: a placeholder ad of the SDK's own, or a custom
// event (a class named as in Ad Manager's mediation, with its server parameter). Requests are answered on
// the main thread, as the SDK answers: a unit id missing is an invalid request, no active network a
// network error, a unit serving nothing no fill.
package com.google.android.gms.ads;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

public final class AdManagerStandIn {
    /** What a unit serves: customEventClass is null for the SDK's own placeholder ad. */
    public static final class LineItem {
        public final String customEventClass;
        public final String serverParameter;

        LineItem(String customEventClass, String serverParameter) {
            this.customEventClass = customEventClass;
            this.serverParameter = serverParameter;
        }
    }

    private static final Map<String, LineItem> s_units = new ConcurrentHashMap<>();

    private AdManagerStandIn() {}

    public static void serve(String adUnitId) {
        s_units.put(adUnitId, new LineItem(null, null));
    }

    public static void serveCustomEvent(String adUnitId, String className, String serverParameter) {
        s_units.put(adUnitId, new LineItem(className, serverParameter));
    }

    /** Asks the server for an ad of the unit; the answer comes on the main thread. */
    public static void request(Context context, String adUnitId, Consumer<LineItem> filled, IntConsumer failed) {
        new Handler(Looper.getMainLooper()).post(() -> {
            ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            LineItem item = adUnitId != null ? s_units.get(adUnitId) : null;
            // A missing unit id fails here as an invalid request. The SDK's PublisherAdView.loadAd
            // throws IllegalStateException when no ad unit id is set.
            if (adUnitId == null || adUnitId.isEmpty()) {
                failed.accept(AdRequest.ERROR_CODE_INVALID_REQUEST);
            } else if (connectivity.getActiveNetworkInfo() == null) {
                failed.accept(AdRequest.ERROR_CODE_NETWORK_ERROR);
            } else if (item == null) {
                failed.accept(AdRequest.ERROR_CODE_NO_FILL);
            } else {
                filled.accept(item);
            }
        });
    }
}
