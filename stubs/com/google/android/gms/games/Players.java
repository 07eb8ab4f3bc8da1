// Stand-in for Play Games' Players API (play-services-games v1, Google Maven only, an AAR). Called
// members only.
package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;

public class Players {
    public String getCurrentPlayerId(GoogleApiClient client) {
        return client.requireConnected();
    }
}
