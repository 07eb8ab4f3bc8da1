/*
 * Takes the referrer string delivered with a broadcast, splits it into key=value pairs and stores
 * every pair in the private "CTR2" preferences. getUtmParams later reads back only the four utm_
 * keys. The two paths share nothing but that preferences file: onReceive writes it and
 * getUtmParams reads it.
 */
package com.zf.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import com.zf3.core.ZLog;

public class ZInstallReceiver extends BroadcastReceiver {

	private void copyPreference(SharedPreferences src, String key, Map dst) {
		String value = src.getString(key, "");
		if (value != "") {
			dst.put(key, value);
		}

	}

	/**
	 * Parses the text after the first "?", or the whole string when there is none, and keeps only
	 * pieces containing "=". For "a=1&b&c=2=3" the result is {a=1, c=2}: b has no value and c's
	 * extra part is dropped.
	 */
	private static HashMap parseQueryParams(String src) {
		HashMap<String, String> result = new HashMap();

		int queryStart = src.indexOf("?");
		String query = queryStart != -1 ? src.substring(queryStart + 1) : src;

		String params[] = query.split("&");
		for (String param : params) {
			String parsed[] = param.split("=");
			if (parsed.length >= 2) {
				result.put(parsed[0], parsed[1]);
			}
		}
		
		return result;
	}

	private static SharedPreferences getCtrPreferences(Context context) {
		return context.getSharedPreferences("CTR2", Context.MODE_PRIVATE);
	}

	public Map getUtmParams(Context context) {
		SharedPreferences ctr = getCtrPreferences(context);

		// The TreeMap returns the found keys in sorted order, and keys not stored in preferences
		// are skipped.
		Map result = new TreeMap();
		copyPreference(ctr, "utm_source", result);
		copyPreference(ctr, "utm_campaign", result);
		copyPreference(ctr, "utm_medium", result);
		copyPreference(ctr, "utm_content", result);
		
		return result;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle extras = intent.getExtras();

		String referrer = extras.getString("referrer");
		if (referrer == null) {
			ZLog.error("ZInstallReceiver", "onReceive, referrer string is null");
			return;
		}
		ZLog.debug("ZInstallReceiver", "onReceive, " + referrer);
		
		HashMap utm = parseQueryParams(referrer);

		SharedPreferences.Editor edit = getCtrPreferences(context).edit();
		for (Map.Entry<String, String> entry : ((Map<String, String>)utm).entrySet()) {
			edit.putString(entry.getKey(), entry.getValue());
			ZLog.debug("ZInstallReceiver", "UTM Tag: " + entry.getKey() + " -> " + entry.getValue() );
			
		}
		edit.commit();
	}

}
