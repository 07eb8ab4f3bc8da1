/*
 * Callback for activity results; returning true tells ZView the result is consumed, so later
 * listeners are skipped.
 */
package com.zf;

import android.content.Intent;

public interface ActivityResultListener {

	public boolean onActivityResult(int requestCode, int resultCode, Intent data);
}
