/*
 * Gives framework code the app's icon drawable id as ZR.drawable.icon, copied from this build's R.
 */
package com.zaldelix.zbuild;

import com.zaldelix.ctr2.f2p.google.R;

/**
 * The build's resource ids under the framework's name: the ids aapt gives the app's R.
 */
public final class ZR {
	public static final class drawable {
		public static final int icon = R.drawable.icon;
	}
}
