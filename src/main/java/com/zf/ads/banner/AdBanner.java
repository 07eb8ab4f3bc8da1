package com.zf.ads.banner;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.widget.RelativeLayout;

/**
 * Subclasses load ads and report through onBannerLoaded and onBannerFailed, which reach native
 * code on the GL thread.
 */
public abstract class AdBanner {
	public enum AdType {
		/**
		 * Undefined type
		 */
		UNDEFINED,
		/**
		 * Direct Ad
		 */
		DIRECT,
		/**
		 * Native Ad
		 */
		NATIVE,
		/**
		 * Ad from ad network
		 */
		NETWORK;
		
		/**
		 * Values match ordinal(): 1 DIRECT, 2 NATIVE, 3 NETWORK, anything else UNDEFINED, so
		 * fromInt(t.ordinal()) returns t.
		 */
		public static AdType fromInt(int value) {
			switch (value) {
				case 1: return DIRECT;
				case 2: return NATIVE;
				case 3: return NETWORK;
			}
			return UNDEFINED;
		}
	}

	protected Activity activity;
	protected RelativeLayout layout;
	protected RelativeLayout.LayoutParams layoutParams;
	protected AdType adType;
	protected GLSurfaceView glView;

	/**
	 * Banners start visible; this class only stores the flag.
	 */
	private boolean visible = true;

	/**
	 * Call native listener to notify about loaded ad
	 */
	protected static native void nativeBannerLoaded(int type);
	
	/**
	 * Call native listener to notify about failed ad
	 */
	public static native void nativeBannerFailed(int type);
	
	public AdBanner(Activity activity, AdType adType) {
		super();
		this.activity = activity;
		this.adType = adType;
		// 默认添加布局
		layoutParams = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.ABOVE);
		// By default the banner sits at the bottom centre at its wrapped size.
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		layoutParams.alignWithParent = true;
	}
	
	

	/**
	 * @return ad type
	 */
	public AdType getAdType() {
		return adType;
	}



	public void setGlView(GLSurfaceView glView) {
		this.glView = glView;
	}



	/**
	 * Load ad
	 */
	public abstract void load();
	
	/**
	 * Returns <code>true</code> if loaded ad is ready to be displayed.
	 * 
	 * @return <code>true</code> if ready to show
	 */
	public abstract boolean isReady();
	
	


	public boolean isVisible() {
		return visible;
	}



	public void setVisible(boolean visible) {
		this.visible = visible;
	}



	/**
	 * Set the layout the ad view is placed on
	 */
	public void setLayout(RelativeLayout layout) {
		this.layout = layout;
	}
	
	/**
	 * Remove all listeners from the ad. Ad shouldn't destroy itself here.
	 */
	public void onDestroy() {}

	/**
	 * Should start ad
	 */
	public void onStart() {
		
	}
	
	/**
	 * Should pause ad
	 */
	public void onPause() {
		
	}
	
	/**
	 * Should resume ad
	 */
	public void onResume() {
		
	}
	
	/**
	 * Call from extending class to notify about successfully loaded ad
	 */
	protected void onBannerLoaded() {
		// With no GL view set, the notification is silently dropped.
		if(this.glView != null){
			this.glView.queueEvent(new Runnable() {
				@Override
				public void run() {
					// Native side gets the ordinal, 0 for UNDEFINED through 3 for NETWORK.
					nativeBannerLoaded(adType.ordinal());
				}
			});
		}
	}
	
	/**
	 * Call from extending class to notify about ad loading fail
	 */
	protected void onBannerFailed() {
		if(this.glView != null){
			this.glView.queueEvent(new Runnable() {
				@Override
				public void run() {
					nativeBannerFailed(adType.ordinal());
				}
			});
		}
	}
}
