/*
 * Turns system memory callbacks and on-demand native heap checks into warning levels 1 to 3, and
 * sends them to native code on the game thread. The constructor registers for component callbacks
 * on the located context. invalidate() zeroes nativeId and unregisters, after which warnings are
 * logged and dropped. onLowMemory is handled as TRIM_MEMORY_COMPLETE.
 */
package com.zf3.memory;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Debug;

import com.zf.ServiceLocator;

import com.zf3.core.ZLog;

import threading.GameThreadRunner;

@SuppressWarnings("unused")
public class LowMemoryListener implements ComponentCallbacks2 {
    /**
     * Zero means the listener is dead; dispatchMemoryWarning checks for this before it posts
     * anything.
     */
    private long nativeId;

    public LowMemoryListener(long nativeId) {
        this.nativeId = nativeId;

        Context context = ServiceLocator.getInstance().getContext();
        if (context != null) {
            context.registerComponentCallbacks(this);
        } else {
            ZLog.error("Memory", "Can't pass memory warnings - global context is absent.");
        }
    }

    // Warning level for the share of total memory taken by the native heap; 0 means no warning.
    private int memoryLevelForUsage(double memoryUsageRatio) {
        // Each bound is strict. For example, a 600 MB heap on a 2000 MB device gives 0.3 and level
        // 1, while exactly 1000 MB gives 0.5, which is not above 0.5, so level 2.
        if (memoryUsageRatio > 0.5) { // > 50%
            return 3;
        } else if (memoryUsageRatio > 0.4) { // > 40%
            return 2;
        } else if (memoryUsageRatio > 0.25) { // > 25%
            return 1;
        }

        return 0;
    }

    /**
     * Foreground and background trim levels share the same 1–3 scale. UI_HIDDEN gives 0, and
     * unknown levels give -1; onTrimMemory dispatches neither.
     */
    private int memoryLevelForTrimLevel(int trimMemoryLevel) {
        switch (trimMemoryLevel) {
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE:
                return 1;

            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW:
                return 2;

            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL:
                return 3;

            case ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN:
                return 0;

            case ComponentCallbacks2.TRIM_MEMORY_BACKGROUND:
                return 1;

            case ComponentCallbacks2.TRIM_MEMORY_MODERATE:
                return 2;

            case ComponentCallbacks2.TRIM_MEMORY_COMPLETE:
                return 3;
        }

        return -1;
    }

    private double memoryUsageRatio() {
        Activity activity = ServiceLocator.getInstance().getActivity();
        if (activity == null) {
            ZLog.error("Memory", "Can't check memory status - game activity is absent.");
            // Each failure path returns 0, which memoryLevelForUsage turns into level 0, so
            // checkMemoryConsumption then sends no warning.
            return 0;
        }

        ActivityManager activityManager = (ActivityManager)activity.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null) {
            ZLog.error("Memory", "Can't check memory status - `ActivityManager` is null.");
            return 0;
        }

        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);

        // This is the total size of the native heap, not just the bytes allocated in it.
        long nativeMemoryUsage = Debug.getNativeHeapSize();
        if (memoryInfo.totalMem == 0) {
            ZLog.error("Memory", "Can't check memory status - total memory size can't be 0.");
            return 0;
        }

        // Both values are cast to double; with integer division every heap smaller than total
        // memory would give 0.
        return (double)nativeMemoryUsage / (double)memoryInfo.totalMem;
    }

    // region Native calls

    private native void onMemoryWarning(long id, int level);

    // endregion

    private void dispatchMemoryWarning(final int level) {
        // The check runs on the calling thread. The runnable reads nativeId again when it runs, so
        // if invalidate() comes in between, the native call gets 0.
        if (nativeId == 0) {
            ZLog.warning("Memory", "Received a memory warning, but listener is already dead.");
            return;
        }

        // The runner is looked up for each warning, not kept, so a runner that is replaced or
        // removed is seen at once.
        GameThreadRunner runner = ServiceLocator.getInstance().getService(GameThreadRunner.class);
        if (runner == null) {
            ZLog.error("Memory", "Can't pass memory warning - thread manager is absent or dead.");
            return;
        }

        runner.runOnGameThread(new Runnable() {
            @Override
            public void run() {
                onMemoryWarning(nativeId, level);
            }
        });
    }

    public void checkMemoryConsumption() {
        double usageRatio = memoryUsageRatio();

        int level = memoryLevelForUsage(usageRatio);
        if (level != 0) {
            dispatchMemoryWarning(level);
        }
    }

    public void invalidate() {
        // Cleared before unregistering, so any callback already under way is dropped by
        // dispatchMemoryWarning.
        nativeId = 0;

        Context context = ServiceLocator.getInstance().getContext();
        if (context != null) {
            context.unregisterComponentCallbacks(this);
        }
    }

    // region Overrides

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public void onLowMemory() {
        // Treated as the most severe trim level, which gives warning level 3.
        onTrimMemory(TRIM_MEMORY_COMPLETE);
    }

    @Override
    public void onTrimMemory(int level) {
        int warningLevel = memoryLevelForTrimLevel(level);
        // Drops 0 from UI_HIDDEN and -1 from unknown trim levels, so only levels 1 to 3 reach
        // native code.
        if (warningLevel > 0) {
            dispatchMemoryWarning(warningLevel);
        }
    }

    // endregion
}
