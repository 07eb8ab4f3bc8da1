package com.zf;

import android.content.Context;

/**
 * Holds a context and the game's intent interpreter, where the engine reaches it. The other widget
 * calls do nothing.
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
		intentInterpreter=interpreter;
	}
	
	public void startUpdate() {
		
	}
	
	public void finishUpdate() {
		
	}

}
