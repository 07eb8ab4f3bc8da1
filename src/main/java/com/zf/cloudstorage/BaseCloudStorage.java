/*
 * Base for storages built without a view or delegate, so the superclass installs its default
 * delegate.
 */
package com.zf.cloudstorage;

public abstract class BaseCloudStorage extends ZCloudStorage {

	protected BaseCloudStorage() {
		super(null, null);
	}

}
