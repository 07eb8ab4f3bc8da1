// Stand-in for androidx.core's ContextCompat, which is served only as an AAR (Maven puts no AAR on
// a class path). Called members only; each does what the platform call does on API 23 and later.
package androidx.core.content;

import android.content.Context;
import android.os.Process;

public class ContextCompat {
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
