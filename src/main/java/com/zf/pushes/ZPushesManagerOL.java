/*
 * Implements the lifecycle listener and a push-notification API covering initialization,
 * registration, app-tag updates and notification toggling. Each Java method body here is empty, so
 * these calls change no state and send nothing. The only values produced are an empty metadata
 * array and whatever the native getTags supplies.
 */
package com.zf.pushes;

import android.app.Activity;
import android.content.Context;

import com.zf.modules.device.ZSystemInfo;
import com.zf.ZLifecycleListener;
import com.zf.Preferences;
import com.zf.ZView;

import java.util.ArrayList;

public class ZPushesManagerOL implements ZLifecycleListener 
{
	/**
	 * Bound to a native library at run time; calling it before that library is loaded throws
	 * UnsatisfiedLinkError.
	 */
	public native String getTags();
	
	private final String PREFS_GCM_APP_VERSION = "GCM_app_version";
	private final String PREFS_GCM_REGID = "GCM_regid";
	protected volatile String appTags;
	protected volatile ArrayList<String> pushedMetaTags;
	private final Object appTagsLock = new Object();
	protected volatile Activity activity;
	protected volatile boolean inited = false;
	protected ZSystemInfo systemInfo;
	protected Preferences prefs;
	protected Context context;
	private volatile boolean initialized = false;
	private volatile String ourAppsTag = null;
	private final Object ourAppsLock = new Object();
	private String olAppId;
	private String olAuthKey;
	private String olPushChannel;
	private String gcmProjectId;
	private volatile ZView view = null;
	private volatile Runnable pendingRunnable = null;
	private final Object lock = new Object();
	private volatile boolean running = false;
	
	private static final String OUR_APPS_TAG = "our_games_installed";
	private static final String TAG = "ZPushesManagerOL";
	
	/**
	 * Runs nothing, so posting it to any thread has no effect.
	 */
	private final Runnable enable = new Runnable() 
	{
		@Override
		public void run() {
		}
	};
	
	private final Runnable disable = new Runnable() 
	{
		@Override
		public void run() {
		}
	};
	
	public void initialize(
			final Context context, 
			final Activity activity, 
			final Preferences prefs, 
			final ZSystemInfo systemInfo, 
			final ZView view)
	{
	}
	
	@Override
	public void zOnPause() {
	}

	@Override
	public void zOnResume() {
	}

	@Override
	public void zOnDestroy() {
	}
	
	/**
	 * Always returns a new zero-length array rather than null, so callers can loop over it without
	 * a null check.
	 */
	public String[] getPushedMetadata()
	{
		return new String[0];
	}
	
	public void enableNotifications(boolean enable) 
	{
	}
	
	public void updateAppsTag(String updatedTags) 
	{
	}
	  
	private void sendAppsTag(String tag)
	{
	}
	
	public void register()
	{
	}
}
