/*
 * Immutable value object; the int constructor turns a step count into a float, so all progress is
 * read through getProgress.
 */
package com.zf.socialgamingnetwork;

/**
 * One achievement's state as handed to the engine: its name, whether it is unlocked, and its
 * progress (steps done, or a fraction).
 */
public class ZAchievement {
	private final String name;
	private final boolean unlocked;
	private final float progress;

	/**
	 * Example: 3 steps are stored as 3.0f; counts above 2^24 lose precision as floats.
	 */
	public ZAchievement(String name, boolean unlocked, int progress) {
		this(name, unlocked, (float) progress);
	}

	public ZAchievement(String name, boolean unlocked, float progress) {
		this.name = name;
		this.unlocked = unlocked;
		this.progress = progress;
	}

	public String getName() {
		return name;
	}

	public boolean isUnlocked() {
		return unlocked;
	}

	public float getProgress() {
		return progress;
	}
}
