/*
 * Wraps one MediaPlayer on the music stream, prepared at once from an asset descriptor. A finite
 * play count is counted down in onCompletion, and Integer.MAX_VALUE uses the player's own looping.
 * release frees both the player and the descriptor.
 */
package com.zf;

import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.zf3.core.ZLog;

import java.io.IOException;

/**
 * One music track from the assets, played by ZSoundPlayer through android.media.MediaPlayer. The
 * track plays the number of times given to setLoops (Integer.MAX_VALUE: forever). The music volume
 * is shared by all tracks, so a new track starts at the last volume set.
 */
public class MusicPlayer implements MediaPlayer.OnCompletionListener {
	private static final String TAG = "MusicPlayer";
	/**
	 * Static: setVolume on one track sets the value the next constructor applies, while other
	 * tracks' players keep the volume they have.
	 */
	private static float volume = 1.0f;

	private final String path;
	private final AssetFileDescriptor fd;
	private final MediaPlayer player = new MediaPlayer();
	private int loopsLeft = 0;

	public MusicPlayer(String path, AssetFileDescriptor fd) throws IOException {
		this.path = path;
		this.fd = fd;
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
		player.setOnCompletionListener(this);
		// prepare() blocks until the track can start and throws IOException on failure, which the
		// constructor passes on.
		player.prepare();
		player.setVolume(volume, volume);
	}

	public static float getVolume() {
		return volume;
	}

	public void setVolume(float volume) {
		MusicPlayer.volume = volume;
		player.setVolume(volume, volume);
	}

	/**
	 * How many times the track plays in all.
	 */
	public void setLoops(int times) {
		loopsLeft = times;
		// With looping on, MediaPlayer does not call onCompletion, so the count matters only for
		// finite values.
		player.setLooping(times == Integer.MAX_VALUE);
	}

	public void play() {
		if (!player.isPlaying()) {
			player.start();
		}
	}

	public void pause() {
		if (player.isPlaying()) {
			player.pause();
		}
	}

	public void stop() {
		player.stop();
	}

	/**
	 * The player can't be used after release, and the descriptor is closed; a failure to close is
	 * only logged.
	 */
	public void release() {
		player.release();
		try {
			fd.close();
		} catch (IOException e) {
			ZLog.exception(TAG, "closing " + path, e);
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// One play of the track has ended; start it again while plays are left.
		if (--loopsLeft > 0) {
			mp.seekTo(0);
			mp.start();
		} else {
			ZLog.debug(TAG, "finished " + path);
		}
	}
}
