// Stand-in for Play Games' Snapshots API, the saved games (play-services-games v1, Google Maven only,
// an AAR; the service needs Google's servers). Called members only; PlayGamesStandIn keeps what is
// committed and makes the conflicts. Calls on a client that is not connected throw, as the real
// ones do.
package com.google.android.gms.games.snapshot;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.data.AbstractDataBuffer;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.PlayGamesStandIn;

public class Snapshots {
    public interface OpenSnapshotResult extends Result {
        Snapshot getSnapshot();

        Snapshot getConflictingSnapshot();

        String getConflictId();
    }

    public interface CommitSnapshotResult extends Result {
    }

    public interface LoadSnapshotsResult extends Result {
        AbstractDataBuffer<SnapshotMetadata> getSnapshots();
    }

    public PendingResult<OpenSnapshotResult> open(GoogleApiClient client, String name, boolean createIfNotFound) {
        client.requireConnected();
        return new PendingResult<OpenSnapshotResult>(PlayGamesStandIn.open(name, createIfNotFound));
    }

    public PendingResult<OpenSnapshotResult> resolveConflict(GoogleApiClient client, String conflictId,
            Snapshot snapshot) {
        client.requireConnected();
        return new PendingResult<OpenSnapshotResult>(PlayGamesStandIn.resolve(conflictId, snapshot));
    }

    /**
     * The change is ignored and the status is always STATUS_OK here; Play Games applies the
     * metadata change and can report a failed commit.
     */
    public PendingResult<CommitSnapshotResult> commitAndClose(GoogleApiClient client, Snapshot snapshot,
            SnapshotMetadataChange change) {
        client.requireConnected();
        PlayGamesStandIn.commit(snapshot);
        return new PendingResult<CommitSnapshotResult>(new CommitSnapshotResult() {
            public Status getStatus() {
                return new Status(GamesStatusCodes.STATUS_OK);
            }
        });
    }

    /**
     * forceReload is ignored here; in Play Games it makes the load ask the server rather than the
     * local cache.
     */
    public PendingResult<LoadSnapshotsResult> load(GoogleApiClient client, boolean forceReload) {
        client.requireConnected();
        final AbstractDataBuffer<SnapshotMetadata> buffer =
                new AbstractDataBuffer<SnapshotMetadata>(PlayGamesStandIn.committedSnapshots());
        return new PendingResult<LoadSnapshotsResult>(new LoadSnapshotsResult() {
            public Status getStatus() {
                return new Status(GamesStatusCodes.STATUS_OK);
            }

            public AbstractDataBuffer<SnapshotMetadata> getSnapshots() {
                return buffer;
            }
        });
    }
}
