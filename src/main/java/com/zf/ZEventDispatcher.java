package com.zf;

import android.content.Context;

import utils.Logger;

public class ZEventDispatcher
{
    /**
     * Static, so all instances share one slot. addEvent overwrites an unread id, and 0 is what
     * remains after a clear.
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
    	Logger.d("Event Dispatcher", "event added: " + eventID);
    }
    
    public void clearEvent()
    {
    	Logger.d("Event Dispatcher", "event cleared");
    	event = 0;
    }
    
    public int getNextEvent(boolean clear)
    {
    	int id = event;
    	
        Logger.d("Event Dispatcher", "event id read: " + id);

    	if(clear)
    		clearEvent();
    	
    	return id;
    }    
}
