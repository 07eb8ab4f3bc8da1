/*
 * Applies one percent report to the achievement list loaded by ReportPercentTask. It finds the
 * entry whose id equals the task's resource id and then unlocks it, increments it, or only pushes
 * its known state to the owner. A standard achievement is unlocked only when the requested percent
 * is above 99.9. An incremental one is raised by the missing share of its total steps. Server
 * updates reuse the owner's update callback, so each successful change starts a fresh load of all
 * achievements.
 */
package com.zf.socialgamingnetwork;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.Achievements;
import com.zf3.core.ZLog;

class ReportPercentCallback implements ResultCallback {
	
	ReportPercentCallback(ReportPercentTask task) {
		this.task = task;
	}
	
	final ReportPercentTask task;
	@Override
    public void onResult(Result result) {
    	// The cast expects a load-achievements result, which is what ReportPercentTask registers
    	// this callback for; any other Result would throw ClassCastException here, outside the
    	// try.
    	handleLoadAchievementsResult((Achievements.LoadAchievementsResult) result);
    }
	
	public void handleLoadAchievementsResult(Achievements.LoadAchievementsResult result) {
		AchievementBuffer buffer = null;
		try {
			// A non-OK status returns before the buffer is taken, so the finally block finds it
			// null and closes nothing.
			if (result.getStatus().getStatusCode() != GamesStatusCodes.STATUS_OK) return;
			buffer = result.getAchievements();
			for (Achievement achiem : buffer) {
				if (!achiem.getAchievementId().equals(task.resourceId)) {
					continue;
				}
				
				if (achiem.getState() != Achievement.STATE_UNLOCKED) {
					
						if (achiem.getType() == Achievement.TYPE_STANDARD) {
							// A standard achievement has no steps, so any percent at or below
							// 99.9, such as 50, is only logged and nothing is sent.
							if (task.percent > 99.9) {
								PendingResult<Achievements.UpdateAchievementResult> unlockResult = Games.Achievements.unlockImmediate(task.services.getApiClient(),task.resourceId);
								unlockResult.setResultCallback(ZGooglePlayServices.getLoadAchievementsCallback(task.services));
								ZLog.debug (ZGooglePlayServices.TAG, "unlocking achievement "+task.resourceId);
							} else {
								ZLog.debug (ZGooglePlayServices.TAG, "standard achievement "+task.resourceId+" can not be unlocked by "+Double.toString(task.percent)+" percent");
							}
						} else {
							double currentCount = achiem.getCurrentSteps();
							// For example, 3 of 10 steps gives 30.0 percent.
							double currentPercent = 100 * currentCount / achiem.getTotalSteps();
							if (currentPercent < task.percent) {
								// convert the missing percentage into a number of steps
								double delta = Math.round(achiem.getTotalSteps() * (task.percent - currentPercent) / 100);
								// Worked through: 10 total steps, 30 percent current and 45
								// requested gives 10 * 15 / 100 = 1.5, which rounds to 2 steps; a
								// request of 32 gives 0.2, which rounds to 0, so nothing is sent.
								if (delta > 0) {
									ZLog.debug (ZGooglePlayServices.TAG, "updating achievement "+task.resourceId+" ("+Double.toString(currentCount)+" steps) by "+Double.toString(delta)+"steps");
									PendingResult<Achievements.UpdateAchievementResult> incrementResult = Games.Achievements.incrementImmediate(task.services.getApiClient(),task.resourceId,(int) delta);
									incrementResult.setResultCallback(ZGooglePlayServices.getLoadAchievementsCallback(task.services));
								}
							} else {
								// The requested percent is not above current progress, so there is
								// no server call; the local list and native code receive the
								// current steps as a locked entry.
								ZGooglePlayServices.callUpdateAchievement(task.services,new ZAchievement(task.shortId,false,(int)currentCount));
							}
						}
					
				} else {
					// The achievement is already unlocked on the server, so only the local list
					// and native code are told, with no API call.
					ZGooglePlayServices.callUpdateAchievement(task.services,new ZAchievement(task.shortId,true,1.0f));
				}
				// Only the first entry with a matching id is handled.
				break;
			}
		} catch(Exception ex) {
			// Failures are logged and the report is dropped without retry.
			ZLog.exception (ZGooglePlayServices.TAG, "Failed to reportAchievementPercent", ex);
		} finally {
			// Released on every path, a failure included.
			if (buffer != null) buffer.close();
		}
	}
}
