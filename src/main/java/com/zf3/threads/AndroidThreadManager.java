/*
 * Moves work between threads for native code. runOnUIThread and requestUICallback post to the main
 * looper, while runOnGameThread queues onto the GLSurfaceView's render thread. cleanup zeroes the
 * native handle under the same lock as the queued UI work, so callbacks that were already posted
 * do nothing afterwards.
 */
package com.zf3.threads;

import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;

import com.zf.ServiceLocator;

import com.zf3.core.ZLog;

import dalvik.annotation.optimization.FastNative;

import threading.GameThreadRunner;

public class AndroidThreadManager implements GameThreadRunner {
    
    private long nativeHandle;
    
    @FastNative
    private native void fetchAndRunQueuedUIOperations(long nativeHandle);
    
    public AndroidThreadManager(long nativeHandle) {
        this.nativeHandle = nativeHandle;
        ServiceLocator.getInstance().registerService(GameThreadRunner.class, this);
    }
    
    private synchronized void runQueuedUiOperations() {
        if (this.nativeHandle != 0) {
            fetchAndRunQueuedUIOperations(this.nativeHandle);
        }
    }
    
    public synchronized void cleanup() {
        this.nativeHandle = 0;
    }
    
    public void requestUICallback() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                runQueuedUiOperations();
            }
        });
    }
    
    @Override public void runOnGameThread(Runnable operation) {
        GLSurfaceView view = ServiceLocator.getInstance().getService(GLSurfaceView.class);
        
        if (view != null) {
            view.queueEvent(operation);
        } else {
            // With no GLSurfaceView registered, the operation is dropped after this warning.
            ZLog.warning("Threads", "Failed to run operation on the GL thread.");
        }
    }
    
    @Override public void runOnUIThread(Runnable operation) {
        new Handler(Looper.getMainLooper()).post(operation);
    }
}
