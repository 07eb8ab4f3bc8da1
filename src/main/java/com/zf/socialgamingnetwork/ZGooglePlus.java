/*
 * Connects a Google Plus API client to native code. When the client connects, it reads the local
 * player and requests a list of people, and loadPlayer requests one player by id. Each result
 * arrives in a ResultCallback, which copies Person records into PlusPlayer or PlusLocalPlayer
 * snapshots and then releases the person buffer. Every outcome is posted with
 * GLSurfaceView.queueEvent, so the native callbacks run on the surface view's GL thread and not on
 * the thread that delivered the result.
 */
package com.zf.socialgamingnetwork;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.plus.People;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;
import com.google.android.gms.plus.model.people.PersonBuffer;
import com.zf.logging.Logger;

import java.util.ArrayList;
import java.util.Iterator;

public class ZGooglePlus {
	private static final String TAG="ZGooglePlus";

	private final GLSurfaceView surfaceView;
	private final GoogleApiHolder apiHolder;
	/**
	 * Holds the result code from the constructor's Play services check; only a value equal to
	 * ConnectionResult.SUCCESS counts as available.
	 */
	private int playServicesStatus;

	private GoogleApiClient.ConnectionCallbacks connectionCallbacks = new GoogleApiClient.ConnectionCallbacks() {
		@Override
		public void onConnected(Bundle bundle) {
			// The local player is posted only when this lookup returns non-null, but the people
			// request below is issued either way.
			Person player = Plus.e.a(apiHolder.getApiClient());
			if (player != null) {
				invokeOnLocalPlayerReceived(surfaceView, new PlusLocalPlayer(player));
			}
			// a null page token loads the first page of visible people
			Plus.e.a(apiHolder.getApiClient(), (String) null).a(new FriendsCallback(surfaceView));
		}
		@Override
		public void onConnectionSuspended(int i) {}
	};

	private boolean isPlayServicesAvailable() {
		return playServicesStatus == ConnectionResult.SUCCESS;
	}

	public ZGooglePlus(Context context, GLSurfaceView surfaceView, GoogleApiHolder apiHolder) {
		this.surfaceView = surfaceView;
		this.apiHolder = apiHolder;

		// An unavailable status is only logged, and construction and callback registration still
		// go ahead.
		playServicesStatus = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
		if (!isPlayServicesAvailable()) {
			Logger.log(TAG, "Google play services are unavailable");
		}

		// The callbacks are registered on the shared holder's client, so ZGooglePlus relies on
		// that client's connection events to start any loading.
		apiHolder.getApiClient().a(connectionCallbacks);
	}

	public boolean isSignedIn() {
		return apiHolder.getApiClient().j();
	}

	/**
	 * Requests exactly one id; SinglePlayerCallback later reports either that player or an error
	 * tagged with the same id.
	 */
	public void loadPlayer(String playerId) {
		Plus.e.a(apiHolder.getApiClient(), new String[]{playerId})
				.a(new SinglePlayerCallback(surfaceView, playerId));
	}

	private static class SinglePlayerCallback implements ResultCallback {
		private final String playerId;
		private final GLSurfaceView surfaceView;

		@Override
		public void onResult(Result result) {
			handleResult((People.LoadPeopleResult) result);
		}

		public SinglePlayerCallback(GLSurfaceView surfaceView, String playerId) {
			this.playerId = playerId;
			this.surfaceView = surfaceView;
		}

		/**
		 * Reports a player only when the status is SUCCESS and the buffer holds exactly one entry.
		 * For example, SUCCESS with 0 or 2 entries leaves invoked false and sends onLoadError with
		 * the empty error string.
		 */
		public void handleResult(People.LoadPeopleResult result) {
			boolean invoked = false;
			String error = "";

			switch (result.a().g()) {
				case CommonStatusCodes.SUCCESS:
					PersonBuffer personBuffer = result.c();
					try {
						if (personBuffer.c() == 1) {
							Person person = personBuffer.b(0);
							invokeOnPlayerReceived(surfaceView, new PlusPlayer(person));
							invoked = true;
						}
					} finally {
						// Releasing in finally frees the buffer even if conversion throws; the
						// PlusPlayer is built beforehand, so it keeps its own copies of the
						// strings.
						personBuffer.e();
					}
					break;
				case CommonStatusCodes.SIGN_IN_REQUIRED:
					Log.e(TAG, "SIGN_IN_REQUIRED");
					error = "sign_in_required";
					break;
				default:
					Log.e(TAG, "Error when listing people: " + result.a());
					error = result.a().toString();
					break;
			}

			// Every failed load produces exactly one error callback: sign-in failures send
			// "sign_in_required" and other statuses send their toString text.
			if (!invoked) {
				invokeOnLoadError(surfaceView, playerId, error);
			}
		}
	}

