/*
 * Receives refresh outcomes per slot and merges two conflicting saved maps, which are passed in as
 * entry iterators.
 */
package com.zf.cloudstorage;

import java.util.Iterator;
import java.util.Map;

public interface CloudStorageDelegate {

	public abstract void onRefreshed(int slot, boolean success);

	public abstract Map resolveConflict(Iterator mine, Iterator yours);
	
}
