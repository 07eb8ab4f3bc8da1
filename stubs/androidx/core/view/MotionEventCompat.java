// Stand-in for androidx.core's MotionEventCompat, which is served only as an AAR (Maven puts no
// AAR on a class path). Called members only; each mirrors the MotionEvent method of its name.
package androidx.core.view;

import android.view.MotionEvent;

public class MotionEventCompat {
    public static int getActionMasked(MotionEvent event) {
        return event.getActionMasked();
    }

    public static int getActionIndex(MotionEvent event) {
        return event.getActionIndex();
    }

    public static int getPointerCount(MotionEvent event) {
        return event.getPointerCount();
    }

    public static int getPointerId(MotionEvent event, int pointerIndex) {
        return event.getPointerId(pointerIndex);
    }

    public static float getX(MotionEvent event, int pointerIndex) {
        return event.getX(pointerIndex);
    }

    public static float getY(MotionEvent event, int pointerIndex) {
        return event.getY(pointerIndex);
    }
}
