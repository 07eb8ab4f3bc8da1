/*
 * Declares one flush operation, which ZCloudStorage implements by waiting for its queued tasks.
 */
package com.zf.cloudstorage;

public interface CloudFlushable {

	public abstract void flush();
	
}
