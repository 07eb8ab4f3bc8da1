/*
 * Wraps a PublisherAdView that has already loaded as a regular banner, which the base class shows,
 * hides and destroys. The constructor sizes the view with the base class layout params and
 * subscribes to the service locator's event bus, so that game activity pause, resume and destroy
 * events reach the view. On the UI thread it installs a listener that reports an opened ad as a
 * click. Destruction unregisters from the bus, then on the UI thread removes and destroys the view
 * and clears the field that the pause and resume handlers check for null.
 */
package com.ixvotix.dfp.regularbanner;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.ixvotix.core.ZAdContext;
import com.ixvotix.core.regularbanner.AndroidRegularBanner;
import com.zf3.core.ZLog;
import com.zf.ServiceLocator;
import com.zf3.core.events.GameActivityOnDestroyCalled;
import com.zf3.core.events.GameActivityOnPauseCalled;
import com.zf3.core.events.GameActivityOnResumeCalled;

import org.greenrobot.eventbus.Subscribe;

@SuppressWarnings("unused")
public class DfpRegularBanner extends AndroidRegularBanner {
	private static final String TAG = "DfpBanner(Java)";

	/**
	 * Owned by this banner from construction on; it becomes null only after the UI-thread teardown
	 * in destroyBanner.
	 */
	private PublisherAdView m_view;

	public DfpRegularBanner(ZAdContext context, PublisherAdView view) {
		super(context);

		m_view = view;
		m_view.setLayoutParams(getLayoutParams());

		// Register for game activity lifecycle events.
		ServiceLocator.getInstance().getEventBus().register(this);

		// The listener is attached on the UI thread, so a click can only be reported after this
		// runnable has run.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				m_view.setAdListener(new DfpAdListener());
			}
		});
	}

	public void showBanner() {
		ZLog.error(TAG, "show");
		super.showBanner(m_view);
	}

	public void hideBanner() {
		ZLog.error(TAG, "hide");
		super.hideBanner(m_view);
	}

	@Override
	public void destroyBanner() {
		ZLog.error(TAG, "destroy");
		super.destroyBanner();
		// A destroyed banner hears no more lifecycle events, however it was destroyed.
		ServiceLocator.getInstance().getEventBus().unregister(this);

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A second destroyBanner call finds the field already cleared and skips the
				// removal and destroy.
				if (m_view != null) {
					removeView(m_view);
					m_view.destroy();
					m_view = null;
				}
			}
		});
	}

	@Override
	protected native void nativeOnClick();

	@Subscribe
	public void onPause(GameActivityOnPauseCalled event) {
		if (m_view != null) {
			m_view.pause();
		}
	}

	@Subscribe
	public void onResume(GameActivityOnResumeCalled event) {
		if (m_view != null) {
			m_view.resume();
		}
	}

	/**
	 * When the game activity is destroyed, the banner tears itself down through the same
	 * destroyBanner path as an explicit destroy.
	 */
	@Subscribe
	public void onDestroy(GameActivityOnDestroyCalled event) {
		ServiceLocator.getInstance().getEventBus().unregister(this);
		destroyBanner();
	}

	/**
	 * Treats the SDK's ad-opened callback as the click signal and forwards it to the base class
	 * onClick.
	 */
	private class DfpAdListener extends AdListener {
		@Override
		public void onAdOpened() {
			ZLog.error(TAG, "Click!");
			DfpRegularBanner.this.onClick();
		}
	}
}
