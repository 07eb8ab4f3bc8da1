/*
 * Registry of named objects in a HashMap; put and get both lock the manager, and put replaces any
 * earlier object under the same key.
 */
package com.zf;

import java.util.HashMap;
import java.util.Map;

/**
 * The objects the engine reaches by name: ZView fills it and the renderer hands it over.
 */
public class ZJNIManager {
	private final Map<String, Object> objects = new HashMap<String, Object>();

	public synchronized void put(String key, Object object) {
		objects.put(key, object);
	}

	public synchronized Object get(String key) {
		return objects.get(key);
	}
}
