/*
 * Runs on the GL thread. It copies both loaded maps into the storage's list before notifying the
 * delegate, so readFromSlot already returns them when onRefreshed arrives.
 */
package com.zf.cloudstorage;

import java.util.List;

class LoadSuccessTask implements Runnable {
	final SnapshotLoader loader;
	final List slots;
	final boolean allLoaded;

	@Override
	public void run() {
		for (int i = 0; i < 2; i++) {
			loader.storage.slots.set(i, slots.get(i));
		}
		loader.storage.delegate.onRefreshed(loader.slot, allLoaded);
	}

	LoadSuccessTask(SnapshotLoader snapshotLoader, List list, boolean loaded) {
		super();
		loader = snapshotLoader;
		slots = list;
		allLoaded = loaded;
	}
}
