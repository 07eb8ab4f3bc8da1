// Stand-in for Play Games' SnapshotContents (play-services-games v1, Google Maven only, an AAR).
// Called members only: the bytes of an open snapshot, kept by the service once committed.
package com.google.android.gms.games.snapshot;

import java.io.IOException;

public class SnapshotContents {
    private byte[] data;

    public SnapshotContents(byte[] data) {
        this.data = data.clone();
    }

    public byte[] readFully() throws IOException {
        return data.clone();
    }

    public boolean writeBytes(byte[] content) {
        data = content.clone();
        return true;
    }
}
