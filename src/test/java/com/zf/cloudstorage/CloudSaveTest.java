/*
 * Runs the game's ZCloudStorage against PlayGamesStandIn's snapshot store and checks backup,
 * refresh, conflict merging and reset for save slots 0 and 1. The storage takes maps, writes them
 * as serialized maps with an added marker entry, and returns them from restore as iterators
 * without the marker. Whatever reaches the engine is captured in Engine.calls.
 * PlayGamesTest.signIn handles sign-in, and PlayGamesTest.settle waits for background work.
 */
package com.zf.cloudstorage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.google.android.gms.games.PlayGamesStandIn;
import com.zaldelix.ctr2.CTR2Activity;
import com.zf.Game;
import com.zf.ZView;
import com.zf.socialgamingnetwork.PlayGamesTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
// GameStartTest's ZRenderer shadow too: Robolectric keeps CTR2Renderer's shadow lookup from one test
// class to the next, so every class that launches the game shadows ZRenderer the same way.
@Config(shadows = {CloudSaveTest.Engine.class, PlayGamesTest.Engine.class, com.zf.GameStartTest.Engine.class})
public class CloudSaveTest {
    /** What reaches the engine through ZNativeCloudStorageDelegate's natives. */
    @Implements(ZNativeCloudStorageDelegate.class)
    public static class Engine {
        /**
         * A synchronized list, because the natives may be called on threads other than the test
         * thread; setUp clears it before each test.
         */
        static final List<Object> calls = Collections.synchronizedList(new ArrayList<>());
        @Implementation protected static void nativeOnRefreshed(int slot, boolean success) { calls.add(slot + " " + success); }
        /**
         * Acts as the engine's merge. It records "mine vs yours" by level, keeps the other
         * device's entries and adds stars = 2. The storage then writes the result back to the
         * snapshot.
         */
        @Implementation protected static Map<String, Object> nativeResolveConflict(Iterator<Map.Entry<String, Object>> mine,
                Iterator<Map.Entry<String, Object>> yours) {
            Map<String, Object> merged = entries(yours);
            calls.add(entries(mine).get("level") + " vs " + merged.get("level"));
            merged.put("stars", 2);
            return merged;
        }
    }

    // A null iterator gives an empty map, so an absent result can still be compared as a map.
    static Map<String, Object> entries(Iterator<Map.Entry<String, Object>> it) {
        Map<String, Object> map = new HashMap<>();
        for (; it != null && it.hasNext(); ) { Map.Entry<String, Object> e = it.next(); map.put(e.getKey(), e.getValue()); }
        return map;
    }

    // Returns a mutable copy, because Map.of is immutable and callers add or remove entries.
    static Map<String, Object> map(String key, Object value) {
        return new HashMap<>(Map.of(key, value));
    }

    /** With the marker entry that backup adds and restore wants. */
    static Map<String, Object> marked(String key, Object value) {
        Map<String, Object> map = map(key, value);
        // The marker key and value must match what the storage writes. Restore refuses a snapshot
        // that lacks them, as the slot 1 case shows.
        map.put("CUTTHEROPE2", "ZhYgv3XDPkFgIyco7QNG4Yy52X847OYF7zrT1AaMDvVV7VFzw735vwJOBwHAXpga");
        return map;
    }

