/*
 * Bridges Branch deep-link sessions and referral rewards to native game code. The constructor
 * stores the activity, GL view and system info in static fields, which the static reward, redeem
 * and tracking methods read, so an instance must be built first. onStart opens a Branch session,
 * identifies the user by Android ID if needed, and passes the link data to native code on the GL
 * thread, where the inited flag is set. Each resume schedules a reward refresh that reports
 * positive bucket balances to native code.
 */
package com.zaldelix.ctr2;

import android.opengl.GLSurfaceView;
import androidx.fragment.app.FragmentActivity;

import com.zf3.core.ZLog;
import com.zf.ZLifecycleListener;
import com.zf.modules.device.ZSystemInfo;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import org.json.JSONObject;

public class BranchHelper implements ZLifecycleListener {

	public BranchHelper(FragmentActivity activity, GLSurfaceView view,  ZSystemInfo info) {
		m_activity = activity;
		m_view = view;
		m_info = info;
	}
	
	
	public void onStart() {
		// inited becomes true only after a successful session has reached the GL thread, so a
		// start before that, or after an error, opens the session again.
		if (!inited) {
			Branch branch = Branch.getInstance(m_activity.getApplicationContext());
			branch.initSession(new Branch.BranchReferralInitListener() {
				@Override
				public void onInitFinished(final JSONObject referringParams, BranchError error) {
					if (error == null) {
						Branch branch = Branch.getInstance();
						if (!branch.isUserIdentified()) {
							branch.setIdentity(m_info.getAndroidId());
						}						
						ZLog.debug("Branch", "deep link data: " + referringParams.toString());
						m_view.queueEvent(new Runnable() {
							@Override
							public void run() {						
								nativeBranchInitFinished(referringParams.toString());
								inited = true;
							}
						});
					} else {
						ZLog.error("Branch", error.getMessage());
					}
				}
			}, m_activity.getIntent().getData(), m_activity);
		}
	}

	
	@Override
	public void zOnResume() {
		updateRewards();
	}

	@Override
	public void zOnPause() {
		
	}

	@Override
	public void zOnDestroy() {
		
	}
	
	/**
	 * Waits one second on a new thread, then loads rewards on the UI thread; nothing is loaded
	 * unless the session has finished and the user is identified.
	 */
	public static void updateRewards() {
		new Thread( new Runnable() {
			@Override
			public void run() {
				// Short delay before querying reward balances
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {}
				
				// An interrupted sleep is ignored, so the load simply starts sooner.
				m_activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (inited && Branch.getInstance(m_activity.getApplicationContext()).isUserIdentified()) {
							Branch.getInstance(m_activity.getApplicationContext()).loadRewards(new Branch.BranchReferralStateChangedListener() {
								@Override
								public void onStateChanged(boolean changed, BranchError error) {							
									if (error ==  null) {
										try {
											Branch branch = Branch.getInstance(m_activity.getApplicationContext());
											final JSONObject rewards = new JSONObject();
											// Only buckets with a positive balance are included:
											// Bombs at 3 and Teleports at 0 give {"Bombs":3}, and
											// all-zero balances give {}.
											for (String key: bucket) {
												int balance  = branch.getCreditsForBucket(key);
												if (balance > 0) {
													rewards.put(key, balance);									
												}
											}									
											m_view.queueEvent(new Runnable() {
												@Override
												public void run() {
													nativeSetBranchReward(rewards.toString());
												}
											});
										} catch (Exception ex) {
											ex.printStackTrace();
										}
									} else {
										ZLog.debug("Branch", "Load rewards error: " + error);	
									}
								}
							});
						}
					}
				});
			}
		}).start();
	}
	

	/**
	 * Subtracts count credits from the named bucket in Branch; relies on the constructor having
	 * set m_activity.
	 */
	public static void redeemReward(String key, int count) {
		ZLog.debug("Branch", "reward " + key + " " + count + " redeemed");
		Branch.getInstance(m_activity.getApplicationContext()).redeemRewards(key, count);
	}
	
	
	public static void trackEvent(String event) {
		ZLog.debug("Branch", "event " + event + " tracked");
		// Records the named action with Branch for the current user.
		Branch.getInstance(m_activity.getApplicationContext()).userCompletedAction(event);
	}
	
	
	private static ZSystemInfo m_info;
	private static FragmentActivity m_activity;
	private static GLSurfaceView m_view;
	/**
	 * Written on the GL thread and read on the UI thread.
	 */
	private static boolean inited = false;
	
	private static native void nativeBranchInitFinished(String linkData);
	private static native void nativeSetBranchReward(String rewards);
	
	// Reward buckets whose balances are reported to native code
	private static String bucket[] = new String[] {
		"CandyRain",
		"Teleports",
		"Balloons",
		"Bombs",
		"Solutions",
		"PowerupPack",
		"FluffyHat",
		"HeroMask", 
		"GoldenCrown",
		"CozyWinterHat",
		"OriginalCandy",
		"JellyCandy",
		"HypnoticLollipop",
		"ChocolateTruffle",
		"GingerCookie",
		"BubbleTrace",
		"LightningTrace",
		"MagicTrace",
		"SnowflakeTrace",
		"CutieSet",
		"SuperheroSet",
		"RoyalSet",
		"ChristmasSet",
	};
}
