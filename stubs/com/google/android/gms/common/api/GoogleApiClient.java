// Stand-in for Play services' GoogleApiClient (play-services-base, Google Maven only, an AAR; sign-in
// needs Google's servers). Called members only. connect() signs in the player that
// PlayGamesStandIn.signInAs named, or fails with SIGN_IN_REQUIRED when it named none; callbacks come
// on the main thread, as the real ones do.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.games.PlayGamesStandIn;

public class GoogleApiClient {
    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private ConnectionCallbacks callbacks;
        private OnConnectionFailedListener failedListener;

        public Builder(Context context) {
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            this.callbacks = callbacks;
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            this.failedListener = listener;
            return this;
        }

        /**
         * The Builder ignores its context, and build() needs no addApi() call here, while the real
         * Builder throws IllegalStateException when no API was added.
         */
        public GoogleApiClient build() {
            return new GoogleApiClient(callbacks, failedListener);
        }
    }

    private final ConnectionCallbacks callbacks;
    private final OnConnectionFailedListener failedListener;
    private volatile String playerId;

    private GoogleApiClient(ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
        this.callbacks = callbacks;
        this.failedListener = failedListener;
    }

    public void connect() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                playerId = PlayGamesStandIn.account();
                if (playerId != null) {
                    callbacks.onConnected(null);
                } else {
                    failedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED));
                }
            }
        });
    }

    public void disconnect() {
        playerId = null;
    }

    public boolean isConnected() {
        return playerId != null;
    }

    /** The signed-in player's id; throws as the real Games calls do when not connected. */
    public String requireConnected() {
        String id = playerId;
        if (id == null) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        return id;
    }
}
