/*
 * Hosts the game's OpenGL ES 2 surface and connects the Android side to the native engine. The
 * constructor builds the platform services, stores them in a ZJNIManager under string keys for the
 * renderer, and registers some of them as lifecycle or activity-result listeners. Activity
 * callbacks go to those listeners and to the renderer, whose native calls are queued onto the GL
 * thread. The active, focused and in-call flags together decide when the renderer pauses or
 * resumes. onPause and onDestroy block the caller until the GL thread has run the work queued
 * before them.
 */
package com.zf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.hardware.SensorEvent;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.DisplayCutout;
import android.view.MotionEvent;
import android.view.WindowInsets;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.zaldelix.ctr2.BranchHelper;
import com.zf3.billing.google.GoogleIapManager;
import startup.StartupTasks;
import tracking.MyFirebaseAnalytics;

import com.zf.cloudstorage.CloudFlushable;
import com.zf.cloudstorage.GoogleSavedGamesCloudStorage;
import com.zf.cloudstorage.ZNativeCloudStorageDelegate;
import com.zf.font.ZFontGeneratorFactory;
import com.zf.modules.device.ZSystemInfo;
import com.zf.pushes.ZPushes;
import com.zf.pushes.ZPushesLocalScheduler;
import com.zf.socialgamingnetwork.AchievementService;
import com.zf.socialgamingnetwork.ZFacebook;
import com.zf.socialgamingnetwork.ZGooglePlayServices;
import com.zf.youtube.ZYoutube;
import com.zf.ytplayer.ZWebPlayer;

import java.util.ArrayList;

public abstract class ZView extends GLSurfaceView {

	/**
	 * Keys under which services are stored in jniManager. setRenderer hands that manager to the
	 * renderer, and methods here fetch entries back with the same keys.
	 */
	public static final String AnalyticsJNIKey = "analytics";
	public static final String ActivitiesJNIKey = "activities";
	public static final String WebPlayerJNIKey = "webPlayer";
	public static final String WidgetAccessorJNIKey = "widgetAccessor";
	public static final String FacebookJNIKey = "facebook";
	public static final String GameNetworkJNIKey = "gameNetwork";
	public static final String PushManagerJNIKey = "pushManager";
	public static final String RewardsJNIKey = "rewards";
	public static final String SaveManagerJNIKey = "saveManager";
	public static final String KeyboardManagerJNIKey = "keyboardManager";
	public static final String EventDispatcherJNIKey = "eventDispatcher";
	public static final String SoundPlayerJNIKey = "soundPlayer";
	public static final String VideoPlayerJNIKey = "videoPlayer";
	public static final String BillingManagerJNIKey = "billing";
	public static final String FontGeneratorFactoryJNIKey = "fontGeneratorFactory";
	public static final String MygamezHelperJNIKey = "mygamez";
	public static final String ReviewRequestJNIKey = "reviewRequest";
	public static final String PushLocalScheduler = "pushLocalScheduler";
	public static final String YoutubeServiceJNIKey = "youtubeService";
	public static final String pushesGCMJNIKey = "pushesGCM";

	protected ZJNIManager jniManager;
	protected FragmentActivity activity;
	/**
	 * These receive zOnResume, zOnPause and zOnDestroy in insertion order: pushes, Play Games,
	 * analytics, rewards.
	 */
	protected ArrayList<ZLifecycleListener> lifecycle = new ArrayList<>();
	/**
	 * Each activity result is offered in the order Play Games, YouTube, Facebook until one returns
	 * true.
	 */
	protected ArrayList<ActivityResultListener> onActivityResultListeners = new ArrayList<>();
	protected ZRenderer renderer;
	protected ZAnalytics analytics;
	protected AchievementService gameNetwork;
    protected GoogleIapManager billingManager;
	protected ZFontGeneratorFactory fontGeneratorFactory;
	private final ZGooglePlayServices playServices;
	private final BranchHelper rewards;

	private CallStateListener phoneStateListener;
	protected RelativeLayout mainLayout;

