/*
 * Keeps typed key-value settings in an in-memory map mirrored into one SharedPreferences file,
 * where each key is stored with a zf3_ prefix. The constructor loads everything from disk. Getters
 * read only the map, while setters update the map and stage the write on one shared editor, and
 * nothing reaches disk until commit. Doubles are saved as raw long bits, and the set under the
 * unprefixed "doubles" entry lists which keys hold them so loading can turn them back.
 * acceptVisitor pushes every value to native code through typed callbacks.
 */
package com.zf3.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.zf.ServiceLocator;

import com.zf3.core.ZLog;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class AndroidPreferences {
    
    private static native void onInt(long nativeHandle, String key, int value);
    private static native void onString(long nativeHandle, String key, String value);
    private static native void onBool(long nativeHandle, String key, boolean value);
    private static native void onFloat(long nativeHandle, String key, float value);
    private static native void onDouble(long nativeHandle, String key, double value);
    private static native void onLong(long nativeHandle, String key, long value);
    
    private static String prefixedKey(String key) {
        return "zf3_" + key;
    }
    
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    private HashSet<String> doubleKeys;
    private HashMap<String, Object> values;
    
    public AndroidPreferences() {
        prefs = ServiceLocator.getInstance().getContext().getSharedPreferences("zf3_prefs", Context.MODE_PRIVATE);
        editor = prefs.edit();
        // Copied into a separate set, because later setters add and remove keys from it.
        doubleKeys = new HashSet<String>(prefs.getStringSet("doubles", new HashSet<String>()));
        values = new HashMap<String, Object>();
        
        Map<String, ?> prefsValues = prefs.getAll();
        
        for (Map.Entry<String, ?> entry : prefsValues.entrySet()) {
            String key = entry.getKey();
            
            if (key.equals("doubles")) {
                continue;
            }
            
            // Drops the four-character zf3_ prefix, so zf3_volume is exposed as volume; every
            // entry except doubles is taken to carry the prefix.
            key = key.substring(4);
            Object value = entry.getValue();
            
            // A Long under a key listed in doubles holds raw bits written by setDouble, so it is
            // decoded; the stored bits of 0.5 come back as 0.5 rather than as a huge long.
            if (value instanceof Long && doubleKeys.contains(key)) {
                values.put(key, Double.longBitsToDouble(((Long) value).longValue()));
            } else {
                values.put(key, value);
            }
        }
    }

    /**
     * Reports each value to native code by its runtime type. A value of any other type, such as a
     * string set, is only logged and skipped, and the visiting order follows the HashMap.
     */
    public void acceptVisitor(long nativeHandle) {
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            
            if (value instanceof Integer) {
                onInt(nativeHandle, key, ((Integer) value).intValue());
                continue;
            }

            if (value instanceof String) {
                onString(nativeHandle, key, ((String) value));
                continue;
            }

            if (value instanceof Boolean) {
                onBool(nativeHandle, key, ((Boolean) value).booleanValue());
                continue;
            }

            if (value instanceof Float) {
                onFloat(nativeHandle, key, ((Float) value).floatValue());
                continue;
            }

            if (value instanceof Long) {
                onLong(nativeHandle, key, ((Long) value).longValue());
                continue;
            }

            if (value instanceof Double) {
                onDouble(nativeHandle, key, ((Double) value).doubleValue());
                continue;
            }

            // Type we could not deal with.
            ZLog.warning("Preferences", String.format(
                "Value of unknown type [%s] for key [%s].",
                value.getClass().toString(),
                key
            ));
        }
    }
    
    public String[] allKeys() {
        return values.keySet().toArray(new String[0]);
    }
    
    /**
     * Empties memory at once, but the stored file only changes on the next commit.
     */
    public void clear() {
        values.clear();
        doubleKeys.clear();
        editor.clear();
    }
    
    /**
     * Stages the double key list with the other pending values. apply stores them asynchronously,
     * and the editor can be reused for later changes.
     */
    public void commit() {
        editor.putStringSet("doubles", doubleKeys);
        editor.apply();
    }
    
    public void erase(String key) {
        values.remove(key);
        doubleKeys.remove(key);
        editor.remove(prefixedKey(key));
    }
    
    /**
     * Each getter returns the default unless the stored value has exactly the requested type, so a
     * key written by setInt and read with getLong yields the default.
     */
    public boolean getBool(String key, boolean defaultValue) {
        Object val = values.get(key);
        
        if (val instanceof Boolean) {
            return ((Boolean) val).booleanValue();
        }
        
        return defaultValue;
    }
    
    public double getDouble(String key, double defaultValue) {
        Object val = values.get(key);
        
        if (val instanceof Double) {
            return ((Double) val).doubleValue();
        }
        
        return defaultValue;
    }
    
    public float getFloat(String key, float defaultValue) {
        Object val = values.get(key);
        
        if (val instanceof Float) {
            return ((Float) val).floatValue();
        }
        
        return defaultValue;
    }
    
    public int getInt(String key, int defaultValue) {
        Object val = values.get(key);
        
        if (val instanceof Integer) {
            return ((Integer) val).intValue();
        }
        
        return defaultValue;
    }
    
    public long getLong(String key, long defaultValue) {
        Object val = values.get(key);
        
        if (val instanceof Long) {
            return ((Long) val).longValue();
        }
        
        return defaultValue;
    }
    
    public String getString(String key, String defaultValue) {
        Object val = values.get(key);
        
        if (val instanceof String) {
            return ((String) val);
        }
        
        return defaultValue;
    }
    
    public boolean hasKey(String key) {
        return values.containsKey(key);
    }
    
    public void setBool(String key, boolean value) {
        values.put(key, value);
        editor.putBoolean(prefixedKey(key), value);
    }
    
    /**
     * SharedPreferences has no double type, so the value is stored as raw bits with putLong, and
     * the key is recorded so loading decodes it.
     */
    public void setDouble(String key, double value) {
        values.put(key, value);
        editor.putLong(prefixedKey(key), Double.doubleToRawLongBits(value));
        doubleKeys.add(key);
    }
    
    public void setFloat(String key, float value) {
        values.put(key, value);
        editor.putFloat(prefixedKey(key), value);
    }
    
    public void setInt(String key, int value) {
        values.put(key, value);
        editor.putInt(prefixedKey(key), value);
    }
    
    public void setLong(String key, long value) {
        values.put(key, value);
        editor.putLong(prefixedKey(key), value);
        // Removed from the double keys so this long is not decoded as a double on the next load.
        doubleKeys.remove(key);
    }
    
    public void setString(String key, String value) {
        values.put(key, value);
        editor.putString(prefixedKey(key), value);
    }
}
