// The Play Games service behind the stand-ins of this package (the real one needs Google's servers):
// the player that sign-in yields, the achievements, the best score per leaderboard and the committed
// saved games, in memory. A test names the player (or none, so sign-in is refused), defines the
// achievements, writes a saved game "from another device" to make a conflict, and reads back what
// the program committed. Not part of the real API.
package com.google.android.gms.games;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.Snapshots;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class PlayGamesStandIn {
    private static String account;
    private static final Map<String, Achievement> achievements = new LinkedHashMap<String, Achievement>();
    private static final Map<String, Long> scores = new HashMap<String, Long>();
    private static final Map<String, Snapshot> committed = new LinkedHashMap<String, Snapshot>();
    private static final Map<String, Snapshot> otherDevice = new HashMap<String, Snapshot>();
    private static long clock;

    public static synchronized void reset() {
        account = null;
        achievements.clear();
        scores.clear();
        committed.clear();
        otherDevice.clear();
    }

    /** The player sign-in yields from now on; null makes sign-in fail. */
    public static synchronized void signInAs(String playerId) {
        account = playerId;
    }

    public static synchronized String account() {
        return account;
    }

    /** totalSteps 0 makes a standard achievement, more an incremental one. */
    public static synchronized void defineAchievement(String id, int totalSteps) {
        achievements.put(id, new Achievement(id, totalSteps > 0 ? Achievement.TYPE_INCREMENTAL
                : Achievement.TYPE_STANDARD, totalSteps, 0, Achievement.STATE_REVEALED));
    }

    public static synchronized Achievement achievement(String id) {
        return achievements.get(id);
    }

    public static synchronized List<Achievement> achievements() {
        return new ArrayList<Achievement>(achievements.values());
    }

    public static synchronized int unlock(String id) {
        Achievement a = achievements.get(id);
        if (a == null) {
            return GamesStatusCodes.STATUS_ACHIEVEMENT_UNKNOWN;
        }
        achievements.put(id, new Achievement(id, a.getType(), a.getTotalSteps(), a.getCurrentSteps(),
                Achievement.STATE_UNLOCKED));
        return GamesStatusCodes.STATUS_OK;
    }

    public static synchronized int increment(String id, int steps) {
        Achievement a = achievements.get(id);
        if (a == null) {
            return GamesStatusCodes.STATUS_ACHIEVEMENT_UNKNOWN;
        }
        if (a.getType() != Achievement.TYPE_INCREMENTAL) {
            return GamesStatusCodes.STATUS_ACHIEVEMENT_NOT_INCREMENTAL;
        }
        int current = Math.min(a.getTotalSteps(), a.getCurrentSteps() + steps);
        achievements.put(id, new Achievement(id, a.getType(), a.getTotalSteps(), current,
                current >= a.getTotalSteps() ? Achievement.STATE_UNLOCKED : a.getState()));
        return GamesStatusCodes.STATUS_OK;
    }

    /** Keeps the best (highest) score of each leaderboard. */
    public static synchronized void submitScore(String leaderboardId, long score) {
        Long best = scores.get(leaderboardId);
        if (best == null || score > best) {
            scores.put(leaderboardId, score);
        }
    }

    public static synchronized Long score(String leaderboardId) {
        return scores.get(leaderboardId);
    }

    /** A save committed elsewhere: this device's next open of that name meets a conflict. */
    public static synchronized void writeFromOtherDevice(String name, byte[] data) {
        otherDevice.put(name, new Snapshot(new SnapshotMetadata(name, tick()), data));
    }

    /** The bytes last committed under name, or null. */
    public static synchronized byte[] snapshot(String name) {
        Snapshot s = committed.get(name);
        return s == null ? null : read(s);
    }

    public static synchronized List<SnapshotMetadata> committedSnapshots() {
        Set<String> names = new LinkedHashSet<String>(committed.keySet());
        names.addAll(otherDevice.keySet());
        List<SnapshotMetadata> list = new ArrayList<SnapshotMetadata>();
        for (String name : names) {
            Snapshot s = committed.containsKey(name) ? committed.get(name) : otherDevice.get(name);
            list.add(s.getMetadata());
        }
        return list;
    }

    public static synchronized Snapshots.OpenSnapshotResult open(String name, boolean createIfNotFound) {
        Snapshot mine = committed.get(name);
        Snapshot other = otherDevice.get(name);
        if (other != null && mine != null) {
            // the server holds the other device's save; this device's is the conflicting one
            return openResult(GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT, copy(other), copy(mine), name);
        }
        if (other != null) {
            otherDevice.remove(name);
            committed.put(name, other);
            mine = other;
        }
        if (mine == null) {
            if (!createIfNotFound) {
                return openResult(GamesStatusCodes.STATUS_SNAPSHOT_NOT_FOUND, null, null, null);
            }
            return openResult(GamesStatusCodes.STATUS_OK, new Snapshot(new SnapshotMetadata(name, tick()),
                    new byte[0]), null, null);
        }
        return openResult(GamesStatusCodes.STATUS_OK, copy(mine), null, null);
    }

    /** The chosen version ends the conflict named by conflictId and comes back opened. */
    public static synchronized Snapshots.OpenSnapshotResult resolve(String conflictId, Snapshot chosen) {
        otherDevice.remove(conflictId);
        Snapshot resolved = new Snapshot(new SnapshotMetadata(conflictId, tick()), read(chosen));
        committed.put(conflictId, resolved);
        return openResult(GamesStatusCodes.STATUS_OK, copy(resolved), null, null);
    }

    public static synchronized void commit(Snapshot snapshot) {
        String name = snapshot.getMetadata().getUniqueName();
        committed.put(name, new Snapshot(new SnapshotMetadata(name, tick()), read(snapshot)));
    }

    private static Snapshots.OpenSnapshotResult openResult(final int statusCode, final Snapshot snapshot,
            final Snapshot conflicting, final String conflictId) {
        return new Snapshots.OpenSnapshotResult() {
            public Status getStatus() {
                return new Status(statusCode);
            }

            public Snapshot getSnapshot() {
                return snapshot;
            }

            public Snapshot getConflictingSnapshot() {
                return conflicting;
            }

            public String getConflictId() {
                return conflictId;
            }
        };
    }

    private static Snapshot copy(Snapshot s) {
        return new Snapshot(s.getMetadata(), read(s));
    }

    private static byte[] read(Snapshot s) {
        try {
            return s.getSnapshotContents().readFully();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static long tick() {
        clock = Math.max(clock + 1, System.currentTimeMillis());
        return clock;
    }
}
