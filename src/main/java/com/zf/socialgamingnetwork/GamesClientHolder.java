/*
 * Owns one GoogleApiClient built for the activity, with this holder as both connection and failure
 * callback. User sign-in and onStart's automatic tries both call connect, and onConnected or
 * onConnectionFailed reports the outcome to the listener. setListener must come before
 * beginUserInitiatedSignIn, which calls the listener without a null check when already connected.
 * signOut and disconnect both just disconnect the client.
 */
package com.zf.socialgamingnetwork;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.zf3.core.ZLog;

/**
 * Holds the Play Games client of the activity and tells its listener how sign-in ends. Sign-in starts
 * when the player asks for it, or at start while fewer than setMaxAutoSignInAttempts automatic tries
 * were made. The connection lasts until sign-out, through stop, so saves queued before exit can
 * still be flushed when the activity is destroyed.
 */
public class GamesClientHolder implements GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener {
	public interface SignInListener {
		void onSignInFailed();

		void onSignInSucceeded();
	}

	private static final String TAG = "GamesClientHolder";

	/** Set while a sign-in screen started for this holder is expected to answer. */
	public boolean expectingResolution = false;

	private final GoogleApiClient client;
	/**
	 * Used only in the debug log line.
	 */
	private final int requestedClients;
	private SignInListener listener;
	private boolean debugLog = false;
	/**
	 * Zero by default, so no automatic sign-in happens until setMaxAutoSignInAttempts raises it.
	 */
	private int maxAutoSignInAttempts = 0;
	/**
	 * Counts every automatic try for the holder's lifetime and is never reset: with max 2, the
	 * third onStart no longer connects.
	 */
	private int autoSignInAttempts = 0;

	public GamesClientHolder(Activity activity, int requestedClients) {
		this.requestedClients = requestedClients;
		client = new GoogleApiClient.Builder(activity).addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this).build();
	}

	public void setDebugLogEnabled(boolean enabled) {
		debugLog = enabled;
	}

	public void setListener(SignInListener listener) {
		this.listener = listener;
	}

	public void setMaxAutoSignInAttempts(int max) {
		maxAutoSignInAttempts = max;
	}

	public GoogleApiClient getApiClient() {
		return client;
	}

	public void beginUserInitiatedSignIn() {
		// Already connected: success is reported at once, with no new connect.
		if (client.isConnected()) {
			listener.onSignInSucceeded();
			return;
		}
		log("user-initiated sign-in, clients " + requestedClients);
		client.connect();
	}

	public void signOut() {
		client.disconnect();
	}

	public void disconnect() {
		client.disconnect();
	}

	public void onStart(Activity activity) {
		// Example: with max 1, the first onStart tries once, and a failed try is not repeated on
		// later starts.
		if (!client.isConnected() && autoSignInAttempts < maxAutoSignInAttempts) {
			autoSignInAttempts++;
			client.connect();
		}
	}

	public void onStop() {
		log("stopped, connection kept");
	}

	/** No sign-in screen is shown by this holder, so a result only ends a pending expectation. */
	public void onActivityResult(int requestCode, int responseCode, Intent intent) {
		expectingResolution = false;
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		log("connected");
		if (listener != null) {
			listener.onSignInSucceeded();
		}
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		// Failures are logged even when debug logging is off.
		ZLog.info(TAG, "sign-in failed, error " + result.getErrorCode());
		if (listener != null) {
			listener.onSignInFailed();
		}
	}

	/**
	 * Debug messages go out only after setDebugLogEnabled(true).
	 */
	private void log(String message) {
		if (debugLog) {
			ZLog.debug(TAG, message);
		}
	}
}
