/*
 * Robolectric tests that launch the game and drive its Play Games network object,
 * ZGooglePlayServices, through sign-in, achievements, leaderboards and the Play Games screens. The
 * Engine shadow replaces the object's natives so that each one appends a short text to a shared
 * list. settle pumps the main looper and the GL thread until a condition on that list or on the
 * network holds. signIn picks the player through PlayGamesStandIn, presses the sign-in button and
 * waits for the engine to hear the matching "in" or "out". Every test starts from a reset
 * PlayGamesStandIn, an empty list and a freshly launched game, and closes the game afterwards.
 */
package com.zf.socialgamingnetwork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.games.PlayGamesStandIn;
import com.google.android.gms.games.achievement.Achievement;
import com.zaldelix.ctr2.CTR2Activity;
import com.zf.Game;
import com.zf.ZView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
// GameStartTest's ZRenderer shadow too: Robolectric keeps CTR2Renderer's shadow lookup from one test
// class to the next, so every class that launches the game shadows ZRenderer the same way.
@Config(shadows = {PlayGamesTest.Engine.class, com.zf.GameStartTest.Engine.class})
public class PlayGamesTest {
    /** What reaches the engine through ZGooglePlayServices' natives. */
    @Implements(ZGooglePlayServices.class)
    public static class Engine {
        /**
         * Static, so one list serves every shadow instance, and synchronized, because natives
         * arrive from the GL thread and from background loads while the test thread reads it.
         * setUp clears it before each test.
         */
        static final List<String> calls = Collections.synchronizedList(new ArrayList<>());
        @Implementation public void nativeScorerSignedIn() { calls.add("in"); }
        @Implementation public void nativeScorerSignedOut() { calls.add("out"); }
        @Implementation public void nativeUpdateAchievement(ZAchievement a) {
            // Progress prints as a floating value: reporting 5 steps gives "acRopes200 false 5.0".
            calls.add(a.getName() + " " + a.isUnlocked() + " " + a.getProgress());
        }
    }

    /** Runs main-thread callbacks, background loads and GL-thread natives until done holds. */
    public static void settle(CTR2Activity game, BooleanSupplier done) {
        // Gives up after at most 500 rounds of roughly 10 ms. Each round runs queued main-thread
        // work first, then whatever that work queued for the GL thread, then sleeps so background
        // loads can finish.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Game.drainGlThread(game);
            // Turns an interrupt into a test failure, so it cannot silently cut the wait short.
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        // Checks the condition once more after the loop, so running out of rounds fails with
        // "timed out".
        assertTrue("timed out", done.getAsBoolean());
    }

    public static ZGooglePlayServices signIn(CTR2Activity game, String player) {
        ZGooglePlayServices network = network(game);
        // A null player means the sign-in is refused, and the engine then hears "out" rather than
        // "in".
        String heard = player == null ? "out" : "in";
        // Counts the earlier occurrences first, so the wait needs a new one. In the first test,
        // the second signIn starts with one "out" already in the list and still waits for its own
        // "in".
        int before = Collections.frequency(Engine.calls, heard);
        PlayGamesStandIn.signInAs(player);
        network.signInButtonPressed();
        settle(game, () -> Collections.frequency(Engine.calls, heard) > before);
        return network;
    }

    static ZGooglePlayServices network(CTR2Activity game) {
        // Looks up the network object the game registered under its JNI key.
        return (ZGooglePlayServices) Game.service(game, ZView.GameNetworkJNIKey);
    }

    private CTR2Activity game;

    @Before
    public void setUp() {
        PlayGamesStandIn.reset();
        Engine.calls.clear();
        game = Game.launch();
    }

    @After
    public void tearDown() {
        Game.close(game);
    }

    @Test
    public void signInRefusedThenSignInAndOutReachTheEngine() {
        // A refused sign-in still reaches the engine, as "out", and leaves no player logged in.
        ZGooglePlayServices network = signIn(game, null);
        assertFalse(network.isPlayerLoggedIn());
        signIn(game, "p1");
        assertTrue(network.isPlayerLoggedIn());
        // Pressing the button while signed in signs the player out, which makes the third call.
        network.signInButtonPressed();
        settle(game, () -> Engine.calls.size() == 3);
        assertEquals(Arrays.asList("out", "in", "out"), Engine.calls);
        assertFalse(network.isPlayerLoggedIn());
    }

