/*
 * Implementations receive the game's setup, show and hide calls, and bannerLoaded once an ad has
 * loaded.
 */
package com.zf.ads.banner;

/**
 * What a banner does when the game sets it up, shows or hides it, and hears when its ad has loaded.
 */
public interface BannerListener {
	void setup();

	void show();

	void hide();

	void bannerLoaded();
}
