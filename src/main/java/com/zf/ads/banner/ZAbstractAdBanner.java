/*
 * Implements BannerListener with empty setup, show and hide; only bannerLoaded acts, by calling a
 * native method.
 */
package com.zf.ads.banner;

public class ZAbstractAdBanner implements BannerListener {

	@Override
	public void setup() {

	}

	@Override
	public void show() {

	}

	@Override
	public void hide() {

	}

	@Override
	public void bannerLoaded() {
		nativeBannerLoaded();
	}
	
	protected native void nativeBannerLoaded();

}
