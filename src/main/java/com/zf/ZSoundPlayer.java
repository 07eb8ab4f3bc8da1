/*
 * Plays short effects through a SoundPool and music through a MusicPlayer, both keyed by
 * caller-chosen ids registered with load. Effects go through StreamManager, which queues each play
 * request and lets a worker task start it and record its stream in one of a fixed set of slots,
 * evicting an older stream when all slots are busy. Manual suspend/resume and call start/finish
 * each keep their own flag. Audio is actually paused or resumed only when the other flag does not
 * already hold it paused.
 */
package com.zf;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.SoundPool;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ThreadPoolExecutor;

import com.zf3.core.ZLog;
import util.ThreadPools;

public class ZSoundPlayer {
    /**
     * Used as the SoundPool stream limit, the number of slots and the queue capacity.
     */
    private final static int STREAMS = 18;
    private final static String TAG = "ZSoundPlayer";

    private AssetManager assets;
    private MusicPlayer musicPlayer = null;
    private Map<Integer, SoundEntry> sounds = new TreeMap<Integer, SoundEntry>();
    private StreamManager streamManager = new StreamManager();

    /**
     * Audio stays paused while either flag is set. The flags are written only inside the
     * synchronized suspend/resume/call methods.
     */
    volatile boolean manualSuspended = false;
    volatile boolean suspendedByCall = false;

    /**
     * Callers append to the queue and schedule playNextQueued. The worker task polls under lock,
     * calls SoundPool.play outside the lock, then records the stream id in a slot under lock
     * again.
     */
    private static class StreamManager {
        private final SoundPool soundPool;
        private ThreadPoolExecutor executor;
        private final Object lock = new Object();
        /**
         * A slot is free when its streamId is Integer.MIN_VALUE.
         */
        private final StreamSlot slots[] = new StreamSlot[STREAMS];
        private final ArrayDeque queue = new ArrayDeque(STREAMS);
        /**
         * While paused, tasks leave the queue untouched. generation is bumped by stopAll so that
         * tasks which polled before the stop can detect it.
         */
        private volatile boolean paused;
        private volatile int generation;

        private class QueuedSound {
            public int soundId;
            public boolean looping;
            public float volume;

            public QueuedSound(int soundId, boolean looping, float volume) {
                this.soundId = soundId;
                this.looping = looping;
                this.volume = volume;
            }
        }

        public class StreamSlot {
            public int streamId;
            public int soundId;
            public boolean looping;

            public StreamSlot() {
                reset();
            }

            public void reset() {
                this.streamId = Integer.MIN_VALUE;
                this.soundId = Integer.MIN_VALUE;
                this.looping = false;
            }
        }

        /**
         * Caller holds lock. Returns the first free slot. Otherwise it returns the non-looping
         * slot with the lowest streamId, or failing that the lowest streamId overall. For example,
         * slots 5 (looping), 7 and 9 (not looping) give 7, while an all-looping set gives 5.
         */
        private StreamSlot findFreeSlot() {
            StreamSlot slotToStop = slots[0];
            StreamSlot stoppedSlot = null;

            // Find a free slot to play a sound in or one to stop
            for (StreamSlot slot : slots) {
                if (slot.streamId == Integer.MIN_VALUE) {
                    // Free slot to play in
                    return slot;
                }

                // Remember the oldest slot holding a non-looped sound
                if (!slot.looping && (stoppedSlot == null || stoppedSlot.streamId > slot.streamId))
                    stoppedSlot = slot;

                // Find in playing slot older one
                if (slotToStop.streamId > slot.streamId)
                    slotToStop = slot;
            }

            // Prefer a non-looped sound over the oldest one, it may have
            // finished already
            if (stoppedSlot != null)
                slotToStop = stoppedSlot;

            return slotToStop;
        }

        /**
         * Caller holds lock. Returns only occupied slots, and an empty list when none match.
         */
        private List<StreamSlot> findSlotsBySound(int soundId) {
            List<StreamSlot> foundSlots = new ArrayList<StreamSlot>();
            for (StreamSlot slot : slots) {
                if (slot.streamId != Integer.MIN_VALUE && slot.soundId == soundId)
                    foundSlots.add(slot);
            }
            return foundSlots;
        }

