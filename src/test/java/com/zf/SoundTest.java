/*
 * Tests ZSoundPlayer over a recording SoundPool shadow and Robolectric's MediaPlayer, plus its
 * phone-call hook, using GameStartTest's Engine shadow to see renderer pauses. Pool numbers loaded
 * sounds and started streams from 1 and logs play, stop, volume and auto pause and resume. Phone
 * delays listener registration to the main looper. setUp loads id 1, which plays through the pool,
 * and id 2, which plays through a MediaPlayer. played spins for up to five seconds until the log
 * reaches the expected length, then compares it.
 */
package com.zf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.io.FileDescriptor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {GameStartTest.Engine.class, SoundTest.Pool.class, SoundTest.Phone.class})
public class SoundTest {
    /** The device's SoundPool: numbers sounds and streams, and keeps what it is asked. */
    @Implements(SoundPool.class)
    public static class Pool extends ShadowSoundPool {
        /**
         * Synchronized because playback may log from another thread while played polls the list.
         */
        static final List<String> calls = Collections.synchronizedList(new ArrayList<>());
        static int sounds, streams;
        /**
         * Each load gets the next sound id from 1 and each play the next stream id from 1, so the
         * second stream started is 2.
         */
        @Implementation protected int _load(FileDescriptor fd, long offset, long length, int priority) { return ++sounds; }
        @Implementation protected int _play(int id, float l, float r, int priority, int loop, float rate, int player) {
            calls.add("play " + id + " at " + l + " loop " + loop);
            return ++streams;
        }
        @Implementation protected void stop(int stream) { calls.add("stop " + stream); }
        @Implementation protected void _setVolume(int stream, float l, float r) { calls.add("volume " + stream + " " + l); }
        @Implementation protected void autoPause() { calls.add("pause"); }
        @Implementation protected void autoResume() { calls.add("resume"); }
    }

    /** As on a device, a new listener hears the call state later, on the main thread. */
    @Implements(TelephonyManager.class)
    public static class Phone extends ShadowTelephonyManager {
        @Implementation @Override protected void listen(PhoneStateListener listener, int events) {
            // super.listen runs only when the main looper is idled, so a new listener is not
            // registered during the call that asks for it.
            new Handler(Looper.getMainLooper()).post(() -> super.listen(listener, events));
        }
    }

    private ZActivity game;
    private ZSoundPlayer sound;
    private final List<MediaPlayer> music = new ArrayList<>();

    @Before
    public void setUp() {
        Pool.calls.clear();
        Pool.sounds = Pool.streams = 0;
        // Every media source reports a 100 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        // Keeps every MediaPlayer the game creates in creation order, so music.get(0) is the first
        // music player.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> music.add(player));
        // Granted before launch, since the phone-state listener the last test relies on needs this
        // permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        game = Game.launch();
        // Runs the listen call Phone posted during launch.
        shadowOf(Looper.getMainLooper()).idle();
        sound = (ZSoundPlayer) Game.service(game, ZView.SoundPlayerJNIKey);
        sound.load(1, 0, "sounds/click.wav");
        sound.load(2, 1, "sounds/theme.ogg");
    }

    @After
    public void tearDown() {
        Game.close(game);
    }

    private static void played(String... calls) {
        // Yields instead of sleeping, and stops early once the log is long enough or five seconds
        // have passed.
        for (long end = System.currentTimeMillis() + 5000; Pool.calls.size() < calls.length && System.currentTimeMillis() < end; )
            Thread.yield();
        assertEquals(Arrays.asList(calls), Pool.calls);
    }

    @Test
    public void effectsAndMusicPlayLoopStopAndTakeVolumes() {
        sound.play(1, 0, 0.5f);
        played("play 1 at 0.5 loop 0");
        // A second argument of 0 plays once; -1 is logged as loop -1.
        sound.play(1, -1, 0.5f);
        played("play 1 at 0.5 loop 0", "play 1 at 0.5 loop -1");
        sound.setVolume(1, 0.25f);
        // The volume reaches both streams of sound 1, numbered 1 and 2. Only stream 1 is stopped.
        sound.stop(1, 1);
        played("play 1 at 0.5 loop 0", "play 1 at 0.5 loop -1", "volume 1 0.25", "volume 2 0.25", "stop 1");

        // Sound 2 goes to a MediaPlayer, which loops even though 0 is passed.
        sound.play(2, 0, 1f);
        MediaPlayer player = music.get(0);
        assertTrue(player.isPlaying() && player.isLooping());
        sound.setVolume(2, 0.3f);
        assertEquals(0.3f, shadowOf(player).getLeftVolume(), 0f);
        sound.suspend();
        assertFalse(player.isPlaying());
        sound.resume();
        assertTrue(player.isPlaying());
        sound.stop(2, 1);
        // Stopping music leaves its player in the END state.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void effectsAskedForWhileSuspendedStartOnResumeOnlyIfLooped() {
        sound.suspend();
        sound.play(1, 0, 1f);
        sound.play(1, 3, 1f);
        sound.resume();
        // Suspend and resume map to the pool's autoPause and autoResume. Of the two plays asked
        // for while suspended, the one-shot is dropped and the one with loop count 3 starts on
        // resume as -1.
        played("pause", "resume", "play 1 at 1.0 loop -1");
    }

    @Test
    public void aPhoneCallSuspendsSoundAndRendererUntilItEnds() {
        sound.play(2, 0, 1f);
        ShadowTelephonyManager phone = shadowOf(game.getSystemService(TelephonyManager.class));
        Game.drainGlThread(game);
        GameStartTest.Engine.calls.clear();
        // Ringing pauses the music and the engine. A suspend and resume during the call do not
        // restart the music.
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertFalse(music.get(0).isPlaying());
        sound.suspend();
        sound.resume();
        assertFalse(music.get(0).isPlaying());
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        // An idle call state brings the music back.
        assertTrue(music.get(0).isPlaying());
        Game.drainGlThread(game);
        assertEquals(Arrays.asList("pause@gl", "resume@gl"), GameStartTest.Engine.calls);
        // The call gives exactly one engine pause and resume on the GL thread. The pool shows one
        // pause and resume, so the suspend and resume during the call never reach it.
        played("pause", "resume");
    }
}