    @Test
    public void achievementsUnlockIncrementAndReportPercentThenReachTheEngineAfterSignIn() {
        // The second argument acts as a step count in the checks below: 0 makes an unlock-only
        // achievement, and 50 percent of acMissions100's 10 steps becomes 5 steps.
        PlayGamesStandIn.defineAchievement("acAir10", 0);
        PlayGamesStandIn.defineAchievement("acRopes200", 200);
        PlayGamesStandIn.defineAchievement("acMissions100", 10);
        ZGooglePlayServices network = signIn(game, "p1");
        // The achievements load after sign-in; all three start locked.
        settle(game, () -> network.getLockedAchievementsCount() == 3);
        // An id carrying the package prefix is accepted; the engine hears it under its bare name.
        assertTrue(network.reportAchievementUnlock("com.zaldelix.ctr2.acAir10"));
        assertTrue(network.reportAchievementValue("acRopes200", 5));
        assertTrue(network.reportAchievementPercent("acMissions100", 50));
        // acAir10 is unlocked with 0 progress, acRopes200 holds 5 of its 200 steps, and
        // acMissions100 holds 50% of 10, which is 5.
        List<String> states = Arrays.asList("acAir10 true 0.0", "acRopes200 false 5.0", "acMissions100 false 5.0");
        settle(game, () -> Engine.calls.containsAll(states));
        assertEquals(Achievement.STATE_UNLOCKED, PlayGamesStandIn.achievement("acAir10").getState());
        // One unlock lowers the locked count from 3 to 2.
        assertEquals(2, network.getLockedAchievementsCount());

        network.signInButtonPressed();
        settle(game, () -> Engine.calls.contains("out"));
        // While signed out, the locked count is -1.
        assertEquals(-1, network.getLockedAchievementsCount());
        Engine.calls.clear();
        // Signing in again makes the engine hear the same three states once more, taken from what
        // PlayGamesStandIn kept.
        signIn(game, "p1");
        settle(game, () -> Engine.calls.containsAll(states));
    }

    @Test
    public void percentRulesAndRefusedReports() {
        PlayGamesStandIn.defineAchievement("acAir10", 0);
        PlayGamesStandIn.defineAchievement("acMissions100", 10);
        ZGooglePlayServices network = network(game);
        // Reports are refused before any sign-in.
        assertFalse(network.reportAchievementUnlock("acAir10"));
        signIn(game, "p1");
        settle(game, () -> network.getLockedAchievementsCount() == 2);
        // Ids that PlayGamesStandIn never defined are refused.
        assertFalse(network.reportAchievementUnlock("noSuchAchievement"));
        // 99.9 percent of an unlock-only achievement is accepted but does not unlock it, so the
        // engine hears "acAir10 false 0.0".
        assertTrue(network.reportAchievementPercent("acAir10", 99.9));
        // 30 percent of 10 steps gives 3 steps.
        assertTrue(network.reportAchievementPercent("acMissions100", 30));
        settle(game, () -> Engine.calls.contains("acMissions100 false 3.0"));
        // 20 percent would mean 2 steps, which is below the 3 already reached, so progress stays
        // at 3 and the engine hears 3.0 a second time.
        assertTrue(network.reportAchievementPercent("acMissions100", 20));
        settle(game, () -> Collections.frequency(Engine.calls, "acMissions100 false 3.0") == 2);
        // The sign-in and three updates, one for each of the three accepted reports.
        assertEquals(Arrays.asList("in", "acAir10 false 0.0", "acMissions100 false 3.0", "acMissions100 false 3.0"),
                Engine.calls);
        assertEquals(Achievement.STATE_REVEALED, PlayGamesStandIn.achievement("acAir10").getState());
        assertEquals(3, PlayGamesStandIn.achievement("acMissions100").getCurrentSteps());
    }

    @Test
    public void scoresAndScreensAndSignOutFromAScreen() {
        ZGooglePlayServices network = signIn(game, "p1");
        // The package prefix is stripped from the leaderboard id; a board that was never defined
        // records no score.
        network.reportScoreForCategory(1500, "com.zaldelix.ctr2.forest_lb");
        network.reportScoreForCategory(5, "noSuchBoard");
        assertEquals(Long.valueOf(1500), PlayGamesStandIn.score("forest_lb"));
        assertNull(PlayGamesStandIn.score("noSuchBoard"));

        ShadowActivity activity = shadowOf(game);
        network.showAchievementsView();
        ShadowActivity.IntentForResult shown = activity.getNextStartedActivityForResult();
        assertEquals("com.google.android.gms.games.VIEW_ACHIEVEMENTS", shown.intent.getAction());
        network.showLeaderboardsView();
        shown = activity.getNextStartedActivityForResult();
        assertEquals("com.google.android.gms.games.VIEW_LEADERBOARDS", shown.intent.getAction());
        // Answering the leaderboard screen with result code 10001 signs the player out, and the
        // engine hears "out".
        activity.receiveResult(shown.intent, 10001, new Intent());
        settle(game, () -> Engine.calls.contains("out"));
        assertFalse(network.isPlayerLoggedIn());
        network.showAchievementsView();
        // When no one is signed in, asking for the achievements screen starts no activity.
        assertNull(activity.getNextStartedActivityForResult());
    }
}
