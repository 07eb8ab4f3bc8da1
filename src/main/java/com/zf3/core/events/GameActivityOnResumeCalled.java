/*
 * Empty marker event: only its class tells receivers what happened.
 */
package com.zf3.core.events;

public class GameActivityOnResumeCalled {
}
