/*
 * Keeps one process-wide instance that holds Android UI handles (activity, application context, GL
 * surface view, main layout), a service map keyed by class, and an EventBus installed as the
 * default bus. Services are stored and looked up under the instance's lock, and registering by
 * object also posts that object on the bus. Work reaches the GL thread through runOnWorkerThread,
 * which logs and drops the runnable until a non-null view has been set.
 */
package com.zf;

import android.app.Activity;
import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.widget.RelativeLayout;

import java.util.HashMap;
import java.util.Map;

public class ServiceLocator 
{
	private Activity m_activity = null;
	private Context m_globalContext = null;
	private GLSurfaceView m_glView = null;
	private RelativeLayout m_mainLayout = null;
	private static final ServiceLocator m_instance = new ServiceLocator();
	private static final String TAG = "ServiceLocator";
	
	/**
	 * Registering the same class again replaces the earlier entry.
	 */
	private final Map<Class<?>, Object> m_services = new HashMap<Class<?>, Object>();
	
	// Installed as EventBus.getDefault(), so every subscriber shares this one bus.
	private final org.greenrobot.eventbus.EventBus m_eventBus = org.greenrobot.eventbus.EventBus.builder()
	.logNoSubscriberMessages(false).sendNoSubscriberEvent(false)
	.installDefaultEventBus();
	
	private ServiceLocator()
	{
		
	}
	
	public static ServiceLocator instance() {
		return m_instance;
	}
	
	public static ServiceLocator getInstance() {
		return m_instance;
	}
	
	public void init(Activity activity) {
		setActivity(activity);
	}
	
	public synchronized void register(Class<?> type, Object service) {
		m_services.put(type, service);
	}
	
	public void registerService(Class<?> type, Object service) {
		register(type, service);
	}
	
	/** Registers the object under its own class and announces it on the bus. */
	public void register(Object service) {
		// The key is the runtime class, so get with a superclass or interface type will not find
		// this object.
		register(service.getClass(), service);
		m_eventBus.post(service);
	}
	
	@SuppressWarnings("unchecked")
	public synchronized <T> T get(Class<T> type) {
		// Returns null when nothing is registered for the type; the cast is unchecked.
		return (T) m_services.get(type);
	}
	
	public <T> T getService(Class<T> type) {
		return get(type);
	}
	
	public synchronized void clear() {
		m_services.clear();
	}
	
	public Context getContext() {
		return m_globalContext;
	}
	
    public org.greenrobot.eventbus.EventBus getEventBus() {
        return m_eventBus;
    }
	
	public Activity getActivity() {
		return m_activity;
	}
	
	public Context getGlobalContext() {
		return m_globalContext;
	}
	
	public void setActivity(Activity activity){
		m_activity = activity;
		// Only the first activity supplies the application context unless setGlobalContext is
		// called; a null activity throws here.
		if (m_globalContext == null){
			setGlobalContext(activity.getApplicationContext());
		}
	}
	
	public void setGlobalContext(Context context){
		m_globalContext = context;
	}
	
	public void setGLSurfaceView(GLSurfaceView glView){
		m_glView = glView;
	}
	
	public GLSurfaceView getGLSurfaceView(){
		return m_glView;
	}

	public boolean isWorkerThreadReady() {
		return (m_glView!=null);
	}

	public void runOnWorkerThread(Runnable runnable){
		if (!isWorkerThreadReady()) {
			Log.e(TAG, "Worker thread is not ready.");
			return;
		}
		// queueEvent runs the runnable on the GL rendering thread.
		m_glView.queueEvent(runnable);
	}
	
	public void setMainViewLayout(RelativeLayout layout){
		m_mainLayout = layout;
	}
	
	public RelativeLayout getMainViewLayout() {
		return m_mainLayout;
	}
	
}
