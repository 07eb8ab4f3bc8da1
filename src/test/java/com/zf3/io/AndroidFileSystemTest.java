/*
 * Checks that AndroidFileSystem answers from the context held by the ServiceLocator singleton. The
 * files and caches directories, the file and asset existence checks and the AssetManager must all
 * match those of a freshly set-up activity.
 */
package com.zf3.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.zf.ServiceLocator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AndroidFileSystemTest {
    @Test
    public void answersFromTheLocatorsContext() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The locator is a singleton that keeps its context between tests, so the context is reset
        // before init hands it this activity.
        ServiceLocator.getInstance().setGlobalContext(null);
        ServiceLocator.getInstance().init(activity);
        AndroidFileSystem fs = new AndroidFileSystem();
        assertEquals(activity.getFilesDir().getAbsolutePath(), fs.filesDirectory());
        assertEquals(activity.getCacheDir().getAbsolutePath(), fs.cachesDirectory());
        assertTrue(fs.fileExists(fs.cachesDirectory()));
        assertFalse(fs.fileExists(fs.cachesDirectory() + "/none"));
        // install.apk is expected among the test assets; "none" is not.
        assertTrue(fs.assetExists("install.apk"));
        assertFalse(fs.assetExists("none"));
        // assertSame requires the very AssetManager object of the application context, not merely
        // an equal one.
        assertSame(activity.getApplicationContext().getAssets(), fs.assetManager());
    }
}
