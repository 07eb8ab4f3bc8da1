/*
 * Starts the game's CTR2Activity under Robolectric to check two things: deep-link data and Branch
 * reward balances reach the engine through BranchHelper, and the ANR watchdog runs only while the
 * activity is resumed. The Engine shadow replaces BranchHelper's two native engine calls with
 * entries in a synchronized list, which the test polls while it drains the main looper and the GL
 * thread. Game.start builds the activity from an intent, and Game.drainGlThread runs its queued GL
 * work. tearDown turns the watchdog off and closes the game after each test.
 */
package com.zaldelix.ctr2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import com.zaldelix.ctr2.anrsupervisor.Watchdog;
import com.zf.Game;
import com.zf.ZView;

import io.branch.referral.Branch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** What the game's launcher activity and its view start: deep links and rewards, the ANR watchdog. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CTR2ActivityTest.Engine.class)
public class CTR2ActivityTest {
    @Implements(BranchHelper.class)
    public static class Engine {
        static final List<String> calls = Collections.synchronizedList(new ArrayList<>());
        @Implementation protected static void nativeBranchInitFinished(String data) { calls.add("link " + data); }
        @Implementation protected static void nativeSetBranchReward(String rewards) { calls.add("rewards " + rewards); }
    }

    /**
     * Kept so tearDown can close whichever activity the test started.
     */
    private CTR2Activity game;

    @After
    public void tearDown() {
        // Switched off first, because the flag is static and would otherwise let the next test's
        // supervisor start.
        Watchdog.on = false;
        Game.close(game);
    }

    @Test
    public void linkDataAndRewardsReachTheEngineAndRedeemAndTrackReachBranch() throws Exception {
        Branch branch = Branch.getInstance(RuntimeEnvironment.getApplication());
        branch.credits.put("Bombs", 3);
        // Teleports stays at zero so the resume check shows that a zero balance is not sent.
        branch.credits.put("Teleports", 0);
        // A fresh process: no link handled yet.
        java.lang.reflect.Field inited = BranchHelper.class.getDeclaredField("inited");
        // The flag is private and static, hence the reflection, with null as the receiver.
        inited.setAccessible(true);
        inited.set(null, false);
        Engine.calls.clear();
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1");
        ActivityController<CTR2Activity> controller = Game.start(new Intent(Intent.ACTION_VIEW, Uri.parse("ctr2://open?level=5")));
        game = controller.get();
        Game.drainGlThread(game);
        // The link's query level=5 reaches the engine as the JSON object {"level":"5"}.
        assertEquals(Arrays.asList("link {\"level\":\"5\"}"), Engine.calls);
        // The rewards service registered under ZView.RewardsJNIKey must be a BranchHelper.
        assertSame(BranchHelper.class, Game.service(game, ZView.RewardsJNIKey).getClass());

        // A resume after the link has been handled queries the balances a second later; only
        // positive ones go.
        Engine.calls.clear();
        controller.pause().resume();
        // Polls up to 100 times at 50 ms each, about 5 s, for the delayed balance query, running
        // main-looper and GL work on every round.
        for (int i = 0; Engine.calls.isEmpty() && i < 100; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            Game.drainGlThread(game);
        }
        assertEquals("rewards {\"Bombs\":3}", Engine.calls.get(0));

        // Redeeming 2 of the 3 Bombs leaves 1, and trackEvent records its action name on Branch.
        BranchHelper.redeemReward("Bombs", 2);
        BranchHelper.trackEvent("level_won");
        assertEquals(1, branch.getCreditsForBucket("Bombs"));
        assertEquals(Arrays.asList("level_won"), branch.actions);
    }

    @Test
    public void watchdogRunsWhileTheGameIsResumed() {
        Watchdog.on = true;
        ActivityController<CTR2Activity> controller = Game.start(new Intent());
        game = controller.get();
        // Idles the main looper until the supervisor's runnable reports that it is running.
        Watchdog.await(game.anrSupervisor, true);
        controller.pause();
        // A pause must stop the loop.
        Watchdog.await(game.anrSupervisor, false);
        // A loop that has ended starts again on the next resume.
        controller.resume();
        Watchdog.await(game.anrSupervisor, true);
    }
}
