/*
 * Checks that Preferences holds queued writes in its cache and editor, writes them to the CTR2
 * shared preferences only on commit2, and keeps them across a reload by a new instance. The
 * locator is set up by hand in the order ZView uses: clear the context, init with a plain
 * activity, then run the startup tasks that register Preferences.
 */
package com.zf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import startup.StartupTasks;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
    @Test
    public void queuedWritesReachStorageOnCommitAndReload() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ServiceLocator.getInstance().setGlobalContext(null);
        ServiceLocator.getInstance().init(activity);
        StartupTasks.run(); // as ZView's start registers it
        Preferences prefs = ServiceLocator.getInstance().get(Preferences.class);
        // The same file Preferences writes, read straight through the platform to see what has
        // really been stored.
        SharedPreferences stored = activity.getSharedPreferences("CTR2", 0);

        prefs.putInt2("level", 7, false);
        prefs.putBoolean2("ad_shown", true, false);
        prefs.putString2("ad_id", "x", false);
        assertEquals(7, prefs.getInt("level")); // served from the cache at once
        prefs.waitForPendingWrites();
        assertFalse(stored.contains("level")); // commit false: still in the editor
        prefs.commit2();
        // commit2 writes the edits held so far, so level 7 now shows up in storage.
        assertEquals(7, stored.getInt("level", 0));

        // With true the removal is committed. The reload below finds level kept and both ad_ keys
        // gone.
        prefs.removeByPrefix("ad_", true);
        prefs.waitForPendingWrites();
        // A new instance over the same file reads from storage, not from the first instance's
        // cache.
        Preferences reloaded = new Preferences(activity, "CTR2");
        assertEquals(7, reloaded.getIntOrDefault("level", -1));
        assertFalse(reloaded.contains("ad_shown") || reloaded.contains("ad_id"));

        // Defaults.
        assertEquals("7", reloaded.getString("level")); // any type as text
        assertEquals("d", reloaded.getStringOrDefault("none", "d"));
        // A missing key gives back the default passed in, true here.
        assertTrue(reloaded.getBoolean("none", true));
    }
}
