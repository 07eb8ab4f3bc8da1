// Stand-in for Play Games' Leaderboards API (play-services-games v1, Google Maven only, an AAR).
// Called members only: scores are kept by PlayGamesStandIn; the screen is an intent.
package com.google.android.gms.games.leaderboard;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.PlayGamesStandIn;

public class Leaderboards {
    public void submitScore(GoogleApiClient client, String leaderboardId, long score) {
        client.requireConnected();
        // The highest score is always kept, though a real leaderboard may rank lower scores
        // better.
        PlayGamesStandIn.submitScore(leaderboardId, score);
    }

    public Intent getAllLeaderboardsIntent(GoogleApiClient client) {
        client.requireConnected();
        return new Intent("com.google.android.gms.games.VIEW_LEADERBOARDS");
    }
}
