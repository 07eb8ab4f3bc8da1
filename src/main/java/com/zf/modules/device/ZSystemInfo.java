/*
 * Reads device and app facts through the given Context: a language code, the package name, the
 * version name and the Android ID.
 */
package com.zf.modules.device;

import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;

import java.util.Locale;

/**
 * Facts about the device and the installed game.
 */
public class ZSystemInfo {
	private final Context context;

	public ZSystemInfo(Context context) {
		this.context = context;
	}

	/** The device language as the game's tables key it: "he" for Hebrew, "br" for Brazilian Portuguese. */
	public static String getLocaleStatic() {
		Locale locale = Locale.getDefault();
		String lang = locale.getLanguage();
		// Java's Locale reports Hebrew under the old code iw on many runtimes, so both forms end
		// up as he.
		if (lang.equals("iw")) return "he";
		// Only pt with country BR becomes br; pt with any other country stays pt.
		if (lang.equals("pt") && locale.getCountry().equals("BR")) return "br";
		return lang;
	}

	public String getPackageName() {
		return context.getPackageName();
	}

	public String getAppVersion() {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// A package the manager can't find gives an empty string rather than null.
			return "";
		}
	}

	public String getAndroidId() {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
}
