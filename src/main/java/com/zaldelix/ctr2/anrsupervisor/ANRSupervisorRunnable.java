package com.zaldelix.ctr2.anrsupervisor;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Each pass sleeps mCheckInterval ms, posts a callback, and waits up to mTimeoutCheck ms for the
 * main looper to run it. If the callback has not run, the process is killed.
 */
class ANRSupervisorRunnable implements Runnable {
    private Handler mHandler; // handler of the supervised looper.
    public boolean mReportSent;
    public String mReport;
    private int mTimeoutCheck; // how long to wait for the supervised thread to respond before killing the app.
    private int mCheckInterval; // Time interval between two checks.

    private boolean mStopped;
    boolean mStopCompleted = true; // cleared by ANRSupervisor.start when it submits this loop

    final static String TAG = "anr-supervisor-runnable";

    public ANRSupervisorRunnable(final Looper looper, int timeoutDuration, int checkInterval) {
        Log.d(TAG, "Installing ANR Suparvisor on " + looper + " timeout: " + timeoutDuration);
        this.mHandler = new Handler(looper);
        this.mTimeoutCheck = timeoutDuration;
        this.mCheckInterval = checkInterval;
    }

    /**
     * If mStopped is still set after a 1 s sleep, this throws to leave the loop. The sleep holds
     * this object's lock, so resume and stop wait until it ends.
     */
    private synchronized void checkStopped() throws InterruptedException {
        if (mStopped) {
            Thread.sleep(1000);
            if (mStopped) throw new InterruptedException();
        }
    }

    /**
     * Reports whether the loop has fully exited, not whether a stop was requested.
     */
    synchronized boolean isStopped() {
        return mStopCompleted;
    }

    synchronized void resume() {
        Log.d(TAG, "Resuming...");
        mStopped = false;
    }

    @Override
    public void run() {
        // Also marked running by start() at submission, so a second start() before this runs
        // resumes this loop instead of submitting another one.
        synchronized (this) {
            mStopCompleted = false;
            mStopped = false;
        }

        while (!Thread.interrupted()) {
            try {

                Thread.sleep(mCheckInterval);

                // Check if main thread is responsive.
                // <callback + wait> at the same synchronized block = NO RACE CONDITIONS
                ANRSupervisorCallback callback = new ANRSupervisorCallback();
                // run() needs the same monitor, so it cannot set mCalled and notify until wait
                // releases the lock.
                synchronized (callback) {
                    mHandler.post(callback);
                    callback.wait(mTimeoutCheck);

                    // No response in time: kill the app.
                    if (!callback.isCalled()) {
                        Log.d(TAG, "Thread " + this.mHandler.getLooper() + " DID NOT respond within " + mTimeoutCheck + " ms");
                        Log.d(TAG, "Killing myself");
                        android.os.Process.killProcess(android.os.Process.myPid());
                        Log.d(TAG, "Exiting the app");
                        System.exit(0);

                    }
                }

                checkStopped();
            } catch (final InterruptedException e) {
                Log.d(TAG, "Interruption caught.");
                break;
            }
        }
        // Set only after the loop ends, so start() knows the runnable must be submitted again.
        synchronized (this) {
            mStopCompleted = true;
        }

        Log.d(TAG, "supervision stopped");
    }

    /**
     * Only sets the flag; checkStopped acts on it after the current check.
     */
    synchronized void stop() {
        Log.d(TAG, "Stopping...");
        mStopped = true;
    }
}
