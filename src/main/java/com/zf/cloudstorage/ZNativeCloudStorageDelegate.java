/*
 * Forwards both delegate callbacks to native methods with the same arguments and returns the
 * native merge result unchanged. The native library must be loaded before either call, or the JVM
 * throws UnsatisfiedLinkError.
 */
package com.zf.cloudstorage;

import java.util.Iterator;
import java.util.Map;

public class ZNativeCloudStorageDelegate implements CloudStorageDelegate {

	private static native void nativeOnRefreshed(int slot, boolean success);

	private static native Map<String, Object> nativeResolveConflict(Iterator<Map.Entry<String, Object>> mine,
			Iterator<Map.Entry<String, Object>> yours);

	@Override
	public void onRefreshed(int slot, boolean success) {
		nativeOnRefreshed(slot, success);
	}

	@Override
	public Map resolveConflict(Iterator localEntryIterator, Iterator cloudEntryIterator) {
		return nativeResolveConflict(localEntryIterator, cloudEntryIterator);
	}
}
