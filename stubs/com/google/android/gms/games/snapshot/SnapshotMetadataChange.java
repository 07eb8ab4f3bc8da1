// Stand-in for Play Games' SnapshotMetadataChange (play-services-games v1, Google Maven only, an
// AAR). Called members only: the stand-in keeps no description or cover image.
package com.google.android.gms.games.snapshot;

public final class SnapshotMetadataChange {
    public static final SnapshotMetadataChange EMPTY_CHANGE = new SnapshotMetadataChange();
}