    // Standard Java serialization, the format GoogleSavedGamesCloudStorage.deserialize reads. It
    // is used to plant another device's snapshot.
    static byte[] bytes(Map<String, Object> map) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new ObjectOutputStream(out).writeObject(map);
        return out.toByteArray();
    }

    private ActivityController<CTR2Activity> controller;
    private CTR2Activity game;
    private ZCloudStorage save;

    @Before
    public void setUp() {
        // Snapshot state is static and outlives each test, so it is reset before the game starts.
        PlayGamesStandIn.reset();
        Engine.calls.clear();
        controller = Game.start(new Intent());
        game = controller.get();
        save = (ZCloudStorage) Game.service(game, ZView.SaveManagerJNIKey);
    }

    @After
    public void tearDown() {
        Game.close(game);
    }

    private void refresh(int slot) {
        save.refresh(slot);
        // Waits until the result for this slot reaches the engine, found by the slot-number prefix
        // of the recorded call.
        PlayGamesTest.settle(game, () -> Engine.calls.stream().anyMatch(c -> c.toString().startsWith(slot + " ")));
    }

    @Test
    public void backupFlushRestoreAndReset() {
        PlayGamesTest.signIn(game, "p1");
        assertTrue(save.isAvailable());
        // This sleep takes the executor's first turn, so both backups are still queued when the
        // activity stops.
        save.executor.execute(() -> { // a slow connection: the backups wait behind this
            try { Thread.sleep(300); } catch (InterruptedException e) { throw new AssertionError(e); }
        });
        save.backup(map("level", 3), 0);
        save.backup(map("coins", 7), 1);
        // Stopping the activity and then calling finishJobs must flush the queued backups before
        // the snapshot is read directly.
        controller.pause().stop();
        game.view.finishJobs();
        // The written snapshot holds the saved map plus the marker.
        assertEquals(marked("level", 3), GoogleSavedGamesCloudStorage.deserialize(PlayGamesStandIn.snapshot("0")));
        assertEquals(map("level", 3), entries(save.restore(0)));
        assertEquals(map("coins", 7), entries(save.restore(1)));

        // After reset, each slot holds only the marker, so restore gives an empty map rather than
        // null.
        save.resetCloudData();
        game.view.finishJobs();
        Map<String, Object> onlyMarker = marked("coins", 7);
        onlyMarker.remove("coins");
        assertEquals(onlyMarker, GoogleSavedGamesCloudStorage.deserialize(PlayGamesStandIn.snapshot("1")));
        assertTrue(entries(save.restore(0)).isEmpty());
    }

    @Test
    public void refreshReadsBothSlotsAndRestoreWantsTheMarker() throws Exception {
        // Slot 0 is planted with the marker and slot 1 without it.
        PlayGamesStandIn.writeFromOtherDevice("0", bytes(marked("level", 5)));
        PlayGamesStandIn.writeFromOtherDevice("1", bytes(map("coins", 99)));
        PlayGamesTest.signIn(game, "p1");
        // Refreshing slot 1 also loads slot 0, yet the engine is told only about slot 1.
        refresh(1);
        assertEquals(Collections.singletonList("1 true"), Engine.calls);
        assertEquals(map("level", 5), entries(save.restore(0)));
        // Slot 1 lacked the marker, so its data is refused and restore returns null.
        assertNull(save.restore(1));
    }

    @Test
    public void aConflictOnProgressIsMergedByTheEngineAndWrittenBack() throws Exception {
        PlayGamesTest.signIn(game, "p1");
        save.backup(map("level", 3), 0);
        game.view.finishJobs();
        // The other device now holds level 5 while this device saved level 3, so the next refresh
        // sees a conflict.
        PlayGamesStandIn.writeFromOtherDevice("0", bytes(marked("level", 5)));
        refresh(0);
        // The merge is reported before the refresh reports success.
        assertEquals(java.util.Arrays.asList("3 vs 5", "0 true"), Engine.calls);
        Map<String, Object> merged = marked("level", 5);
        merged.put("stars", 2);
        // The merged map is written back with the marker, and restore then returns it without the
        // marker.
        assertEquals(merged, GoogleSavedGamesCloudStorage.deserialize(PlayGamesStandIn.snapshot("0")));
        merged.remove("CUTTHEROPE2");
        assertEquals(merged, entries(save.restore(0)));
    }

    @Test
    public void signedOutBackupsAndRefreshesFail() {
        // Without sign-in the storage is unavailable: a backup writes nothing, and a refresh
        // reports failure for its slot.
        assertFalse(save.isAvailable());
        save.backup(map("level", 3), 0);
        game.view.finishJobs();
        assertNull(PlayGamesStandIn.snapshot("0"));
        refresh(0);
        assertEquals(Collections.singletonList("0 false"), Engine.calls);
    }
}
