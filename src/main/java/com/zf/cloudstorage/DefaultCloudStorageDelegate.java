/*
 * Fallback CloudStorageDelegate that logs each refresh's slot and result and returns null for
 * every conflict.
 */
package com.zf.cloudstorage;

import java.util.Iterator;
import java.util.Map;

import com.zf3.core.ZLog;

/**
 * Used when no delegate is given: refreshes are only logged, and a conflict is not merged (null keeps
 * the cloud data).
 */
public class DefaultCloudStorageDelegate implements CloudStorageDelegate {
	private static final String TAG = "DefaultCloudStorageDelegate";

	@Override
	public void onRefreshed(int slot, boolean success) {
		ZLog.debug(TAG, "onRefreshed " + slot + ", success = " + success);
	}

	@Override
	public Map resolveConflict(Iterator mine, Iterator yours) {
		// Neither iterator is read, so the outcome is the same whatever they hold.
		return null;
	}
}
