/*
 * Callbacks that ZView forwards from its resume, pause and destroy to each registered listener.
 */
package com.zf;

public interface ZLifecycleListener {

	public void zOnResume();
	public void zOnPause();
	public void zOnDestroy();


}
