/*
 * Reports the active connection as an integer code and opens URLs, either in the app's
 * WebViewActivity or in any activity that handles ACTION_VIEW. Codes: 1 Wi-Fi, 2 Ethernet, 3
 * mobile or WiMAX, 4 any other type or a connected VPN, -1 nothing found. Both open methods return
 * false instead of starting an activity when nothing resolves the intent.
 */
package com.zf3.network;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.zf.ServiceLocator;

import java.util.List;

@SuppressWarnings("unused")
public class AndroidNetworkManager {
    private boolean canHandleIntent(Intent intent) {
        // MATCH_DEFAULT_ONLY keeps only activities that accept CATEGORY_DEFAULT, which
        // startActivity requires for implicit intents.
        List list = ServiceLocator.getInstance().getActivity()
            .getPackageManager()
            .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    @SuppressWarnings("ConstantConditions")
    public int networkType() {
        ConnectivityManager conManager = (ConnectivityManager)
            ServiceLocator.getInstance().getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        if (conManager != null) {
            NetworkInfo netInfo = conManager.getActiveNetworkInfo();

            if (netInfo != null) {
                switch (netInfo.getType()) {
                    case ConnectivityManager.TYPE_MOBILE:
                    case ConnectivityManager.TYPE_MOBILE_DUN:
                    case ConnectivityManager.TYPE_MOBILE_HIPRI:
                    case ConnectivityManager.TYPE_MOBILE_MMS:
                    case ConnectivityManager.TYPE_MOBILE_SUPL:
                    case ConnectivityManager.TYPE_WIMAX:
                        return 3;

                    case ConnectivityManager.TYPE_ETHERNET:
                        return 2;

                    case ConnectivityManager.TYPE_WIFI:
                        return 1;

                    default:
                        return 4;
                }
            }

            // Reached only when there is no active network; a connected VPN still counts as 4 in
            // that case.
            netInfo = conManager.getNetworkInfo(ConnectivityManager.TYPE_VPN);
            if (netInfo != null && netInfo.isConnected()) {
                return 4;
            }
        }

        // Also returned when the ConnectivityManager service is unavailable.
        return -1;
    }

    public boolean openInWebView(String url, String embedJs) {
        Intent intent = new Intent(ServiceLocator.getInstance().getContext(), WebViewActivity.class);
        intent.putExtra("url", url);
        // Both extras are passed unchanged, so a null embedJs reaches WebViewActivity as a missing
        // extra.
        intent.putExtra("embedJs", embedJs);

        if (!canHandleIntent(intent)) {
            return false;
        }

        ServiceLocator.getInstance().getActivity().startActivity(intent);
        return true;
    }

    public boolean openUrl(String url) {
        // Uri.parse does not check the URL, so an unusable scheme shows up only as no matching
        // activity, and the method returns false.
        Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url));

        if (!canHandleIntent(intent)) {
            return false;
        }

        ServiceLocator.getInstance().getActivity().startActivity(intent);
        return true;
    }
}
