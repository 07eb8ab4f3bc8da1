/*
 * Runs on the GL thread to tell the delegate that refreshing the loader's slot failed.
 */
package com.zf.cloudstorage;

class LoadFailureTask implements Runnable {
	final SnapshotLoader loader;

	@Override
	public void run() {
		loader.storage.delegate.onRefreshed(loader.slot, false);
	}

	LoadFailureTask(SnapshotLoader snapshotLoader) {
		super();
		loader = snapshotLoader;
	}
}
