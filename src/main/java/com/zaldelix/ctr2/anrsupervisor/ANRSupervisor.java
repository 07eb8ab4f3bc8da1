/*
 * Watches the main thread for hangs by running one ANRSupervisorRunnable on a single-thread
 * executor. That loop posts a callback to the main looper every CHECK_INTERVAL ms and kills the
 * process if the callback has not run within TIMEOUT_CHECK_DURATION. start() and stop() coordinate
 * through the runnable's flags under its lock, so restarting reuses a live loop instead of queuing
 * another.
 */
package com.zaldelix.ctr2.anrsupervisor;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ANRSupervisor {

    final static String TAG = "anr-supervisor";

    // Timeout if main thread does not respond within given time
    final static int TIMEOUT_CHECK_DURATION = 4800;
    // Time interval between two checks
    static final int CHECK_INTERVAL = 200;

    private ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    public final ANRSupervisorRunnable mSupervisorRunnable = new ANRSupervisorRunnable(Looper.getMainLooper(), TIMEOUT_CHECK_DURATION, CHECK_INTERVAL);

    public ANRSupervisor() {
        Log.d(TAG, "ANR Supervisor created :).");
    }

    public synchronized void generateANROnMainThreadTEST() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Sleeping for 60 seconds");
                try {
                    // Sleeping 60000 ms exceeds the 4800 ms timeout, so a running supervisor will
                    // kill the process.
                    Thread.sleep(60000);
                    Log.d(TAG, "Finished sleeping");
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
        Log.d(TAG, "End of generateANROnMainThreadTEST");
    }

    public synchronized void start() {
        synchronized (mSupervisorRunnable) {
            Log.d(TAG, "Starting Supervisor");
            if (mSupervisorRunnable.isStopped()) {
                Log.d(TAG, "Supervisor runnable is stopped, let's execute");
                mExecutor.execute(mSupervisorRunnable);
                mSupervisorRunnable.mStopCompleted = false; // running from now on
            } else {
                Log.d(TAG, "Supervisor runnable is not stopped, let's resume");
                mSupervisorRunnable.resume();
            }
        }
    }

    public synchronized void stop() {
        // Only sets a flag; the loop exits after its next check if resume() has not cleared it
        // within 1000 ms.
        mSupervisorRunnable.stop();
    }
}
