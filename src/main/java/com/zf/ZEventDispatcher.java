/*
 * Keeps a single pending integer event id that a producer sets and a consumer reads, optionally
 * clearing it. A new add overwrites an unread one, and clearing leaves 0.
 */
package com.zf;

import android.content.Context;

import com.zf3.core.ZLog;

public class ZEventDispatcher
{
    /**
     * Static, so every dispatcher instance shares this one slot.
     */
    private static int event;
    private Context context;

    public ZEventDispatcher(Context context)
    {
        this.context = context;
    }
    
    public void addEvent(int eventID)
    {
    	event = eventID;
    	ZLog.debug("Event Dispatcher", "event added: " + eventID);
    }
    
    public void clearEvent()
    {
    	ZLog.debug("Event Dispatcher", "event cleared");
    	event = 0;
    }
    
    public int getNextEvent(boolean clear)
    {
    	int id = event;
    	
        ZLog.debug("Event Dispatcher", "event id read: " + id);

    	if(clear)
    		clearEvent();
    	
    	return id;
    }    
}
