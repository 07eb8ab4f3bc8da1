/*
 * Connects native game code to Google Play Games achievements and leaderboards through a
 * GamesClientHolder. Sign-in results arrive through listener callbacks that set signedIn and
 * notify native code on the GL thread through view.queueEvent. Report methods map a dotted name to
 * a string resource value and then run the API call on the UI thread or on a background AsyncTask.
 * A successful achievement update triggers loadAchievements, which rebuilds the shared
 * achievements list under achievementsLock and can push each named entry to native code. Static
 * accessors expose the same state to package classes such as ReportPercentCallback.
 */
package com.zf.socialgamingnetwork;

import android.app.Activity;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.util.Log;

import com.zf.ServiceLocator;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.Achievements;
import com.zf.ActivityResultListener;
import com.zf.ZLifecycleListener;
import com.zf3.core.ZLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ZGooglePlayServices implements AchievementService, GamesClientHolder.SignInListener, ZLifecycleListener,
		ActivityResultListener {
	public static String TAG = "ZGooglePlayServices";
	/**
	 * Both the achievements screen and the leaderboards screen are started with this code, and
	 * onActivityResult treats response 10001 on it as a sign-out.
	 */
	private final int RC_REQUEST = 5001;
	private GamesClientHolder mHelper;
	private Activity mainActivity = null;
	private GLSurfaceView view = null;
	/**
	 * Every report and screen method checks this flag first and returns early while it is false.
	 */
	private volatile boolean signedIn = false;
	/**
	 * Set by beginUserInitiatedSignIn and cleared by either sign-in result; while it is true,
	 * signInButtonPressed ignores presses.
	 */
	private volatile boolean working = false;

	/**
	 * Set by onStop during a sign-in, and cleared by zOnResume or when a cancelled resolution is
	 * swallowed.
	 */
	private volatile boolean skipCancelResolution = false;

	/**
	 * Guarded by achievementsLock; entries whose id was never mapped to a name hold an empty name.
	 */
	private final ArrayList<ZAchievement> achievements = new ArrayList<ZAchievement>();
	private final Lock achievementsLock = new ReentrantLock();
	/**
	 * Filled lazily by getStringResourceByName, so idToName only knows achievements reported since
	 * start-up. Synchronized, since reports and load callbacks use them on different threads.
	 */
	private final Map<String, String> nameToId = Collections.synchronizedMap(new HashMap<String, String>());
	private final Map<String, String> idToName = Collections.synchronizedMap(new HashMap<String, String>());

	/**
	 * Each of these natives is called only from a runnable queued on the GL view, so it runs on
	 * the render thread.
	 */
	public native void nativeScorerSignedIn();

	public native void nativeScorerSignedOut();

	public native void nativeUpdateAchievement(ZAchievement achiem);

	public ZGooglePlayServices(Activity activity, GLSurfaceView view) {
		this(activity, 1, view);
	}

	public ZGooglePlayServices(Activity activity, int requestedClients, GLSurfaceView view) {
		mainActivity = activity;
		this.view = view;

		mHelper = new GamesClientHolder(mainActivity, requestedClients);
		mHelper.setDebugLogEnabled(false);
		mHelper.setListener(this);

		mHelper.setMaxAutoSignInAttempts(0);
		// Registers the helper's API client under the GoogleApiClient class so other code can look
		// it up in the ServiceLocator.
		ServiceLocator.getInstance().register(GoogleApiClient.class, mHelper.getApiClient());
	}

	private void clearAchievementsData() {
		achievementsLock.lock();
		try {
			achievements.clear();
		} finally {
			achievementsLock.unlock();
		}
	}

	/**
	 * Looks up a string resource by name in the app package, for example "first_win", and returns
	 * "" when none exists, which callers treat as a wrong id. Both map directions are recorded so
	 * that load results can turn server ids back into names.
	 */
	private String getStringResourceByName(String name) {
		String packName = mainActivity.getPackageName();
		int resId = mainActivity.getResources().getIdentifier(name, "string", packName);
		if (resId == 0) {
			return "";
		}
		String realValue = mainActivity.getString(resId);
		nameToId.put(name, realValue);
		idToName.put(realValue, name);
		return realValue;
	}

	private void invokeUpdateAchievement(final ZAchievement achiem) {
		// The call is queued rather than made directly so that native code runs on the render
		// thread.
		view.queueEvent(new Runnable() {
			public void run() {
				nativeUpdateAchievement(achiem);
			}
		});

	}

	/**
	 * Runs the load on AsyncTask's shared executor; the callback then replaces the whole list with
	 * the server snapshot.
	 */
	private void loadAchievements(final boolean notifyChanges) {
		final ResultCallback<Achievements.LoadAchievementsResult> onAchievementsLoad = new ResultCallback<Achievements.LoadAchievementsResult>() {

			public void handleLoadAchievementsResult(Achievements.LoadAchievementsResult loadAchievementsResult) {
				if (loadAchievementsResult.getStatus().getStatusCode() != GamesStatusCodes.STATUS_OK) {
					Log.i(TAG, "unable to load achievements");
					// The result is released on this early return as well.
					loadAchievementsResult.release();

					return;
				}
				AchievementBuffer buffer = loadAchievementsResult.getAchievements();
				try {
					achievementsLock.lock();
					try {
						achievements.clear();
						int count = buffer.getCount();
						for (int i = 0; i < count; ++i) {
							Achievement achiem = buffer.get(i);
							String achiemID = achiem.getAchievementId();
							String name;
							// An id with no reported name gets "", and the notify loop below skips
							// it.
							if (idToName.containsKey(achiemID)) {
								name = idToName.get(achiemID);
							} else {
								name = "";
							}
							int state = achiem.getState();
							// Progress is the current step count for incremental achievements and
							// 0 for standard ones, whose state is carried only by the unlocked
							// flag.
							int progress = achiem.getType() == Achievement.TYPE_INCREMENTAL ? achiem
									.getCurrentSteps() : 0;
							achievements.add(new ZAchievement(name, state == Achievement.STATE_UNLOCKED,
									progress));
						}

						if (notifyChanges) {
							for (ZAchievement achiem : achievements) {
								if (achiem.getName().length() > 0)
									invokeUpdateAchievement(achiem);
							}
						}
					} finally {
						achievementsLock.unlock();
					}
				} finally {
					// The buffer is closed even if the loop throws; the release below runs only on
					// the success path.
					buffer.close();
				}
				loadAchievementsResult.release();
			}

			public void onResult(Achievements.LoadAchievementsResult loadAchievementsResult) {
				handleLoadAchievementsResult(loadAchievementsResult);
			}

		};
		final Runnable runnable = new Runnable() {

			@Override
			public void run() {
				try {
					PendingResult<Achievements.LoadAchievementsResult> result = Games.Achievements.load(
							getApiClient(), false);
					result.setResultCallback(onAchievementsLoad);
				} catch (Exception e) {
					ZLog.error(TAG, "Failed to loadAchievements");
				}
			}

		};
		AsyncTask.execute(runnable);
	}

	/**
	 * Called from UI-thread runnables when an API call throws. If the helper's sign-out fails, the
	 * helper disconnects instead, and the flag, the list and native code are reset either way.
	 */
	private void signOut() {

		ZLog.info(TAG, "signInButtonPressed, before signOut");
		try {
			mHelper.signOut();
		} catch (Exception e) {
			ZLog.exception(TAG, "signOutButtonPressed()", e);
			mHelper.disconnect();
		}
		signedIn = false;
		clearAchievementsData();
		view.queueEvent(new Runnable() {
			@Override
			public void run() {
				ZLog.debug(TAG, "before nativeScorerSignedOut");
				nativeScorerSignedOut();
			}
		});
	}

	/**
	 * Replaces by name: the first entry with the same name is removed and the new one is appended.
	 * Native code is notified while the lock is held, which only queues an event.
	 */
	private void updateAchievement(ZAchievement achiem) {
		achievementsLock.lock();
		try {
			for (int i = 0; i < achievements.size(); i++) {
				if (achievements.get(i).getName().equals(achiem.getName())) {
					achievements.remove(i);
					break;
				}
			}
			achievements.add(achiem);

			invokeUpdateAchievement(achiem);
		} finally {
			achievementsLock.unlock();
		}
	}

	public boolean areAchievementNotificationsDisabled() {
		return false;
	}

	protected void beginUserInitiatedSignIn() {
		ZLog.info(TAG, "signInButtonPressed, before signIn");
		working = true;
		mHelper.beginUserInitiatedSignIn();
	}

	public void disableAchievementNotifications() {
	}

	
	protected GoogleApiClient getApiClient() {
		return mHelper.getApiClient();
	}

	/**
	 * Returns -1 when the lock is not acquired within 500 ms, when the thread is interrupted, or
	 * when the list is empty, for example before a load or after sign-out. With three entries of
	 * which one is unlocked, the result is 2.
	 */
	public int getLockedAchievementsCount() {
		try {
			if (!achievementsLock.tryLock(500, TimeUnit.MILLISECONDS))
				return -1;
			try {
				if (achievements.size() <= 0)
					return -1;
				int count = 0;
				for (ZAchievement a : achievements) {
					if (!a.isUnlocked())
						count++;
				}

				return count;
			} finally {
				achievementsLock.unlock();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		return -1;
	}

	public GamesClientHolder getServicesHelper() {
		return mHelper;
	}

	public boolean isIncremental() {
		return true;
	}

	public boolean isPercentTypeAvailable() {
		return false;
	}

	public boolean isPlayerLoggedIn() {
		return signedIn;
	}

	public boolean isSignInButtonNeeded() {
		return true;
	}

	public boolean isSyncModeAvailable() {
		return false;
	}

	@Override
	public boolean onActivityResult(int requestCode, int responseCode, Intent intent) {
		if (skipCancelResolution) {
			// a sign-in resolution cancelled while the activity was stopped is ignored
			if (working && requestCode == 9001 && responseCode == Activity.RESULT_CANCELED) {
				ZLog.debug(TAG, "skipCancelResolution");
				skipCancelResolution = false;
				// The helper's expectingResolution flag is cleared, and returning true keeps this
				// result away from mHelper.
				mHelper.expectingResolution = false;

				return true;
			}
		}

		// Response 10001 from one of the screens is treated as a sign-out: the helper disconnects
		// and local state is cleared without calling signOut. Every other result goes to the
		// helper, and false is returned.
		if (requestCode == RC_REQUEST && responseCode == 10001) {
			mHelper.disconnect();
			signedIn = false;
			clearAchievementsData();
			view.queueEvent(new Runnable() {

				@Override
				public void run() {
					nativeScorerSignedOut();
				}
			});
		} else {
			mHelper.onActivityResult(requestCode, responseCode, intent);
		}
		return false;
	}

	@Override
	public void onSignInFailed() {
		ZLog.info(TAG, "onSignInFailed");
		signedIn = false;
		working = false;
		view.queueEvent(new Runnable() {
			@Override
			public void run() {
				nativeScorerSignedOut();
			}
		});
	}

	@Override
	public void onSignInSucceeded() {
		ZLog.info(TAG, "onSignInSucceeded");
		// Native code is told it is signed in only when signedIn changes from false, so a repeated
		// success does not send a second notice.
		loadAchievements(true);
		working = false;
		if (!signedIn) {
			signedIn = true;

			view.queueEvent(new Runnable() {
				@Override
				public void run() {
					ZLog.debug(TAG, "before nativeScorerSignedIn");
					nativeScorerSignedIn();
				}
			});
		}
	}

	public void onStart() {
		mHelper.onStart(mainActivity);
	}

	public void onStop() {
		mHelper.onStop();
		if (working) {
			// Remembers that a sign-in was in flight, so a cancelled resolution that arrives later
			// is swallowed in onActivityResult.
			skipCancelResolution = true;
		}
	}

	/**
	 * Returns "" when the client is missing, not connected, or the call throws.
	 */
	public String playerId() {
		String playerId = "";
		try {

			GoogleApiClient apiClient = getApiClient();
			if (apiClient == null || !apiClient.isConnected()) {
				ZLog.error(TAG, "GoogleApiClient not connected.");
			} else {
				playerId = Games.Players.getCurrentPlayerId(apiClient);
			}
		} catch (Exception ex) {
			ZLog.exception(TAG, "Couldn't get player id: ", ex);
		}

		return playerId;
	}

	public boolean reportAchievementPercent(String achiemName, double percent) {
		if (!signedIn) {
			return false;
		}
		// For example, "com.game.first_win" gives "first_win"; a name with no dot gives
		// lastIndexOf -1, so the whole string is used.
		String shortId = achiemName.substring(achiemName.lastIndexOf('.') + 1);

		String resourceId = getStringResourceByName(shortId);

		if (resourceId.length() == 0) {
			ZLog.error(TAG, "Wrong achievement ID, " + shortId);
			return false;
		}

		ReportPercentTask task = new ReportPercentTask(this, resourceId, percent, shortId);
		// True means the task was queued, not that the server accepted the update.
		AsyncTask.execute(task);

		return true;
	}

	public boolean reportAchievementUnlock(String achiemName) {
		if (!signedIn) {
			return false;
		}
		String shortId = achiemName.substring(achiemName.lastIndexOf('.') + 1);

		final String resourceId = getStringResourceByName(shortId);

		if (resourceId.length() == 0) {
			ZLog.error(TAG, "Wrong achievement ID, " + shortId);
			return false;
		}

		// A failed unlock signs the player out, while a failed increment in reportAchievementValue
		// is only logged.
		Runnable task = new Runnable() {

			@Override
			public void run() {
				ZLog.debug(TAG, "updateAchievement");

				try {
					Games.Achievements.unlockImmediate(getApiClient(), resourceId)
							.setResultCallback(loadAchievementsCallback);
				} catch (Exception ex) {
					signOut();
				}
			}

		};

		mainActivity.runOnUiThread(task);

		return true;
	}

	public boolean reportAchievementValue(String achiemName, final int increment) {
		if (!signedIn) {
			return false;
		}
		final String shortId = achiemName.substring(achiemName.lastIndexOf('.') + 1);

		final String resourceId = getStringResourceByName(shortId);

		if (resourceId.length() == 0) {
			ZLog.error(TAG, "Wrong achievement ID, " + shortId);
			return false;
		}

		Runnable task = new Runnable() {

			@Override
			public void run() {
				ZLog.debug(TAG, "updateAchievement, " + shortId);

				try {
					// On success, the update callback reloads the achievements and notifies native
					// code.
					PendingResult<Achievements.UpdateAchievementResult> incrementResult = Games.Achievements.incrementImmediate(getApiClient(), resourceId, increment);
					incrementResult.setResultCallback(loadAchievementsCallback);
				} catch (Exception ex) {
					ZLog.error(TAG, "Failed to increment achievement \"" + shortId + "\" by " + increment);
				}
			}

		};

		mainActivity.runOnUiThread(task);


		return true;
	}

	public void reportScoreForCategory(final int value, final String category) {
		if (!signedIn) {
			return;
		}
		String shortCat = category.substring(category.lastIndexOf('.') + 1);

		final String cat = getStringResourceByName(shortCat);

		if (cat.length() == 0) {
			ZLog.error(TAG, "Wrong leaderboard ID, " + category);
			return;
		}

		Runnable task = new Runnable() {

			@Override
			public void run() {
				try {
					// No result callback is set, so the local achievement state is untouched, and
					// a thrown exception signs the player out.
					Games.Leaderboards.submitScore(getApiClient(), cat, value);
				} catch (Exception ex) {
					signOut();
				}
			}

		};

		mainActivity.runOnUiThread(task);
	}

	public void resetAchievements() {

	}

	public void showAchievementsView() {
		if (!signedIn) {
			ZLog.error(TAG, "showAchievements error, not signed in");
			return;
		}

		Runnable task = new Runnable() {

			@Override
			public void run() {
				try {
					// The screen is opened with RC_REQUEST, so its result reaches the 10001 branch
					// in onActivityResult.
					mainActivity.startActivityForResult(Games.Achievements.getAchievementsIntent(getApiClient()), RC_REQUEST);
				} catch (Exception ex) {
					signOut();
				}
			}

		};

		mainActivity.runOnUiThread(task);
	}

	public void showLeaderboardsView() {
		if (!signedIn) {
			ZLog.error(TAG, "showLeaderboards error, not signed in");
			return;
		}

		Runnable task = new Runnable() {

			@Override
			public void run() {
				try {
					mainActivity.startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(getApiClient()), RC_REQUEST);
				} catch (Exception ex) {
					signOut();
				}
			}

		};

		mainActivity.runOnUiThread(task);
	}

	/**
	 * Acts as a toggle: ignored while a sign-in is in flight, otherwise it signs out or starts
	 * sign-in, each on the UI thread.
	 */
	public void signInButtonPressed() {
		if (working) {
			ZLog.info(TAG, "signInButtonPressed, working");
			return;
		}

		if (signedIn) {
			Runnable task = new Runnable() {

				@Override
				public void run() {
					signOut();
				}
			};

			mainActivity.runOnUiThread(task);
		} else {
			Runnable task = new Runnable() {
				@Override
				public void run() {
					beginUserInitiatedSignIn();
				}
			};
			mainActivity.runOnUiThread(task);
		}
	}

	@Override
	public void zOnDestroy() {

	}

	@Override
	public void zOnPause() {

	}

	@Override
	public void zOnResume() {
		// Clears the flag so that cancellations after resume are handled by the helper as normal.
		skipCancelResolution = false;
	}

	
	
	/**
	 * Receives update results rather than load results. A non-OK status is dropped silently; an OK
	 * status reloads all achievements and pushes them to native code.
	 */
	private final ResultCallback<Achievements.UpdateAchievementResult> loadAchievementsCallback = new ResultCallback<Achievements.UpdateAchievementResult>() {
		public void handleUpdateAchievementResult(Achievements.UpdateAchievementResult updateAchievementResult) {
			if (updateAchievementResult.getStatus().getStatusCode() != GamesStatusCodes.STATUS_OK) {
				return;
			}

			// refresh achievements
			loadAchievements(true);
		}

		public void onResult(Achievements.UpdateAchievementResult updateAchievementResult) {
			handleUpdateAchievementResult(updateAchievementResult);
		}
	};

	
	/**
	 * Returns the live list rather than a copy; readers should hold the lock from
	 * getAchievementsLock, as the instance methods do.
	 */
	static ArrayList getAchievements(ZGooglePlayServices owner) {
		return owner.achievements;
	}

	static Lock getAchievementsLock(ZGooglePlayServices owner) {
		return owner.achievementsLock;
	}

	static Map getIdToName(ZGooglePlayServices owner) {
		return owner.idToName;
	}
	
	static ResultCallback getLoadAchievementsCallback(
			ZGooglePlayServices owner) {
		return owner.loadAchievementsCallback;
	}
	
	static Activity getMainActivity(ZGooglePlayServices owner) {
		return owner.mainActivity;
	}

	static void callInvokeUpdateAchievement(ZGooglePlayServices owner,
			ZAchievement achiem) {
		owner.invokeUpdateAchievement(achiem);
	}

	static void callLoadAchievements(ZGooglePlayServices owner, boolean notifyChanges) {
		owner.loadAchievements(notifyChanges);
	}

	static void callSignOut(ZGooglePlayServices owner) {
		owner.signOut();
	}

	static void callUpdateAchievement(ZGooglePlayServices owner,
			ZAchievement achiem) {
		owner.updateAchievement(achiem);
	}

}
