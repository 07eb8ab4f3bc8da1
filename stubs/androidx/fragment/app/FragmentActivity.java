// Stand-in for androidx.fragment's FragmentActivity, which is served only as an AAR (Maven puts
// no AAR on a class path). The framework's activities use no fragment API, so a plain Activity
// does the work.
package androidx.fragment.app;

import android.app.Activity;

/**
 * Unlike androidx's FragmentActivity, this has no getSupportFragmentManager.
 */
public class FragmentActivity extends Activity {
}
