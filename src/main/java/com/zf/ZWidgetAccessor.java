package com.zf;

import android.content.Context;

/**
 * Holds a context. The widget calls below perform no work.
 */
public class ZWidgetAccessor {
	
	IntentInterpreter intentInterpreter;
	@SuppressWarnings("unused")
	private Context context;

	public ZWidgetAccessor(Context context) {
		this.context=context;
	}
	
	public void setProperty(String widget, String userId, String nct, String opponents, boolean multiplayer, int gameType) {
		
	}
	
	public void setIntentInterpreter(IntentInterpreter interpreter) {
		
	}
	
	public void startUpdate() {
		
	}
	
	public void finishUpdate() {
		
	}

}