        /**
         * Each task polls at most one entry, so calls and entries pair up. Extra tasks, left over
         * after an entry is dropped, find the queue empty and return.
         */
        private void playNextQueued() {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    QueuedSound soundToPlay;
                    int soundToPlayGeneration;
                    synchronized (lock) {
                        if (paused) return;
                        soundToPlay = (QueuedSound)queue.poll();
                        soundToPlayGeneration = generation;
                    }

                    if (soundToPlay == null)
                        return;

                    // play this sound!
                    int streamId = soundPool.play(
                            soundToPlay.soundId,
                            soundToPlay.volume,  soundToPlay.volume,
                            0,
                            soundToPlay.looping ?  -1 : 0,
                            1.0f);
                    // SoundPool.play returns 0 on failure. The entry is already polled, so that
                    // sound is simply dropped.
                    if (streamId == 0)
                        return;

                    synchronized (lock) {
                        // stopAll ran between the poll and now, so this stream belongs to a
                        // cleared queue and is stopped instead of being recorded.
                        if (soundToPlayGeneration != generation) {
                            soundPool.stop(streamId);
                            return;
                        }

                        StreamSlot slot = findFreeSlot();
                        // An occupied slot is being evicted, so its stream is stopped before the
                        // slot is reused.
                        if (slot.streamId != Integer.MIN_VALUE) {
                            soundPool.stop(slot.streamId);
                        }
                        slot.streamId = streamId;
                        slot.soundId = soundToPlay.soundId;
                        slot.looping = soundToPlay.looping;
                    }
                }
            });
        }

        /**
         * Runs under lock from resumeAll. Non-looping entries queued during the pause are
         * discarded and one task is scheduled per looping entry. For example, a queue of A (once),
         * B (loop), C (loop) becomes B, C with two tasks.
         */
        private void resumeQueued() {
            // Leave only looped sounds in the queue
            int loopedCount = 0;
            int dequeCount = queue.size();
            while (dequeCount > 0) {
                --dequeCount;
                QueuedSound curSound = (QueuedSound)queue.poll();
                if (curSound.looping) {
                    queue.offer(curSound);
                    ++loopedCount;
                }
            }

            // Now play them after pause
            for (int i = 0; i < loopedCount; ++i) {
                playNextQueued();
            }
        }

        public StreamManager() {
            soundPool = new SoundPool(STREAMS, AudioManager.STREAM_MUSIC, 0);
            executor = ThreadPools.newExecutor(STREAMS, 1);
            paused = false;
            generation = 0;

            for (int i = 0; i < STREAMS; ++i) {
                slots[i] = new StreamSlot();
            }
        }

        public int loadSound(AssetFileDescriptor sound) {
            return soundPool.load(sound, 0);
        }

        /**
         * Any loops value above 0, or -1, marks the sound as looping, and playNextQueued then
         * passes -1, so it repeats until stopped. For example, loops 3 loops forever and loops 0
         * plays once.
         */
        public void enqueueSound(int soundId, float volume, int loops) {
            // Keep at most STREAMS queued sounds, dropping the oldest
            synchronized (lock) {
                if (queue.size() == STREAMS) {
                    queue.poll();
                }
                queue.add(new QueuedSound(soundId, loops > 0 || loops == -1, volume));
            }
            // Scheduled outside the lock, since the task takes the same lock itself.
            playNextQueued();
        }

        public void setSoundVolume(int soundId, float volume) {
            synchronized (lock) {
                // Set volume to already played sounds
                for (StreamSlot slot : findSlotsBySound(soundId)) {
                    // Queued entries pick the new volume up when their task plays them.
                    soundPool.setVolume(slot.streamId, volume, volume);
                }

                // Change volume for sounds already queued for playing
                Iterator<QueuedSound> iter = queue.iterator();
                while (iter.hasNext()) {
                    QueuedSound sound = iter.next();
                    if (sound.soundId == soundId) {
                        sound.volume = volume;
                    }
                }
            }
        }

        /**
         * Pending tasks then find the queue empty, and any already polled are caught by the
         * generation check.
         */
        public void stopAll() {
            synchronized (lock) {
                // Stop playing sounds
                for (StreamSlot slot : slots) {
                    if (slot.streamId != Integer.MIN_VALUE) {
                        soundPool.stop(slot.streamId);
                        slot.reset();
                    }
                }

                // Clear queue, remembering its generation
                queue.clear();
                ++generation;
            }
        }

        /**
         * Stops up to stopInstances instances: playing slots first in ascending streamId, then
         * queued entries from the head. For example, 2 playing, 3 queued and a count of 3 stop
         * both streams and remove one queued entry. A negative count never reaches 0, so every
         * instance is removed.
         */
        public void stopSound(int soundId, int stopInstances) {
            synchronized (lock) {
                List<StreamSlot> stoppedSlots = findSlotsBySound(soundId);
                // Stop streams with lower ids first
                Collections.sort(stoppedSlots, new Comparator<StreamSlot>() {
                    public int compare(StreamSlot a, StreamSlot b) {
                        return Integer.signum(a.streamId - b.streamId);
                    }
                });

                // Stop playing sounds
                for (StreamSlot slot : stoppedSlots) {
                    if (stopInstances == 0)
                        break;
                    --stopInstances;
                    soundPool.stop(slot.streamId);
                    slot.reset();
                }

                // Delete queued sounds
                Iterator<QueuedSound> iter = queue.iterator();
                while (iter.hasNext() && stopInstances != 0) {
                    QueuedSound sound = iter.next();
                    if (sound.soundId == soundId) {
                        iter.remove();
                        --stopInstances;
                    }
                }
            }
        }

        /**
         * autoPause pauses the pool's active streams. The flag makes later tasks return before
         * polling, so queued entries wait for resume.
         */
        public void pauseAll() {
            synchronized (lock) {
                if (!paused) {
                    paused = true;
                    soundPool.autoPause();
                }
            }
        }

        /**
         * resumeQueued runs while lock is held, and the tasks it schedules acquire lock only after
         * this method releases it.
         */
        public void resumeAll() {
            synchronized (lock) {
                if (paused) {
                    paused = false;
                    soundPool.autoResume();
                    resumeQueued();
                }
            }
        }

    }

    /**
     * soundPoolId is 0 for music entries, which use path instead.
     */
    private class SoundEntry {
        public int soundPoolId;
        public int type;
        public String path;

        public SoundEntry(int soundPoolId, int type, String path) {
            this.soundPoolId = soundPoolId;
            this.type = type;
            this.path = path;
        }
    }

    public ZSoundPlayer(AssetManager assetManager) {
        assets = assetManager;
    }

    /**
     * Exceptions from the music player are swallowed, so the effect streams still resume and the
     * caller's flags still update.
     */
    private void internalResume() {
        streamManager.resumeAll();
        try {
            if (musicPlayer != null) {
                musicPlayer.play();
            }
        } catch (Exception e) {
        }
        ZLog.debug(TAG, "successful resumed");
    }

    private void internalSuspend() {
        streamManager.pauseAll();
        try {
            if (musicPlayer != null) {
                musicPlayer.pause();
            }
        } catch (Exception e) {
        }
        ZLog.debug(TAG, "successful suspended");
    }

    /**
     * Resumes only if the call caused the suspension and no manual suspend is active. It clears
     * suspendedByCall in every case.
     */
    public synchronized void callFinished() {
        ZLog.debug(TAG, "callFinished");
        if (!manualSuspended) {
            if (suspendedByCall) {
                internalResume();
            }
        }
        suspendedByCall = false;
    }

    /**
     * Suspends only if neither flag is already set, then marks the call suspension even if audio
     * was already paused manually.
     */
    public synchronized void callStarted() {
        ZLog.debug(TAG, "callStarted");
        if (!manualSuspended) {
            if (!suspendedByCall) {
                internalSuspend();
            }
        }
        suspendedByCall = true;
    }

    public float getMusicVolume() {
        return MusicPlayer.getVolume();
    }

    // Type 1 is music played by MusicPlayer, types 0 and 2 go through the SoundPool
    public void load(int id, int type, String path) {
        // A repeated id is ignored and unknown types store nothing. If opening or loading fails,
        // no entry is stored, so later play, setVolume and stop calls for that id do nothing.
        if (!sounds.containsKey(id)) {
            switch (type) {
                case 0:
                case 2:
                    AssetFileDescriptor fd = null;
                    try {
                        fd = assets.openFd(path);
                        sounds.put(id, new SoundEntry(streamManager.loadSound(fd), type, path));
                        fd.close(); // the pool has read it
                    } catch (Exception e) {
                        if (fd != null)
                            try {
                                fd.close();
                            } catch (IOException e1) {
                                e1.printStackTrace();
                            }
                        e.printStackTrace();
                    }
                    break;
                case 1:
                    sounds.put(id, new SoundEntry(0, type, path));
            }
        }
    }

    /**
     * Returns the id unchanged, whether or not it was loaded.
     */
    public int loadState(int id) {
        return id;
    }

    // Synchronized with suspend and resume, so music started here is seen by them.
    public synchronized void play(int id, int times, float volume) {
        if (sounds.get(id) != null) {

            switch (sounds.get(id).type) {
                case 0:
                case 2:
                    streamManager.enqueueSound(sounds.get(id).soundPoolId, volume, times);
                    break;

                case 1:
                    try {
                        // Only one music player exists at a time. A further music play is ignored
                        // until stopMusic clears it.
                        if (musicPlayer != null)
                            return;
                        musicPlayer = new MusicPlayer(sounds.get(id).path, assets.openFd(sounds.get(id).path));
                        // A times value below 1 means effectively endless looping, and otherwise
                        // it is the loop count.
                        musicPlayer.setLoops(times < 1 ? Integer.MAX_VALUE : times);
                        // Music created while suspended is not started here; internalResume plays
                        // it later.
                        if (!manualSuspended) {
                            if (!suspendedByCall) {
                                musicPlayer.play();
                            }
                        }
                    } catch (Exception e) {
                        ZLog.exception(TAG, "Can't play music: " + sounds.get(id).path, e);
                    }
            }

        }

    }

    /**
     * Resumes only if a manual suspend is in effect and no call suspension is also holding audio.
     * It clears manualSuspended in every case.
     */
    public synchronized void resume() {
        if (manualSuspended && !suspendedByCall) {
            internalResume();
        } else {
            ZLog.debug(TAG, "already resumed");
        }
        manualSuspended = false;
    }
    /**
     * Has no effect when no music is active.
     */
    public void setMusicVolume(float volume) {
        if (musicPlayer != null)
            musicPlayer.setVolume(volume);
    }

    public void setVolume(int id, float volume) {
        if (sounds.get(id) != null) {
            switch (sounds.get(id).type) {
                case 0:
                case 2:
                    streamManager.setSoundVolume(sounds.get(id).soundPoolId, volume);
                    break;

                case 1:
                    setMusicVolume(volume);
            }

        }

    }

    /**
     * For effects, times is the number of instances to stop. For music it is ignored and the whole
     * player is stopped.
     */
    public void stop(int id, int times) {
        if (sounds.get(id) != null) {

            switch (sounds.get(id).type) {
                case 0:
                case 2:
                    streamManager.stopSound(sounds.get(id).soundPoolId, times);
                    break;

                case 1:
                    stopMusic();
            }

        }
    }
    public void stopAllEffects() {
        streamManager.stopAll();
    }

    /**
     * Stops music first, then every effect stream, and clears the effect queue.
     */
    public void stopAllSounds() {
        stopMusic();
        stopAllEffects();
    }
    /**
     * Releasing and nulling the player lets a later play of a music id create a new one.
     */
    public void stopMusic() {
        if (musicPlayer != null) {
            musicPlayer.stop();
            musicPlayer.release();
            musicPlayer = null;
        }
    }
    /**
     * Suspends only when neither flag is set, then marks the manual suspension, which resume must
     * clear.
     */
    public synchronized void suspend() {
        if (manualSuspended || suspendedByCall) {
            ZLog.debug(TAG, "already suspended");
        } else {
            internalSuspend();
        }
        manualSuspended = true;
    }

}
