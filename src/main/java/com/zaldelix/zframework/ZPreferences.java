/*
 * Caches an Android SharedPreferences store in a map so that reads never touch the store, while
 * writes reach its editor through a background executor. The constructor copies every stored entry
 * into allProps and opens one editor that every later task shares. Each setter or delete first
 * changes the map on the caller's thread, then queues the matching editor call and an optional
 * commit on exe. The getters read only the map, so a value is visible as soon as its setter
 * returns, even before it has been written. flush polls until exe has finished all submitted
 * tasks, and savePreferencesSync depends on that before it commits.
 */
package com.zaldelix.zframework;

import android.content.Context;
import android.content.SharedPreferences;

import util.ThreadPools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

public class ZPreferences {
  
  private SharedPreferences pref;
  private SharedPreferences.Editor ed;
  private Map<String, Object> allProps;
  /**
   * flush compares this executor's task count with its completed count, so any other task
   * submitted to it would also be waited on.
   */
  private ThreadPoolExecutor exe = ThreadPools.newExecutor(1, 59);
  
  public ZPreferences(Context ctx, String storeName) {
    pref = ctx.getSharedPreferences(storeName, Context.MODE_PRIVATE);
    allProps = new HashMap<String, Object>();
    // getAll keeps each value's stored type (Integer, Long, Float, Boolean, String), and the type
    // checks in the getters below depend on that.
    Map<String, ?> p = pref.getAll();
    if (p != null) {
      for (Map.Entry<String, ?> entry : p.entrySet()) {
        allProps.put(entry.getKey(), entry.getValue());
      }
    }
    // A single editor is opened once and reused, so uncommitted puts pile up in it until some task
    // calls commit.
    ed = pref.edit();
  }

  // deletion
  public void deleteKey(final String key, final boolean commit) {
    allProps.remove(key);
    exe.execute(new Runnable() {      
      @Override
      public void run() {
        ed.remove(key);
        if(commit) {
          ed.commit();
        }
      }
    });
  }
  
  public void deleteKeysStartingWith(final String keyPrefix, final boolean commit) {
    // Matching keys are collected first, because removing from allProps while iterating its
    // entrySet would throw ConcurrentModificationException.
    final ArrayList<String> keys = new ArrayList<String>();
    for(Map.Entry<String, Object> entry : allProps.entrySet()) {
      String key = entry.getKey();
      if(key.startsWith(keyPrefix)) {
        keys.add(key);
      }
    }
    for(String key : keys) {
      allProps.remove(key);
    }
    exe.execute(new Runnable() {      
      @Override
      public void run() {
        for(String key : keys) {
          ed.remove(key);
        }
        if(commit) {
          ed.commit();
        }
      }
    });
  }
  
  // values are kept in memory and written to the editor on the executor thread
  public void setIntForKey(final String key, final int val, final boolean commit) {
    // Boxed to Integer; getIntForKey reads any Number, but getInt64ForKey accepts only Long, so a
    // 7 stored here reads back there as 0.
    allProps.put(key, val);
    exe.execute(new Runnable() {
      
      @Override
      public void run() {
        ed.putInt(key, val);
        if(commit) {
          ed.commit();
        }
      }
    });
    
  }
  
  public void setInt64ForKey(final String key, final long val, final boolean commit) {
    allProps.put(key, val);
    exe.execute(new Runnable() {
      
      @Override
      public void run() {
        ed.putLong(key, val);
        if(commit) {
          ed.commit();
        }
      }
    });
  }

  public void setFloatForKey(final String key, final float val, final boolean commit) {
    allProps.put(key, val);
    exe.execute(new Runnable() {
      
      @Override
      public void run() {
        ed.putFloat(key, val);
        if(commit) {
          ed.commit();
        }
      }
    });
  }

  public void setBooleanForKey(final String key, final boolean val, final boolean commit) {
    allProps.put(key, val);
    exe.execute(new Runnable() {
      
      @Override
      public void run() {
        ed.putBoolean(key, val);
        if(commit) {
          ed.commit();
        }
      }
    });
  }

  /**
   * A null val is put in the map, and getStringForKey then returns null just as it does for a
   * missing key.
   */
  public void setStringForKey(final String key, final String val, final boolean commit) {
    allProps.put(key, val);
    exe.execute(new Runnable() {
      
      @Override
      public void run() {
        ed.putString(key, val);
        if(commit) {
          ed.commit();
        }
      }
    });
    
  }
  
  /**
   * Queued behind earlier writes. savePreferencesSync waits for the queued puts, then commits on
   * the caller's thread.
   */
  public void savePreferences() {
    // Submitted to the same executor, so this commit runs after the puts that were queued before
    // it.
    exe.execute(new Runnable() {
      @Override
      public void run() {
        ed.commit(); // not savePreferencesSync: its wait would never end on this executor
      }    
    });
  }
  
  public void savePreferencesSync() {
    flush();
    ed.commit();
  }

  /**
   * Any Number is converted with intValue, so a stored float 2.7 returns 2, while a String "5"
   * returns def.
   */
  public int getIntForKey(String key, int def) {
    Object o = allProps.get(key);
    if(o != null && (o instanceof Number)) {
      return ((Number)o).intValue();
    }
    return def;
  }
  
  public int getIntForKey(String key) {
    return getIntForKey(key, 0);
  }

  public long getInt64ForKey(String key) {
    Object o = allProps.get(key);
    if(o != null && (o instanceof Long)) {
      return (Long)o;
    }
    return 0;
  }

  /**
   * Any Number is accepted, so an int 3 stored by setIntForKey returns 3.0f.
   */
  public float getFloatForKey(String key) {
    Object o = allProps.get(key);
    if(o != null && (o instanceof Number)) {
      return ((Number)o).floatValue();
    }
    return 0;
  }

  public boolean getBooleanForKey(String key) {
    Object o = allProps.get(key);
    if(o != null && (o instanceof Boolean)) {
      return (Boolean)o;
    }
    return false;
  }

  /**
   * Any stored type is turned into text, so an int 42 returns "42".
   */
  public String getStringForKey(String key) {
    Object o = allProps.get(key);
    if(o != null) {
      return o.toString();
    }
    return null;
  }

  // waits until all queued editor tasks have been executed
  public void flush() {
    try {
      // Checks every 500 ms; if the sleep is interrupted, the exception is printed and flush
      // returns, possibly before the queued tasks have run.
      while(exe.getTaskCount() != exe.getCompletedTaskCount()) {
        Thread.sleep(500);
      }
    } catch (Exception e) {
      e.printStackTrace();
    } 
  }


}
