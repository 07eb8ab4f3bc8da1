/*
 * Interface over a game network's sign-in, achievement reports and leaderboard screens. It also
 * has queries that tell the engine which report styles and notification settings the network
 * supports.
 */
package com.zf.socialgamingnetwork;

/**
 * What the engine reaches through the view's "gameNetwork" key: sign-in, achievements and
 * leaderboards.
 */
public interface AchievementService {
	void signInButtonPressed();

	boolean isPlayerLoggedIn();

	boolean isSignInButtonNeeded();

	String playerId();

	boolean reportAchievementUnlock(String achiemName);

	boolean reportAchievementValue(String achiemName, int increment);

	boolean reportAchievementPercent(String achiemName, double percent);

	int getLockedAchievementsCount();

	void reportScoreForCategory(int value, String category);

	void showAchievementsView();

	void showLeaderboardsView();

	void resetAchievements();

	boolean isIncremental();

	boolean isPercentTypeAvailable();

	boolean isSyncModeAvailable();

	boolean areAchievementNotificationsDisabled();

	void disableAchievementNotifications();
}
