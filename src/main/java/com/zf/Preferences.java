/*
 * Mirrors a SharedPreferences file in an in-memory map, so reads never touch storage. Writes
 * update the map at once and replay the change on one shared editor from a background executor.
 * Each put or remove can commit immediately; otherwise the changes wait for commitAsync or
 * commit2. waitForPendingWrites polls the executor until the queued tasks finish, and each
 * constructor call publishes its object in the static instance field.
 */
package com.zf;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import util.ThreadPools;

public class Preferences {

	private SharedPreferences.Editor editor; 
	/**
	 * Holds every stored value, loaded once in the constructor. It is the only source for the
	 * getters, so changes made to the file elsewhere are not seen here.
	 */
	private Map cache;

	/**
	 * Editor work is queued here; each mutator updates the cache on the calling thread before it
	 * queues its task.
	 */
	private ThreadPoolExecutor executor=ThreadPools.newExecutor(1, 59);
	
	public static Preferences instance;
	
	public Preferences(Context context, String name) {
		SharedPreferences preferences=context.getSharedPreferences(name, Context.MODE_PRIVATE);
		
		cache=new HashMap();
		
		Map<String, ?> all=preferences.getAll();
		
		if(all!=null){
			Iterator<? extends Map.Entry<String, ?>> it=all.entrySet().iterator();
			while(it.hasNext()){
				Map.Entry<String, ?> entry=it.next();
				cache.put(entry.getKey(), entry.getValue());
			}
		}
		
		// One editor is created here and reused for every later change.
		editor=preferences.edit();
		
		instance = this;
	}
	
	public void clear2(final boolean commit){
		cache.clear();
		executor.execute(new Runnable(){
			@Override
			public void run() {
				editor.clear();			
				if(commit)editor.commit();
			}
		});
	}
	
	public void remove2(final String key, final boolean commit){
		cache.remove(key);
		executor.execute(new Runnable(){
			@Override
			public void run() {
				editor.remove(key);
				if(commit)editor.commit();
			}
		});				

	}

	/**
	 * Matching keys are collected first, because removing from the map while iterating its entry
	 * set would throw ConcurrentModificationException. The same key list is then replayed on the
	 * editor.
	 */
	public void removeByPrefix(final String prefix, final boolean commit){
		
		final ArrayList<String> keys=new ArrayList();
		
		Iterator<Map.Entry<String, Object>> it=cache.entrySet().iterator();
		while(it.hasNext()){
			Map.Entry<String, Object> entry=it.next();
			final String key=entry.getKey();
			if(key.startsWith(prefix)){
				keys.add(key);
			}
		}
		
		for(String key:keys){
			cache.remove(key);
		}
		
		executor.execute(new Runnable(){
			@Override
			public void run() {
				for(String key:keys){
					editor.remove(key);				
				}
				if(commit)editor.commit();
			}
		});				

	}
	
	public void waitForPendingWrites(){
        try{
	        // Returns once every task queued so far has finished, checking every 500 ms.
	        // ThreadPoolExecutor counts are approximate, and an interrupt ends the wait early with
	        // a printed trace.
	        while(executor.getTaskCount() != executor.getCompletedTaskCount()){
	            Thread.sleep(500);
	        }
        }catch(Exception e){
        	e.printStackTrace();
        }
    }

	public boolean getBoolean(String key, boolean def){
		Object o=cache.get(key);
		if(o!=null && o instanceof Boolean){
			return (Boolean)o;
		}
		return def;
	}
	
	public float getFloat(String key, float defValue) {
		Object o=cache.get(key);
		if(o!=null && o instanceof Number){
			return ((Number)o).floatValue();
		}
		return defValue;	
	}

	public long getLong(String key, long defValue) {
		Object o=cache.get(key);
		// Only a stored Long matches; an Integer stored under the same key returns defValue.
		if(o!=null && o instanceof Long){
			return (Long)o;
		}
		return defValue;	 
	}

	public int getInt(String key) {
		return getIntOrDefault(key, 0);
	}

	public int getIntOrDefault(String key, int defValue) {
		Object o=cache.get(key);
		// Any Number is narrowed: a stored 2.7f returns 2, and a stored Long keeps only its low 32
		// bits.
		if(o!=null && o instanceof Number){
			return ((Number)o).intValue();
		}
		return defValue;	
	}

	public String getString(String key) {
		return getStringOrDefault(key, null);
	}

	public String getStringOrDefault(String key, String defValue) {
		Object o=cache.get(key);
		// Any non-null value is converted with toString, so a stored Boolean true returns "true".
		if(o!=null ){
			return o.toString();
		}
		return defValue;	
	}
	
	public boolean contains(String key) {
		return cache.containsKey(key);
	}
	
	public void commitAsync() {
		executor.execute(new Runnable(){
			@Override
			public void run() {
				commit2();
			}
		});

	}

	/**
	 * Commits synchronously on the calling thread and does not wait for editor tasks still queued.
	 */
	public void commit2() {
		editor.commit();
	}

	public void putBoolean2(final String key, final boolean value, final boolean commit) {
		// With commit false, the change stays in the editor until a later commit, although the
		// getters already return the new value.
		cache.put(key, value);
		executor.execute(new Runnable(){
			@Override
			public void run() {
				editor.putBoolean(key, value);
				if(commit)editor.commit();
			}
		});
	}

	public void putFloat2(final String key, final float value, final boolean commit) {
		cache.put(key, value);
		executor.execute(new Runnable(){
			@Override
			public void run() {
				editor.putFloat(key, value);
				if(commit)editor.commit();
			}
		});				
	}

	public void putLong2(final String key, final long value, final boolean commit) {
		cache.put(key, value);
		executor.execute(new Runnable(){
			@Override
			public void run() {
				editor.putLong(key, value);
				if(commit)editor.commit();
			}
		});
	}
	
	public void putInt2(final String key, final int value, final boolean commit) {
		cache.put(key, value);
		executor.execute(new Runnable(){
			@Override
			public void run() {
				editor.putInt(key, value);
				if(commit)editor.commit();
			}
		});
	}

	public void putString2(final String key, final String value, final boolean commit) {
		cache.put(key, value);
		executor.execute(new Runnable(){
			@Override
			public void run() {
				editor.putString(key, value);
				if(commit)editor.commit();
			}
		});
	}

}
