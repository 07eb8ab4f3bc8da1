/*
 * Acts as an uncaught-exception handler: it logs the dying thread's exception, then searches the
 * stack frames from the top for a registered key. A key matches when it appears inside a frame's
 * class or method name; keys are tried in sorted TreeMap order, and only the first match is
 * handled.
 */
package com.zf;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import com.zf3.core.ZLog;

public class ZDeadThreadController implements Thread.UncaughtExceptionHandler {

	public Map<String,ZAbstractDeadThreadHandler> handlers=new TreeMap();
	
	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		ZLog.debug("ZDeadThreadController", "Thread "+thread.getName()+" died, exception was: ");
		ex.printStackTrace();

		ZLog.debug("ZDeadThreadController", "Trying to handling exception");
		
		loop:
		for(StackTraceElement el:ex.getStackTrace()){
			Iterator<String> it=handlers.keySet().iterator();
			while(it.hasNext()){
				String key=it.next();
				// This is a substring test, so a short key can match many frames.
				if(el.getClassName().contains(key) || el.getMethodName().contains(key)){
					ZLog.debug("ZDeadThreadController", "Handle found! I hope, we will not die!");
					handlers.get(key).handle(ex);
					break loop;
				}
			}
		}
		
		
	}
	
}
