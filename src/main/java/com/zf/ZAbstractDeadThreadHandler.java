/*
 * Subclasses receive the Throwable that ended a thread and decide how to react.
 */
package com.zf;

/**
 * Handles an uncaught exception that ZDeadThreadController matched to this handler's key.
 */
public abstract class ZAbstractDeadThreadHandler {
	public abstract void handle(Throwable exception);
}
