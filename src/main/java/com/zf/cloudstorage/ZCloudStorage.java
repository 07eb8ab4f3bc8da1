/*
 * Base for slot-based cloud saves: slot 0 holds progress and slot 1 holds purchases. backup adds a
 * fixed marker entry to a map and writes it on the executor through writeToSlot. restore reads a
 * slot through readFromSlot and returns its entries only when that marker is present with the
 * expected value. Subclasses supply refresh and override the slot reads and writes; the base
 * versions report no data and failing writes.
 */
package com.zf.cloudstorage;

import android.opengl.GLSurfaceView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ThreadPoolExecutor;

import com.zf3.core.ZLog;
import util.ThreadPools;

public abstract class ZCloudStorage implements CloudFlushable {
	private static final String TAG = "ZCloudStorage";

	public final static int SLOT_PROGRESS = 0;
	public final static int SLOT_PURCHASES = 1;
	public final static int SLOTS = 2;

	protected CloudStorageDelegate delegate;
	protected ThreadPoolExecutor executor;
	protected final GLSurfaceView view;

	public ZCloudStorage(GLSurfaceView view, CloudStorageDelegate delegate) {
		this.executor = ThreadPools.newExecutor(1, 59);
		this.view = view;

		setDelegate(delegate);
	}

	/**
	 * The marker is put into the caller's own map on the executor thread, and a failed write is
	 * only logged.
	 */
	public void backup(final Map<String, Object> data, final int slot) {
		ZLog.debug(TAG, "Backup called " + slot);

		executor.execute(new Runnable() {
			@Override
			public void run() {
				ZLog.debug(TAG, "Real backup called" + slot);
				data.put("CUTTHEROPE2", "ZhYgv3XDPkFgIyco7QNG4Yy52X847OYF7zrT1AaMDvVV7VFzw735vwJOBwHAXpga");
				if (writeToSlot(slot, data)) {
					ZLog.debug(TAG, "Backup done " + slot);
					return;
				}
				ZLog.debug(TAG, "Backup failed " + slot);
			}
		});
	}

	@Override
	public void flush() {
		try {
			while (true) {
				if (executor.getTaskCount() == executor.getCompletedTaskCount()) {
					return;
				}
				Thread.sleep(500L);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	}

	public CloudStorageDelegate getDelegate() {
		return delegate;
	}

	public String getMetaData() {
		return null;
	}

	public boolean isAvailable() {
		return false;
	}

	public abstract void refresh(int slot);

	protected Map<String, Object> readFromSlot(int slot) {
		return null;
	}

	public void resetCloudData() {
		// Both slots get the same map object, so both backups add the marker to it.
		Map<String, Object> emptyData = new TreeMap<>();
		backup(emptyData, SLOT_PROGRESS);
		backup(emptyData, SLOT_PURCHASES);
	}

	public Iterator<Map.Entry<String, Object>> restore(int slot) {
		ZLog.debug(TAG, "Restore called " + slot);

		Map<String, Object> data = readFromSlot(slot);

		if (data == null) {
			return null;
		}

		// only data carrying the marker written by backup() is accepted
		data = new HashMap<>(data);
		if (data.containsKey("CUTTHEROPE2")
				&& data.get("CUTTHEROPE2").equals("ZhYgv3XDPkFgIyco7QNG4Yy52X847OYF7zrT1AaMDvVV7VFzw735vwJOBwHAXpga")) {
			ZLog.debug(TAG, "Restore done " + slot);
			data.remove("CUTTHEROPE2");
		} else {
			ZLog.debug(TAG, "Restore broken " + slot);
			return null;
		}

		return data.entrySet().iterator();
	}

	public void setDelegate(CloudStorageDelegate delegate) {
		this.delegate = delegate;

		if (delegate == null) {
			// A null argument is replaced by the default, so this setter never leaves the delegate
			// null.
			this.delegate = new DefaultCloudStorageDelegate();
		}
	}

	public void setup() {
	}

	protected boolean writeToSlot(int slot, Map<String, Object> data) {
		return false;
	}
}