	private final Preferences prefs;
	/**
	 * Last window focus state; renderer pause and resume from lifecycle calls happen only while
	 * this is true.
	 */
	private boolean focused=false;
	/**
	 * True from construction and again after onResume, false after onPause. Focus changes and call
	 * events touch the renderer only while this is set.
	 */
	private boolean active=true;

	//native function
	private native void nativeInitLog();


	public ZView(final FragmentActivity activity, RelativeLayout mainLayout) {
		super(activity);
		this.activity = activity;
		this.mainLayout=mainLayout;

		getHolder().setFormat(PixelFormat.OPAQUE);


		MyFirebaseAnalytics.init(activity.getApplicationContext(), "ctr2");

		try{
			// Keeps the EGL context across pauses; a failure is only printed, and construction
			// continues.
			setPreserveEGLContextOnPause(true);
		}catch(Exception e){e.printStackTrace();}

		setEGLContextClientVersion(2);
		// Requests 8-bit red, green, blue and alpha channels, a 16-bit depth buffer and an 8-bit
		// stencil buffer.
		setEGLConfigChooser(8, 8, 8, 8, 16, 8);	

		// dead thread controller
		ZDeadThreadController deadThreadController=new ZDeadThreadController();
		// Replaces the process-wide default handler, so uncaught exceptions on threads without
		// their own handler go to ZDeadThreadController, whose handler map starts empty here.
		Thread.setDefaultUncaughtExceptionHandler(deadThreadController);

		// Service locator
		ServiceLocator.getInstance().init(activity);
		ServiceLocator.getInstance().register(GLSurfaceView.class, this);
		ServiceLocator.getInstance().register(RelativeLayout.class, mainLayout);

		// Create JNI Manager and populate it
		nativeInitLog();
		StartupTasks.run();
		jniManager = new ZJNIManager();
		ZEventDispatcher dispatcher=new ZEventDispatcher(activity);

		jniManager.put(EventDispatcherJNIKey, dispatcher);
		jniManager.put(WidgetAccessorJNIKey, new ZWidgetAccessor(activity));



        ZSoundPlayer soundplayer=new ZSoundPlayer(activity.getAssets());

		phoneStateListener=new CallStateListener(this,soundplayer);

		// The listener is created either way, so isInCall stays false and the pause logic still
		// works when the permission is missing; it is just never registered.
		if(ContextCompat.checkSelfPermission(activity,Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
			TelephonyManager telephonyManager=((TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE));
			telephonyManager.listen(phoneStateListener,PhoneStateListener.LISTEN_CALL_STATE);
		}



        jniManager.put(SoundPlayerJNIKey, soundplayer);

		ZVideoPlayer videoplayer=new ZVideoPlayer(activity);
        jniManager.put(VideoPlayerJNIKey, videoplayer);

		ZWebPlayer webPlayer=new ZWebPlayer(activity);
		jniManager.put(WebPlayerJNIKey, webPlayer);

		ZActivities activitiesHelper=new ZActivities(activity);
		jniManager.put(ActivitiesJNIKey, activitiesHelper);

		ZSystemInfo systemInfo=ServiceLocator.getInstance().get(ZSystemInfo.class);

		prefs=ServiceLocator.getInstance().get(Preferences.class);	
		
		//Push manager
		lifecycle.add(new ZPushes());

		// Game network (Google)
		playServices = new ZGooglePlayServices(activity, 1, this);
		gameNetwork = playServices;
		lifecycle.add(playServices);
		onActivityResultListeners.add(playServices);
		
		//Save Manager
		GoogleSavedGamesCloudStorage saveMan = new GoogleSavedGamesCloudStorage(playServices.getServicesHelper(), this, new ZNativeCloudStorageDelegate());
		jniManager.put(SaveManagerJNIKey, saveMan);

		// Analytics

        analytics=new ZAnalytics(activity, systemInfo, prefs);
        jniManager.put(AnalyticsJNIKey, analytics);
		lifecycle.add(analytics);

		// Deep links and rewards
		rewards = new BranchHelper(activity, this, systemInfo);
		jniManager.put(RewardsJNIKey, rewards);
		lifecycle.add(rewards);

		// Font Generator
		fontGeneratorFactory=new ZFontGeneratorFactory();
		jniManager.put(FontGeneratorFactoryJNIKey, fontGeneratorFactory) ;

        // gameNetwork was set to playServices just above, so this branch is taken.
        if (gameNetwork != null)
            jniManager.put(GameNetworkJNIKey, gameNetwork);

		ZYoutube youtube = new ZYoutube(activity, this, mainLayout);
		jniManager.put(YoutubeServiceJNIKey, youtube);
		onActivityResultListeners.add(youtube);
		ZFacebook facebook = new ZFacebook(activity, this);
		jniManager.put(FacebookJNIKey, facebook);
		onActivityResultListeners.add(facebook);

		// Native review request
		ZReviewRequest reviewRequest = new ZReviewRequest(activity, this);
		jniManager.put(ReviewRequestJNIKey, reviewRequest);

		ZPushesLocalScheduler pushLocalScheduler = new ZPushesLocalScheduler(activity);
		jniManager.put(PushLocalScheduler, pushLocalScheduler);//Push manager
	}

	
	public void setDebugMenuEnabled(boolean enable) {
	}
	
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		focused=hasFocus;
		// Focus gains and losses drive the renderer only while active; when inactive, onResume
		// does the resume instead.
		if(active && hasFocus)resumeRenderer();
		if(active && !hasFocus)pauseRenderer();
	}

	
	public void setIntentInterpreter(IntentInterpreter interpreter) {
		ZWidgetAccessor widgetAccessor=(ZWidgetAccessor)jniManager.get(WidgetAccessorJNIKey);
		if(widgetAccessor!=null)widgetAccessor.setIntentInterpreter(interpreter);	
	}

