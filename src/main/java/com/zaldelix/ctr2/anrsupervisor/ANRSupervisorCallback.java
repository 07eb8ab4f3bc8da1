/*
 * Posted to the watched looper; run() sets the flag and wakes the waiting supervisor thread.
 */
package com.zaldelix.ctr2.anrsupervisor;

class ANRSupervisorCallback implements Runnable {
    private boolean mCalled;

    public ANRSupervisorCallback() {}

    synchronized boolean isCalled() {
        return mCalled;
    }

    @Override
    public synchronized void run() {
        mCalled = true;
        notifyAll();
    }
}
