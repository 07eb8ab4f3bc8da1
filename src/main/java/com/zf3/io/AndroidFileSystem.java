/*
 * Gives native code the app's cache and files directories and its asset store, all through the
 * context held by ServiceLocator. Each method that needs a context returns false or null when none
 * is set. fileExists checks a plain filesystem path, not an asset.
 */
package com.zf3.io;

import android.content.Context;
import android.content.res.AssetManager;

import com.zf.ServiceLocator;

import java.io.File;
import java.io.IOException;

public class AndroidFileSystem {
    public boolean assetExists(String name) {
        Context context = ServiceLocator.getInstance().getContext();
        if (context == null) {
            return false;
        }

        AssetManager manager = context.getAssets();
        try {
            // An asset is found by opening and closing a stream. Any IOException, including a
            // missing asset, gives false.
            manager.open(name).close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Typed as Object, so callers must cast it to AssetManager.
     */
    public Object assetManager() {
        Context context = ServiceLocator.getInstance().getContext();
        if (context == null) {
            return null;
        }
        return context.getAssets();
    }

    public String cachesDirectory() {
        Context context = ServiceLocator.getInstance().getContext();
        if (context == null) {
            return null;
        }

        File cacheDir = context.getCacheDir();
        return cacheDir.getAbsolutePath();
    }

    public boolean fileExists(String path) {
        return new File(path).exists();
    }

    public String filesDirectory() {
        Context context = ServiceLocator.getInstance().getContext();
        if (context == null) {
            return null;
        }

        File filesDir = context.getFilesDir();
        return filesDir.getAbsolutePath();
    }
}
