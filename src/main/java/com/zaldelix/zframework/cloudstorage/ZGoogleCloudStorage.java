/*
 * Keeps a two-slot cache of serialized key/value maps backed by the Google Play app-state service,
 * with blocking reads and writes run off the GL thread. Each request creates a StateListener whose
 * latch holds the calling thread until a load callback arrives. Conflicts are merged by native
 * code for slot 0 and resolved with local data for slot 1. Cache updates and native notifications
 * are always posted to the GLSurfaceView queue, so the native side sees the cache change only on
 * the GL thread.
 */
package com.zaldelix.zframework.cloudstorage;

import android.opengl.GLSurfaceView;

import com.google.android.gms.appstate.AppStateClient;
import com.google.android.gms.appstate.OnStateLoadedListener;
import com.zaldelix.zframework.socialgamingnetwork.ZGooglePlayServicesHelper;
import com.zaldelix.zframework.utils.ZLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class ZGoogleCloudStorage extends ZCloudStorage {
	private static final String TAG = "ZGoogleCloudStorage";
	/**
	 * Evaluates to false because the literal lacks "debug", so printMapDebug logs nothing.
	 */
	private static final boolean DEBUG = "release".contains("debug");
	private static final int TIMEOUT = 30;

	private final AppStateClient client;

	/**
	 * Pre-filling two nulls lets callers use set(slot) and lets size() define the valid slot range
	 * 0..1.
	 */
	private static List<Map<String, Object>> newCloudDataList() {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>(
				2);
		for (int i = 0; i < 2; i++)
			list.add(null);
		list = Collections.synchronizedList(list);
		return list;
	}

	private final List<Map<String, Object>> cloudData = newCloudDataList();
	private final GLSurfaceView view;

	/**
	 * One instance serves exactly one request, because its latch counts down only once.
	 */
	private static class StateListener implements OnStateLoadedListener {
		private final CountDownLatch latch = new CountDownLatch(1);
		private volatile byte[] loadedData;
		private volatile boolean conflicted = false;
		private final AppStateClient client;

		public StateListener(AppStateClient client) {
			this.client = client;
		}

		/**
		 * A negative timeout waits with no limit; writeToSlot and refresh both use this form.
		 */
		public boolean await() {
			return await(-1);
		}

		public boolean await(long timeout) {
			try {
				if (timeout < 0)
					latch.await();
				else if (!latch.await(timeout, TimeUnit.SECONDS))
					return false;
				return true;
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return false;
		}

		@Override
		public void onStateLoaded(int statusCode, int stateKey, byte[] data) {
			// Any status other than 0 or 3 leaves loadedData null, which byteArrayToMap turns into
			// a null map.
			if (statusCode == 0) {
				loadedData = data;
				ZLog.i(TAG, "Loaded OK (" + stateKey + ")");
			} else if (statusCode == 3) {
				// stale data is still used
				loadedData = data;
				ZLog.i(TAG, "Loaded STALE DATA (" + stateKey + ")");
			} else {
				loadedData = null;
				ZLog.i(TAG, "Loaded failed(" + stateKey + "):" + statusCode);
			}

			// The latch counts down only here, so a conflict callback alone never releases
			// await().
			latch.countDown();
		}

		@Override
		public void onStateConflict(int stateKey, String ver, byte[] localData,
				byte[] serverData) {
			ZLog.w(TAG, String.format("onStateConflict: %d, %s", stateKey, ver));
			conflicted = true;
			switch (stateKey) {
			case 0:
				// progress slot: merge local and cloud data
				localData = resolveProgress(stateKey, localData, serverData);
				break;
			case 1:
				localData = localData;// force write last state
				break;
			}

			// Passes this listener back in, so the latch is still waiting for the load that
			// follows the resolution.
			client.resolveState(this, stateKey, ver, localData);
		}

		private byte[] resolveProgress(int stateKey, byte[] localData,
				byte[] serverData) {
			Map<String, Object> localMap = byteArrayToMap(localData);
			Map<String, Object> cloudMap = byteArrayToMap(serverData);
			Map<String, Object> resolvedMap = nativeResolveConflict(
					mapToIterator(localMap), mapToIterator(cloudMap));

			// If the native merge returns nothing, the server copy wins; when that copy also
			// failed to deserialize, a serialized null is written.
			if (resolvedMap == null) {
				ZLog.w(TAG, "Can't resolve state conflict.");
				resolvedMap = cloudMap;// set previous version
			} else {
				ZLog.d(TAG, "Conflict resolved. ");
				printMapDebug("Resolved map(" + stateKey + ")", resolvedMap);
			}
			// Adds a fixed entry to the resolved map only when it is missing, so an existing value
			// is kept.
			if (resolvedMap != null
					&& !resolvedMap.containsKey("CUTTHEROPE2")) {
				resolvedMap.put("CUTTHEROPE2", "ZhYgv3XDPkFgIyco7QNG4Yy52X847OYF7zrT1AaMDvVV7VFzw735vwJOBwHAXpga");
			}
			byte[] resolvedData = mapToByteArray(resolvedMap);
			return resolvedData;
		}

		public byte[] getData() {
			return loadedData;
		}

		public boolean conflicted() {
			return conflicted;
		}
	}

	/**
	 * Any failure, including null input or a non-map object, yields null rather than an exception.
	 */
	private static Map<String, Object> byteArrayToMap(byte[] array) {
		Map<String, Object> map = null;
		try {
			ObjectInputStream in = new ObjectInputStream(
					new ByteArrayInputStream(array));
			map = (Map<String, Object>) in.readObject();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return map;
	}

	private static byte[] mapToByteArray(Map<String, Object> map) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(map);
			return bytes.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private static void printMapDebug(String title, Map<String, Object> map) {
		if (!DEBUG)
			return;
		ZLog.d(TAG, title);
		if (map == null)
			return;
		for (String key : map.keySet()) {
			Object value = map.get(key);
			if (value == null)
				continue;
			ZLog.d(TAG, key + " - " + value.toString());
		}
	}

	private static Iterator<Map.Entry<String, Object>> mapToIterator(
			Map<String, Object> map) {
		Iterator<Map.Entry<String, Object>> iterator = null;
		if (map != null) {
			iterator = map.entrySet().iterator();
		}
		return iterator;
	}

	public ZGoogleCloudStorage(ZGooglePlayServicesHelper googlePlayHelper,
			GLSurfaceView view) {
		this.client = googlePlayHelper.getAppStateClient();
		this.view = view;
	}

	@Override
	public String getMetaData() {
		return "";
	}

	/**
	 * Blocks until the service answers, so it must run off the GL thread.
	 */
	@Override
	protected boolean writeToSlot(final int slot,
			final Map<String, Object> localMap) {
		try {
			if (slot < 0 || slot >= cloudData.size()) {
				ZLog.d(TAG, "Invalid slot : " + slot);
				return false;
			}

			printMapDebug("Writing map to slot(" + slot + "): ", localMap);
			final byte[] data = mapToByteArray(localMap);

			final StateListener listener = new StateListener(client);
			client.updateStateImmediate(listener, slot, data);
			// Without a conflict the cache is left untouched, so readFromSlot returns the old map
			// until the next refresh.
			if (listener.await()) {
				if (listener.conflicted()) {
					ZLog.d(TAG, "Conflict occurred while writing.");
					// After a conflict the stored data differs from localMap, so the resolved copy
					// is cached and native code is told.
					view.queueEvent(new Runnable() {

						@Override
						public void run() {
							cloudData.set(slot,
									byteArrayToMap(listener.getData()));
							nativeCloudDataChanged();
						}
					});
				} else {
					ZLog.d(TAG, "Writing completed with no conflict");
				}
			} else {
				ZLog.d(TAG, "Failed to await.");
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	@Override
	protected Map<String, Object> readFromSlot(int slot) {
		// Returns only the cached map and never contacts the service.
		if (slot < 0 || slot >= cloudData.size())
			return null;
		return cloudData.get(slot);
	}

	@Override
	public boolean isAvailable() {
		try {
			return client.isConnected();
		} catch (Exception e) {
			ZLog.e(TAG, "", e);
			return false;
		}
	}

	@Override
	public void refresh(final int index) {
		// Slots load one after another on the executor, and each load blocks until its callback
		// arrives.
		exe.execute(new Runnable() {
			@Override
			public void run() {
				try {
					final List<Map<String, Object>> freshData = newCloudDataList();
					for (int slot = 0; slot < 2; slot++) {
						final StateListener listener = new StateListener(client);
						client.loadState(listener, slot);
						Map<String, Object> data = null;
						// A slot that fails to load or parse becomes null without failing the
						// whole refresh.
						if (listener.await()) {
							data = byteArrayToMap(listener.getData());
							printMapDebug("Read data(" + slot + ")", data);
						} else {
							data = null;
						}
						freshData.set(slot, data);
					}

					// Swaps both slots in a single GL-thread task, so native code never sees one
					// old slot and one new slot.
					view.queueEvent(new Runnable() {
						@Override
						public void run() {
							for (int slot = 0; slot < 2; slot++)
								cloudData.set(slot, freshData.get(slot));
							ZCloudStorage.onRefreshed(index, true);
						}
					});
				} catch (Exception e) {
					// Only an exception reports failure; null slots still report success.
					view.queueEvent(new Runnable() {
						@Override
						public void run() {
							ZCloudStorage.onRefreshed(index, false);
						}
					});
				}
			}
		});
	}
}