	/**
	 * Each invoke helper wraps one native call in a Runnable queued on the surface view; the
	 * arguments are captured as finals for the deferred run.
	 */
	private static void invokeOnPlayerReceived(GLSurfaceView surfaceView, final PlusPlayer player) {
		surfaceView.queueEvent(new Runnable() {
			public void run() {
				Log.d(TAG, "invokeOnPlayerReceived");
				onPlayerReceived(player);
			}
		});
	}

	private static void invokeOnLocalPlayerReceived(GLSurfaceView surfaceView, final PlusLocalPlayer localPlayer) {
		surfaceView.queueEvent(new Runnable() {
			public void run() {
				Log.d(TAG, "invokeOnLocalPlayerReceived");
				onLocalPlayerReceived(localPlayer);
			}
		});
	}

	private static void invokeOnFriendsReceived(GLSurfaceView surfaceView, final Iterator<PlusPlayer> friends) {
		surfaceView.queueEvent(new Runnable() {
			public void run() {
				Log.d(TAG, "invokeOnFriendsReceived");
				onFriendsReceived(friends);
			}
		});
	}

	private static void invokeOnLoadError(GLSurfaceView surfaceView, final String playerId, final String error) {
		surfaceView.queueEvent(new Runnable() {
			public void run() {
				Log.d(TAG, "invokeOnLoadError");
				onLoadError(playerId, error);
			}
		});
	}

	private static class FriendsCallback implements ResultCallback {
		private final GLSurfaceView surfaceView;

		@Override
		public void onResult(Result result) {
			handleResult((People.LoadPeopleResult) result);
		}

		public FriendsCallback(GLSurfaceView surfaceView) {
			this.surfaceView = surfaceView;
		}

		/**
		 * Unlike single-player loads, failures here are only logged and native code gets no
		 * callback. On success it receives an iterator over a list, which may be empty.
		 */
		public void handleResult(People.LoadPeopleResult result) {
			switch (result.a().g()) {
				case CommonStatusCodes.SUCCESS:
					PersonBuffer personBuffer = result.c();
					try {
						ArrayList<PlusPlayer> list = new ArrayList<PlusPlayer>();
						// Each Person is copied into a PlusPlayer before the finally block
						// releases the buffer, so the queued iterator never reads from the buffer.
						for (Person p : personBuffer) {
							list.add(new PlusPlayer(p));
						}
						Log.d(TAG, list.toString());
						invokeOnFriendsReceived(surfaceView, list.iterator());
						// This break still runs the finally block before leaving the switch, so
						// control does not fall through into SIGN_IN_REQUIRED.
						break;
					} finally {
						personBuffer.e();
					}
				case CommonStatusCodes.SIGN_IN_REQUIRED:
					Log.e(TAG, "SIGN_IN_REQUIRED");
					break;
				default:
					Log.e(TAG, "Error when listing people: " + result.a());
					break;
			}
		}
	}

	/**
	 * Implemented in native code and called here only from the queued runnables, so they run on
	 * the GL thread.
	 */
	public static native void onPlayerReceived(PlusPlayer player);
	public static native void onLocalPlayerReceived(PlusLocalPlayer localPlayer);
	public static native void onFriendsReceived(Iterator<PlusPlayer> friends);
	public static native void onLoadError(String playerId, String error);

	static class PlusLocalPlayer extends PlusPlayer {
		/**
		 * Maps the gender code 0 to "male" and 1 to "female"; any other value, such as 2, becomes
		 * "other".
		 */
		private static String genderOf(Person person) {
			int gender = person.t();
			return gender == 0 ? "male" : (gender == 1 ? "female" : "other");
		}

		private final String gender;
		private final String accountName;

		public PlusLocalPlayer(Person p) {
			this(p.v(), p.r(), imageUrlOf(p), p.h(), genderOf(p));
		}

		public PlusLocalPlayer(String id, String displayName, String imageUrl, String accountName, String gender) {
			super(id, displayName, imageUrl);
			this.accountName = accountName;
			this.gender = gender;
		}

		public String getGender() {
			return gender;
		}

		public String getAccountName() {
			return accountName;
		}
	}

	/**
	 * Immutable snapshot of a person's id, display name and image URL, taken so the data outlives
	 * the released buffer.
	 */
	static class PlusPlayer {
		static String imageUrlOf(Person person) {
			Person.Image image = person.x();
			// Returns null when the person has no image, so imageUrl may be null for native code.
			return image != null ? image.d() : null;
		}

		private final String id;
		private final String displayName;
		private final String imageUrl;

		public PlusPlayer(Person p) {
			this(p.v(), p.r(), imageUrlOf(p));
		}

		public PlusPlayer(String id, String displayName, String imageUrl) {
			this.id = id;
			this.displayName = displayName;
			this.imageUrl = imageUrl;
		}

		public String getId() {
			return id;
		}

		public String getDisplayName() {
			return displayName;
		}

		public String getImageUrl() {
			return imageUrl;
		}
	}

}
