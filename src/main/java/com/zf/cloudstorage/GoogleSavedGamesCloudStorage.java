/*
 * Keeps the two slot maps in the Play Games saved-games service, one snapshot per slot, named by
 * the slot index. backup runs writeToSlot on the base executor: openSnapshot opens or creates the
 * snapshot and settles any conflicts, then the map is serialized with Java object streams and
 * committed, and the in-memory slot list is updated. Reads come from that list, which
 * SnapshotLoader refills on refresh. Slot 0 conflicts are merged by the delegate on the GL thread
 * while the worker thread waits, and the merged map gets the marker entry that restore checks.
 */
package com.zf.cloudstorage;

import android.opengl.GLSurfaceView;
import android.os.ConditionVariable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.games.snapshot.Snapshots;

import com.zf.socialgamingnetwork.GamesClientHolder;

import java.util.Collections;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import com.zf3.core.ZLog;

public class GoogleSavedGamesCloudStorage extends ZCloudStorage {

	// enables verbose dumps of the stored maps
	private static final boolean DEBUG;

	static {
		DEBUG = false;
	}

	/**
	 * Returns null for empty data and for any read failure, including a class refused by the
	 * filter below, so callers treat a bad snapshot the same as an absent one.
	 */
	static Map deserialize(byte data[]) {
		if (data.length == 0) {
			return null;
		} else {
			java.io.ByteArrayInputStream byteStream = new java.io.ByteArrayInputStream(data);

			try {
				// Only classes passing isStorableType are resolved, and proxy classes are always
				// refused.
				java.io.ObjectInputStream objectStream = new java.io.ObjectInputStream(byteStream) {
					@Override
					protected Class<?> resolveClass(java.io.ObjectStreamClass desc)
							throws IOException, ClassNotFoundException {
						if (!isStorableType(desc.getName())) {
							throw new java.io.InvalidClassException(desc.getName(), "unexpected type in saved data");
						}
						return super.resolveClass(desc);
					}

					@Override
					protected Class<?> resolveProxyClass(String[] interfaces)
							throws IOException, ClassNotFoundException {
						throw new java.io.InvalidClassException("proxy", "unexpected type in saved data");
					}
				};
				// A readable object that is not a Map throws ClassCastException, which the catch
				// turns into null.
				return (Map) objectStream.readObject();
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
	}

	// saved maps hold core java.lang / java.util types and arrays of them
	private static boolean isStorableType(String name) {
		// Leading '[' characters count the array dimensions. "[I" has a one-letter primitive
		// element and passes, "[Ljava.lang.String;" is unwrapped to java.lang.String, and any
		// other array form is refused.
		int dims = 0;
		while (dims < name.length() && name.charAt(dims) == '[') {
			dims++;
		}
		String element = name.substring(dims);
		if (dims > 0) {
			if (element.length() == 1) {
				return true;
			}
			if (element.startsWith("L") && element.endsWith(";")) {
				element = element.substring(1, element.length() - 1);
			} else {
				return false;
			}
		}
		// The package must be exactly java.lang or java.util, so java.util.concurrent classes and
		// classes in the default package are refused.
		int lastDot = element.lastIndexOf('.');
		if (lastDot < 0) {
			return false;
		}
		String pkg = element.substring(0, lastDot);
		return pkg.equals("java.lang") || pkg.equals("java.util");
	}

	/**
	 * A null map yields a null iterator, and the delegate receives that null as is.
	 */
	private static Iterator entriesIterator(Map map) {
		if (map != null) {
			return map.entrySet().iterator();
		} else {
			return null;
		}
	}

	static void logMapDebug(String message, Map<String, Object> tempmap) {
		if (DEBUG) {
			ZLog.debug("ZGoogleSavedGamesCloudStorage", message);
			if (tempmap == null) {
				return;
			}
			ZLog.debug("ZGoogleSavedGamesCloudStorage", "map size = " + tempmap.size());
			for (Iterator iterator = tempmap.keySet().iterator(); iterator.hasNext();) {
				String key = (String) iterator.next();
				Object value = tempmap.get(key);
				if (value == null) {
					continue;
				}
				ZLog.debug("ZGoogleSavedGamesCloudStorage", key + " - " + value.toString());
			}
		}
	}

	/**
	 * Both slots start as null, so readFromSlot treats an unfilled slot as absent data. The list
	 * is synchronized because executor tasks and GL-thread tasks both update it.
	 */
	static List newSlotList() {
		ArrayList<Map> list = new ArrayList<Map>(2);
		for (int i = 0; i < 2; i++) {
			list.add(null);
		}
		return Collections.synchronizedList(list);
	}

	/**
	 * Returns null if any value in the map cannot be written by the object stream.
	 */
	private static byte[] serialize(Map map) {
		java.io.ByteArrayOutputStream byteStream = new java.io.ByteArrayOutputStream();

		try {
			java.io.ObjectOutputStream objectStream = new java.io.ObjectOutputStream(byteStream);
			objectStream.writeObject(map);
			return byteStream.toByteArray();

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Taken once from the holder at construction and used by every snapshot call.
	 */
	final GoogleApiClient client;
	/**
	 * Last known map for slot 0 and slot 1, set by writeToSlot and by LoadSuccessTask.
	 */
	final List slots;

	public GoogleSavedGamesCloudStorage(GamesClientHolder clientHolder, GLSurfaceView view, CloudStorageDelegate delegate) {
		super(view, delegate);
		slots = newSlotList();
		client = clientHolder.getApiClient();
	}

	@Override
	public String getMetaData() {
		return "";
	}

	@Override
	public boolean isAvailable() {
		// Any exception from the client counts as unavailable.
		try {
			return client.isConnected();
		} catch (Exception e) {
			ZLog.exception("ZGoogleSavedGamesCloudStorage", "", e);
		}
		return false;
	}

	/**
	 * Each service call blocks in await, so callers run this on worker threads; it returns null on
	 * failure. attempt counts the reopenings made after writing back a conflict merge, and the
	 * limit is ten: attempt 9 still proceeds, attempt 10 returns null.
	 */
	public Snapshot openSnapshot(int slot, int attempt) {
		Snapshot snapshot;
		String snapshotName;
		ZLog.debug("ZGoogleSavedGamesCloudStorage", "openSnapshot, slot = " + slot + ", attempt = " + attempt);

		if (attempt + 1 > 10) {
			ZLog.debug("ZGoogleSavedGamesCloudStorage", "openSnapshot, maxAttemptsReached");
			return null;
		}

		// The name is the slot index as text, e.g. "0" for progress, matching the names
		// SnapshotLoader looks for.
		snapshotName = "" + slot;
		Snapshots.OpenSnapshotResult openResult;
		
		// The true flag lets the service create the snapshot when none exists yet.
		openResult = Games.Snapshots.open(client, snapshotName, true).await();
		snapshot = openResult.getSnapshot();
		if (openResult.getStatus().isSuccess()) {
			ZLog.debug("ZGoogleSavedGamesCloudStorage", "openSnapshot, success");
			return snapshot;
		} else if (openResult.getStatus().getStatusCode() == GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT) {
			// snapshot conflict: merge both versions until the service accepts a resolution
			int attempts = 0;
			byte resolved[] = null;
			// Each round reads both versions and merges them through ConflictResolver. From the
			// second round on, that round's merge is merged again with the result so far, so every
			// conflicting version seen feeds into resolved.
			for (; openResult.getStatus().getStatusCode() == GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT; snapshot = openResult
					.getSnapshot()) {
				ZLog.debug("ZGoogleSavedGamesCloudStorage", "attempt " + ++attempts);
				Snapshot conflictingSnapshot = openResult.getConflictingSnapshot();
				try {
					byte cloud[] = conflictingSnapshot.getSnapshotContents().readFully();
					byte local[] = snapshot.getSnapshotContents().readFully();
					byte alreadyResolved[] = new ConflictResolver(delegate).resolveBlocking(slot, cloud, local);
					if (resolved != null) {
						resolved = new ConflictResolver(delegate).resolveBlocking(slot, alreadyResolved, resolved);
					} else {
						resolved = alreadyResolved;
					}
					
				} catch (IOException e) {
					e.printStackTrace();
					return null;
				}

				if (resolved == null) {
					ZLog.debug("ZGoogleSavedGamesCloudStorage", "openSnapshot, can't resolve conflict");
					return null;
				}

				ZLog.debug("ZGoogleSavedGamesCloudStorage", "openSnapshot, trying to resolve conflict...");

				// The newer version is sent as the resolution, and the conflicting one wins on
				// equal timestamps; its contents are replaced with the merge after the loop.
				if (snapshot.getMetadata().getLastModifiedTimestamp() <= conflictingSnapshot.getMetadata().getLastModifiedTimestamp()) {
					snapshot = conflictingSnapshot;
				}

				// Resolving can report yet another conflict, which the next round handles; any
				// other status ends the loop.
				openResult = Games.Snapshots.resolveConflict(client, openResult.getConflictId(), snapshot).await();
				ZLog.debug("ZGoogleSavedGamesCloudStorage", "resolve result :" + openResult.getStatus());

			}

			ZLog.debug("ZGoogleSavedGamesCloudStorage", "openSnapshot, conflicts are resolved with " + attempts + " attempts");
			if (resolved != null) {
				ZLog.debug("ZGoogleSavedGamesCloudStorage", "openSnapshot, writing resolution back to cloud...");
				// The merged bytes go into the snapshot returned by the last resolution, which is
				// then committed. The slot is reopened with attempt + 1, so a conflict caused by
				// this write is handled the same way, within the ten-attempt limit.
				openResult.getSnapshot().getSnapshotContents().writeBytes(resolved);
				Games.Snapshots.commitAndClose(client, openResult.getSnapshot(),
						SnapshotMetadataChange.EMPTY_CHANGE);
				return openSnapshot(slot, attempt + 1);
			} else {
				ZLog.debug("ZGoogleSavedGamesCloudStorage", "openSnapshot, impossible branch");
				return openResult.getSnapshot();
			}
		} else if (openResult.getStatus().getStatusCode() == 4002) {
			ZLog.debug("ZGoogleSavedGamesCloudStorage", "openSnapshot, contents unavailable");
			return openResult.getSnapshot();
		} else {
			ZLog.debug("ZGoogleSavedGamesCloudStorage",
					"openSnapshot, unexpectedStatus " + openResult.getStatus());
			return null;

		}
	}

	@Override
	protected Map readFromSlot(int i) {
		// Out-of-range slots read as absent instead of throwing.
		if (i >= 0 && i < slots.size()) {
			return (Map) slots.get(i);
		} else {
			return null;
		}
	}

	@Override
	public void refresh(int slot) {
		ZLog.debug("ZGoogleSavedGamesCloudStorage", "refresh " + slot);
		// Loading runs on the executor, and its outcome reaches the delegate later through the GL
		// thread.
		executor.execute(new SnapshotLoader(this, slot));
	}

	@Override
	public void resetCloudData() {
		ZLog.debug("ZGoogleSavedGamesCloudStorage", "resetCloudData");
		// The base class queues empty backups for both slots, which write marker-only maps to the
		// service; the list is cleared at once, before those writes finish.
		super.resetCloudData();
		// Emptied in place, so a worker using a slot meanwhile never finds the list shorter.
		for (int i = 0; i < 2; i++) {
			slots.set(i, null);
		}
	}

	@Override
	protected boolean writeToSlot(int slot, Map map) {
		ZLog.debug("ZGoogleSavedGamesCloudStorage", "writeToSlot " + slot);
		try {
			if (slot < 0 || slot >= slots.size()) {
				ZLog.debug("ZGoogleSavedGamesCloudStorage", "Invalid slot : " + slot);
				return false;
			}
			Snapshot snapshot = openSnapshot(slot, 0);
			if (snapshot == null) {
				ZLog.debug("ZGoogleSavedGamesCloudStorage", "writeToSlot, can't open snapshot");
				return false;
			}

			logMapDebug("Writing map to slot(" + slot + "): ", map);

			byte bytes[] = serialize(map);
			snapshot.getSnapshotContents().writeBytes(bytes);
			PendingResult pendingResult = Games.Snapshots.commitAndClose(client, snapshot,
					SnapshotMetadataChange.EMPTY_CHANGE);

			final ResultCallback callback = new ResultCallback() {

				public void onCommitResult(Snapshots.CommitSnapshotResult commitResult) {
					ZLog.debug("ZGoogleSavedGamesCloudStorage", "Commit result: " + commitResult.getStatus());
				}

				@Override
				public void onResult(Result result) {
					onCommitResult((Snapshots.CommitSnapshotResult)result);
				}
			};
			
			pendingResult.setResultCallback(callback);

			// The list keeps the same map object the caller passed in; restore copies it before
			// changing anything.
			slots.set(slot, map);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * Hands one merge to the delegate on the GL thread and blocks the calling worker until it
	 * finishes. A new instance is made for each merge, so gate and result belong to that single
	 * call.
	 */
	private class ConflictResolver {

		private ConditionVariable gate;
		private final CloudStorageDelegate delegate;
		private byte result[];

		/**
		 * Iterators go to the delegate in argument order, first as mine and second as yours. When
		 * the delegate returns null, the map decoded from the second argument is kept instead, and
		 * the marker entry is added when missing so restore accepts the result.
		 */
		private byte[] resolveSnapshots(byte localState[], byte cloudState[]) {
			ZLog.debug("ZGoogleSavedGames conflict resolver", "resolveProgress");
			Map localMap = GoogleSavedGamesCloudStorage.deserialize(localState);
			Map cloudMap = GoogleSavedGamesCloudStorage.deserialize(cloudState);

			GoogleSavedGamesCloudStorage.logMapDebug("LOCAL", localMap);
			GoogleSavedGamesCloudStorage.logMapDebug("CLOUD", cloudMap);

			Map resolvedMap = delegate.resolveConflict(GoogleSavedGamesCloudStorage.entriesIterator(localMap),
					GoogleSavedGamesCloudStorage.entriesIterator(cloudMap));
			if (resolvedMap == null) {
				ZLog.error("ZGoogleSavedGames conflict resolver", "Can't resolve state conflict.");
			} else {
				ZLog.debug("ZGoogleSavedGames conflict resolver", "Conflict resolved. ");
				GoogleSavedGamesCloudStorage.logMapDebug("Resolved map: ", resolvedMap);
				cloudMap = resolvedMap;
			}
			if (cloudMap != null && !cloudMap.containsKey("CUTTHEROPE2")) {
				cloudMap.put("CUTTHEROPE2", "ZhYgv3XDPkFgIyco7QNG4Yy52X847OYF7zrT1AaMDvVV7VFzw735vwJOBwHAXpga");
			}

			return GoogleSavedGamesCloudStorage.serialize(cloudMap);
		}

		// only the progress slot is merged, on the GL thread; other slots keep the first state
		public byte[] resolveBlocking(int slot, final byte localState[], final byte cloudState[]) {
			byte output[] = null;

			if (slot != 0) {
				output = localState;
			} else {
				// The gate is closed before queuing, so block waits for this run's open and not an
				// earlier one.
				if (gate == null) {
					gate = new ConditionVariable();
				}
				gate.close();
				GoogleSavedGamesCloudStorage.this.view.queueEvent(new Runnable() {
					@Override
					public void run() {
						result = resolveSnapshots(localState, cloudState);
						gate.open();
					}
				});
				// Must not be called on the GL thread itself, because that thread would then never
				// run the queued task that opens the gate.
				gate.block();
				return result;
			}
			return output;
		}

		public ConflictResolver(CloudStorageDelegate delegate) {
			super();
			gate = null;
			result = null;
			this.delegate = delegate;
		}
	}
}
