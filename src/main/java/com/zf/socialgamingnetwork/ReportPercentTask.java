/*
 * Starts an asynchronous load of the player's achievements through the owner's API client and
 * hands the result to a ReportPercentCallback built from this task. That callback reads the four
 * fields, so they are fixed when the task is constructed.
 */
package com.zf.socialgamingnetwork;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.achievement.Achievements;
import com.zf3.core.ZLog;

class ReportPercentTask implements Runnable {
	ReportPercentTask(ZGooglePlayServices services, String resourceId, double percent,String shortId) {
		this.services = services;
		this.resourceId = resourceId;
		this.percent = percent;
		this.shortId = shortId;
	}
	
	final ZGooglePlayServices services;
	
	final String resourceId;
	final double percent;
	final String shortId;

	@Override
	public void run() {
		try {
			ReportPercentCallback callback = new ReportPercentCallback(this);
			// A false forceReload lets the load return cached data.
			PendingResult<Achievements.LoadAchievementsResult> result = Games.Achievements.load(services.getApiClient(),false);
			result.setResultCallback(callback);
			
		} catch(Exception e) {
			ZLog.error(ZGooglePlayServices.TAG,"Failed to reportAchievementPercent");
		}
		
	}
	
	
}
