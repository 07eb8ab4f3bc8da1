/*
 * Checks that ZPreferences writes queued with false as the last argument survive savePreferences
 * and flush, and that a new instance on the same name reads them back. It also checks that
 * savePreferencesSync persists a later put.
 */
package com.zaldelix.zframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ZPreferencesTest {
    @Test
    public void queuedWritesAreSavedAndReloaded() {
        Context context = RuntimeEnvironment.getApplication();
        ZPreferences prefs = new ZPreferences(context, "old");
        prefs.setIntForKey("level", 3, false);
        prefs.setInt64ForKey("tmp_time", 9L, false);
        prefs.setStringForKey("tmp_name", "x", false);
        prefs.setBooleanForKey("sound", true, false);
        // Drops tmp_time and tmp_name before saving, so neither one is stored.
        prefs.deleteKeysStartingWith("tmp_", false);
        prefs.savePreferences();
        // Both calls run before a second instance reads the same store.
        prefs.flush();

        ZPreferences reloaded = new ZPreferences(context, "old");
        assertEquals(3, reloaded.getIntForKey("level"));
        assertTrue(reloaded.getBooleanForKey("sound"));
        assertNull(reloaded.getStringForKey("tmp_name"));
        assertEquals(0, reloaded.getInt64ForKey("level")); // only a stored long
        // The int stored under level reads back as the string "3".
        assertEquals("3", reloaded.getStringForKey("level"));

        prefs.setIntForKey("level", 4, false);
        prefs.savePreferencesSync(); // after the queued put
        // A fresh instance reads 4, so the sync save wrote the queued put.
        assertEquals(4, new ZPreferences(context, "old").getIntForKey("level"));
    }
}