	public void addEvent(final int event){
		ZEventDispatcher dispatcher=(ZEventDispatcher)jniManager.get(EventDispatcherJNIKey);
		dispatcher.addEvent(event);
	}

	@Override
	public void setRenderer(GLSurfaceView.Renderer renderer) {
		((ZRenderer)renderer).assetManager=activity.getResources().getAssets();
		this.renderer=(ZRenderer)renderer;
		this.renderer.jniManager=jniManager;
		super.setRenderer(renderer);
	}

	public void onStart() {
		analytics.onStart();
		playServices.onStart();
		rewards.onStart();
	}

	public void onRestart() {
	}

	@Override
	public WindowInsets onApplyWindowInsets (WindowInsets insets) {

		// Display cutouts exist from API 28. The safe insets go to native code in the order top,
		// bottom, left, right, and setRenderer must have run first, because renderer is
		// dereferenced here.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			DisplayCutout displayCutout = insets.getDisplayCutout();
			if(displayCutout != null){
				this.renderer.nativeSurfaceViewDisplayCutoutApplied(displayCutout.getSafeInsetTop(),
						displayCutout.getSafeInsetBottom(), displayCutout.getSafeInsetLeft(),
						displayCutout.getSafeInsetRight());
			}
		}
		return insets;
	}

	@Override
	public void onResume() {
		// Listeners resume before the GL surface does.
		for(ZLifecycleListener listener:lifecycle){
			listener.zOnResume();
		}	
		super.onResume();
		// Resumes only when returning from onPause with no call active. If focus has not returned
		// yet, onWindowFocusChanged resumes once it does. Example: pausing and resuming while
		// focused gives exactly one nativeOnPause and one nativeOnResume.
		if(active==false && phoneStateListener.isInCall()==false){
			
			if(focused){
				resumeRenderer();
			}
			
		}
		active=true;
	}

	@Override
	public void onPause() {
		// During a call, callStarted has already paused the renderer, so it is not paused again.
		if(phoneStateListener.isInCall()==false && active==true){//only if no call is enabled
			
			if(focused){
				pauseRenderer();
			}
		}
		active = false;
		
		for(ZLifecycleListener listener:lifecycle){
			listener.zOnPause();
		}

		// Queues a marker on the GL thread and waits for it. The queue runs in order, so the
		// nativeOnPause queued above has finished before super.onPause stops the GL thread. The
		// wait rechecks every second and ignores interrupts.
		final boolean[] paused = new boolean[1];
		queueEvent(new Runnable() {
			@Override
			public void run() {
				synchronized(paused) {
					paused[0] = true;
					paused.notify();
				}
			}
		});

		synchronized (paused) {
			while (paused[0] == false) {
				try {
					paused.wait(1000);
				} catch (InterruptedException ignored) {
				}
			}
			super.onPause();
		}
	}
	
	public void pauseRenderer(){
			// Runs on the GL thread, pausing native code and dropping queued touch input.
			queueEvent(new Runnable(){
	            public void run() {
            		renderer.nativeOnPause();
            		renderer.clearTouchQueue();
	            }
	        });
		
	}
	
	public void callStarted(){
		// While inactive, onPause has already paused the renderer, and onResume checks the call
		// flag itself.
		if(active==true){
			pauseRenderer();
		}
	}
	
	public void callFinished(){
		if(active==true){
			resumeRenderer();
		}		
	}

	public void onStop() {
		analytics.onStop();
		playServices.onStop();
	}

	public void onDestroy() {
		// Uses the same handshake as onPause, but the marker also runs nativeOnDestroy, and the
		// wait has no timeout, so this blocks until the GL thread executes it.
		final boolean[] destroyed = new boolean[1];
		queueEvent(new Runnable() {
			@Override
			public void run() {
				synchronized(destroyed) {
					renderer.nativeOnDestroy();
					destroyed[0] = true;
					destroyed.notify();
				}
			}
		});
		
		TelephonyManager telephonyManager=((TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE));
		// Stops call-state updates; this runs even when the listener was never registered.
		telephonyManager.listen(phoneStateListener,PhoneStateListener.LISTEN_NONE);

		for(ZLifecycleListener listener:lifecycle)
			listener.zOnDestroy();

		synchronized(destroyed) {
			while (!destroyed[0]) {
				try {
					destroyed.wait();
				} catch (InterruptedException ignored) {}
			}
		}

		// Cleared only after native teardown has completed.
		ServiceLocator.getInstance().clear();

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return renderer.onTouchEvent(event);
	}

	public void onSensorChanged(SensorEvent event, int accuracy) {

		renderer.onSensorChanged(event, accuracy);
	}

	public void onNewIntent(Intent intent) {
	}

	
	public void resumeRenderer(){
		queueEvent(new Runnable() {
			@Override
			public void run() {
				renderer.nativeOnResume();
			}
		});
	}
	
	public void onBackPressed() {
		queueEvent(new Runnable() {
			@Override
			public void run() {
			// When native code does not consume Back, the activity finishes.
			if(renderer.nativeBackPressed()==false)activity.finish();
		}
		});
	}

	public void onMenuPressed() {
		queueEvent(new Runnable() {
			@Override
			public void run() {
			renderer.nativeMenuPressed();
		}
		});
	}

	/**
	 * Runs directly on the calling thread rather than being queued, so the Bundle is filled when
	 * this returns.
	 */
	public void saveState(Bundle outState) {
		renderer.nativeSaveState(outState);
	}

	public void restoreState(Bundle savedInstanceState) {
		renderer.nativeRestoreState(savedInstanceState);
	}

	public ZJNIManager getJNIManager() {
		return jniManager;
	}

	public Preferences getPreferences(){
		return prefs;
	}

	public void finishJobs() {
		// Flushes pending cloud saves; the stored save manager must implement CloudFlushable, or
		// the cast throws.
		CloudFlushable flushableNetwork = (CloudFlushable)jniManager.get(SaveManagerJNIKey);
		if(flushableNetwork != null)
			flushableNetwork.flush();
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Stops at the first listener that returns true; later listeners never see the result.
		for(ActivityResultListener listener:onActivityResultListeners){
			if(listener.onActivityResult(requestCode, resultCode, data)){//event has been consumed
				break;
			}
		}
	}
}
