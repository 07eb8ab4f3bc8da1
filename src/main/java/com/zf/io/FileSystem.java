/*
 * Resolves app storage directories and asset presence through the Context that ServiceLocator
 * returns on each call. With no context, the directory and asset-manager lookups return null and
 * assetExists returns false. fileExists checks a plain filesystem path and needs no context.
 */
package com.zf.io;

import android.content.Context;
import android.content.res.AssetManager;

import com.zf.ServiceLocator;

import java.io.File;
import java.io.IOException;

public class FileSystem {
	public String getFilesDirectory() {
		Context context = ServiceLocator.getInstance().getContext();
		if (context == null)
			return null;
		return context.getFilesDir().getAbsolutePath();
	}

	public String getCachesDirectory() {
		Context context = ServiceLocator.getInstance().getContext();
		if (context == null)
			return null;
		return context.getCacheDir().getAbsolutePath();
	}

	public boolean fileExists(String path) {
		return new File(path).exists();
	}

	public boolean assetExists(String path) {
		Context context = ServiceLocator.getInstance().getContext();
		if (context == null)
			return false;
		AssetManager assetManager = context.getAssets();
		try {
			// Opening the asset and closing it at once tests whether it exists; any IOException,
			// such as one for a missing asset, gives false.
			assetManager.open(path).close();
			return true;
		} catch (IOException e) {
			return false;
		}
	}
	
	public Object getAssetManager() {
		Context context = ServiceLocator.getInstance().getContext();
		if (context == null)
			return null;
		return context.getAssets();
	}

}
