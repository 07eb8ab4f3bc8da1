// Stand-in for Play Games' Achievements API (play-services-games v1, Google Maven only, an AAR; the
// service needs Google's servers). Called members only; PlayGamesStandIn keeps the achievements.
// Calls on a client that is not connected throw, as the real ones do.
package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.PlayGamesStandIn;

public class Achievements {
    public interface LoadAchievementsResult extends Result {
        AchievementBuffer getAchievements();

        void release();
    }

    public interface UpdateAchievementResult extends Result {
    }

    /**
     * forceReload is ignored: the buffer always holds PlayGamesStandIn's current achievements.
     */
    public PendingResult<LoadAchievementsResult> load(GoogleApiClient client, boolean forceReload) {
        client.requireConnected();
        final AchievementBuffer buffer = new AchievementBuffer(PlayGamesStandIn.achievements());
        return new PendingResult<LoadAchievementsResult>(new LoadAchievementsResult() {
            public Status getStatus() {
                return new Status(GamesStatusCodes.STATUS_OK);
            }

            public AchievementBuffer getAchievements() {
                return buffer;
            }

            public void release() {
                buffer.release();
            }
        });
    }

    public PendingResult<UpdateAchievementResult> unlockImmediate(GoogleApiClient client, String id) {
        client.requireConnected();
        return updated(PlayGamesStandIn.unlock(id));
    }

    public PendingResult<UpdateAchievementResult> incrementImmediate(GoogleApiClient client, String id, int numSteps) {
        client.requireConnected();
        return updated(PlayGamesStandIn.increment(id, numSteps));
    }

    public Intent getAchievementsIntent(GoogleApiClient client) {
        client.requireConnected();
        return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
    }

    private static PendingResult<UpdateAchievementResult> updated(final int statusCode) {
        return new PendingResult<UpdateAchievementResult>(new UpdateAchievementResult() {
            public Status getStatus() {
                return new Status(statusCode);
            }
        });
    }
}
