/*
 * Tests that AndroidPreferences keeps typed values across instances and hands them to the engine.
 * The nested Engine shadow replaces the static engine callbacks, one per value type, and records
 * each value under "handle:key" in a shared map; acceptVisitor is what calls them. Before each
 * test a new activity is given to the ServiceLocator singleton. Values are committed and then read
 * back through a new AndroidPreferences.
 */
package com.zf3.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;

import com.zf.ServiceLocator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AndroidPreferencesTest.Engine.class)
public class AndroidPreferencesTest {
    @Implements(AndroidPreferences.class)
    public static class Engine {
        static final Map<String, Object> seen = new HashMap<>();
        /**
         * The key joins handle and name, so handle 42 and key "i" become "42:i"; a repeated key
         * keeps only the last value.
         */
        static void see(long h, String k, Object v) { seen.put(h + ":" + k, v); }
        @Implementation protected static void onInt(long h, String k, int v) { see(h, k, v); }
        @Implementation protected static void onString(long h, String k, String v) { see(h, k, v); }
        @Implementation protected static void onBool(long h, String k, boolean v) { see(h, k, v); }
        @Implementation protected static void onFloat(long h, String k, float v) { see(h, k, v); }
        @Implementation protected static void onDouble(long h, String k, double v) { see(h, k, v); }
        @Implementation protected static void onLong(long h, String k, long v) { see(h, k, v); }
    }

    @Before
    public void locatorHoldsTheActivity() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The locator singleton keeps its context between tests, so the context is reset before
        // init takes this activity.
        ServiceLocator.getInstance().setGlobalContext(null);
        ServiceLocator.getInstance().init(activity);
    }

    @Test
    public void typedValuesSurviveAReloadAndReachTheEngine() {
        AndroidPreferences prefs = new AndroidPreferences();
        prefs.setInt("i", 1);
        prefs.setString("s", "x");
        prefs.setBool("b", true);
        prefs.setFloat("f", 1.5f);
        prefs.setDouble("d", 0.1);
        prefs.setLong("l", 5L);
        prefs.commit();
        // Cleared so the comparison holds only what the visit below records.
        Engine.seen.clear();
        // A fresh instance shows that the values were written out; handle 42 is passed through to
        // every callback.
        new AndroidPreferences().acceptVisitor(42);
        // Map.equals also compares boxed types, so 1.5f must come back as a Float through onFloat
        // and 0.1 as a Double through onDouble, exactly.
        assertEquals(Map.of("42:i", 1, "42:s", "x", "42:b", true, "42:f", 1.5f, "42:d", 0.1, "42:l", 5L), Engine.seen);
    }

    @Test
    public void aKeyRewrittenOrErasedLosesItsDoubleMark() {
        AndroidPreferences prefs = new AndroidPreferences();
        prefs.setDouble("a", 1.5);
        prefs.setDouble("b", 2.5);
        prefs.commit();
        // "a" was stored as a double; after this rewrite and a reload it must read back as the
        // long 5.
        prefs.setLong("a", 5L);
        prefs.erase("b");
        prefs.commit();
        prefs = new AndroidPreferences();
        assertEquals(5L, prefs.getLong("a", -1));
        assertFalse(prefs.hasKey("b"));
        // Reading a long key as an int gives the default.
        assertEquals(-1, prefs.getInt("a", -1)); // no conversion between types
        prefs.clear();
        prefs.commit();
        // clear followed by commit leaves a new instance with no keys.
        assertEquals(0, new AndroidPreferences().allKeys().length);
    }
}
