/*
 * Subclasses map string keys to integer codes and back, and turn a launch Intent into a code.
 */
package com.zf;

import android.content.Intent;

/**
 * Translates launch intents and keys into the engine's codes.
 */
public abstract class IntentInterpreter {
	public abstract int getCodeForKey(String key);

	public abstract String getKeyForCode(int code);

	public abstract int getCodeForIntent(Intent intent);
}
