/*
 * Refreshes both slots from the service on a worker thread, whichever slot was requested. For each
 * slot whose name appears in the loaded snapshot list, it opens the snapshot, settling conflicts,
 * and decodes the map; slots without a snapshot stay null. The new list goes to the GL thread in
 * one LoadSuccessTask, whose flag is false if an existing snapshot failed to open. Any exception
 * sends a LoadFailureTask instead.
 */
package com.zf.cloudstorage;

import com.google.android.gms.common.data.AbstractDataBuffer;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.Snapshots;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import com.zf3.core.ZLog;

class SnapshotLoader implements Runnable {

	final int slot;
	final GoogleSavedGamesCloudStorage storage;

	SnapshotLoader(GoogleSavedGamesCloudStorage storage, int slot) {
		super();
		this.storage = storage;
		this.slot = slot;
	}

	@Override
	public void run() {
		boolean success;
		AbstractDataBuffer metadataBuffer = null;

		try {
			ZLog.debug("ZGoogleSavedGamesCloudStorage", "Loading snapsot...");
			Snapshots.LoadSnapshotsResult loadResult = Games.Snapshots.load(
					storage.client, false).await();
			metadataBuffer = loadResult.getSnapshots();
			ZLog.debug("ZGoogleSavedGamesCloudStorage", "Shapshots metadata loaded, status = "
					+ loadResult.getStatus() + ", count = " + metadataBuffer.getCount());
			List list = GoogleSavedGamesCloudStorage.newSlotList();
			success = true;

			for (int i = 0; i < 2; i++) {
				Map map = null;
				Iterator iterator = metadataBuffer.iterator();
				boolean ready = false;

				// Scans until a name equals the slot index as text; a fresh iterator for each slot
				// lets every slot search the whole buffer.
				do {
					if (!iterator.hasNext()) {
						break;
					}

					SnapshotMetadata metadata = (SnapshotMetadata) iterator.next();
					if (metadata.getUniqueName().equals("" + i)) {
						ready = true;
					}
				} while (!ready);

				if (ready) {
					Snapshot snapshot = storage.openSnapshot(i, 0);
					if (snapshot != null) {
						map = GoogleSavedGamesCloudStorage.deserialize(snapshot.getSnapshotContents().readFully());
						GoogleSavedGamesCloudStorage.logMapDebug("Read data(" + i + ")", map);
					} else {
						success = false;
					}
				}
				// A missing snapshot and an undecodable one both leave null here; only a failed
				// open also clears success.
				list.set(i, map);

			}

			// All maps are decoded from bytes by now, so releasing the buffer before queuing the
			// results leaves the list intact.
			metadataBuffer.release();
			storage.view.queueEvent(new LoadSuccessTask(this, list, success));
			return;

		} catch (Exception e) {
			e.printStackTrace();
			ZLog.debug("ZGoogleSavedGamesCloudStorage", "Exception occured: " + e.getMessage());
			if (metadataBuffer != null) metadataBuffer.release(); // also after a failed read
			storage.view.queueEvent(new LoadFailureTask(this));
		}
	}

}
