/*
 * Gathers event properties in one shared map and sends them to Mixpanel with an event name, then
 * empties the map, so an event's set calls must come before its track call. It listens on the
 * default EventBus, flushing queued data when the game activity pauses and, on destroy, flushing
 * and unregistering.
 */
package com.zf3.analytics;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.zf.ServiceLocator;
import com.zf3.core.events.GameActivityOnDestroyCalled;
import com.zf3.core.events.GameActivityOnPauseCalled;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class MixpanelAnalyticsConsumer
{
	private MixpanelAPI mixpanel;
	/**
	 * Repeating a key overwrites its earlier value; entries last until track or
	 * clearPendingParams.
	 */
	private Map<String, Object> pendingParams;
	
	public MixpanelAnalyticsConsumer(String token)
	{
		mixpanel = MixpanelAPI.getInstance(ServiceLocator.getInstance().getContext(), token);
		pendingParams = new HashMap<String, Object>();
		
		EventBus.getDefault().register(this);
	}

	@Subscribe
	public void onApplicationWillSuspend(GameActivityOnPauseCalled event)
	{
		this.mixpanel.flush();
	}
	
	@Subscribe
	public void onApplicationWillTerminate(GameActivityOnDestroyCalled event)
	{
		this.mixpanel.flush();
		
		EventBus.getDefault().unregister(this);
	}
	
	public void clearPendingParams()
	{
		pendingParams.clear();
	}
	
	public void setInt64Param(String key, long value) 
	{
		pendingParams.put(key, value);
	}

	public void setBoolParam(String key, boolean value) 
	{
		pendingParams.put(key, value);
	}

	public void setStringParam(String key, String value) 
	{
		pendingParams.put(key, value);
	}

	public void setDoubleParam(String key, double value) 
	{
		pendingParams.put(key, value);
	}

	public void track(String eventName) 
	{
		mixpanel.trackMap(eventName, pendingParams);
		// Clearing here keeps one event's properties from carrying over into the next.
		pendingParams.clear();
	}
}
