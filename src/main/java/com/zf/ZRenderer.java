/*
 * Drives a native renderer from GLSurfaceView callbacks: surface creation and size changes are
 * forwarded to native code. Each onDrawFrame computes an FPS estimate, makes the one-time
 * nativeViewCreated call, flushes queued touches, passes the latest accelerometer values and
 * draws. Touches given to onTouchEvent are queued in five static TouchSequence queues, one per
 * pointer id; these filter invalid transitions and are drained each frame. onSensorChanged remaps
 * accelerometer axes for the screen orientation into an array that the next frame reads.
 * assetManager and jniManager are read on the first frame, when they are handed to native code.
 */
package com.zf;

import android.content.res.AssetManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.MotionEvent;

import androidx.core.view.MotionEventCompat;

import java.util.LinkedList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public abstract class ZRenderer implements GLSurfaceView.Renderer{

    protected static int MAX_FPS = 62;
    protected static final int MAX_TOUCHES = 5;
    /**
     * Static nanoTime of the previous frame; because it starts at 0, the first delta is the raw
     * nanoTime value, and that delta stays in the FPS average until the ring wraps after ten
     * frames.
     */
    static long prevTick;
    protected static final boolean delayedDebug = false;
    protected static final int delayedFrames = 200;
    /**
     * Integer division: 1000 / 62 gives 16 ms.
     */
    protected static long FRAME_LENGTH = 1000 / MAX_FPS; //  62FPS version

    int delay = 0;
    protected float[] accelerometerValues = {0, 0, 0};

    private final static long NANOS_IN_SECOND = 1000000000L; // 1 billion nanoseconds in 1 sec
    /**
     * Fixed value passed to nativeDrawFrame on every frame in place of the measured delta.
     */
    private final static long TICK_DELTA_LONG = 16; //used for every frame as frame duration

    /**
     * Last ten frame deltas in nanoseconds, used as a ring indexed by fpsDeltasPos.
     */
    private long[] fpsDeltas = new long[10];
    private int fpsDeltasPos = 0;

    private native void nativeDrawFrame(long deltaTime);

    private native void nativeViewCreated(ZJNIManager jniManager, AssetManager assetManager);

    private native void nativeSurfaceCreated();

    private native void nativeSurfaceChanged(long w, long h);

    private native void nativePassAccelerometer(float x, float y, float z);

    private native void nativePassTouch(float x, float y, int id, int type);

    public native void nativeOnPause();

    public native void nativeOnResume();

    public native void nativeOnDestroy();

    public native void nativeEmulateResolution(int resX, int resY);

    public native void nativeResetEmulatedResolution();

    public native boolean nativeBackPressed();

    public native boolean nativeMenuPressed();

    public native void nativeSaveState(Bundle outState);

    public native void nativeRestoreState(Bundle savedInstanceState);

    public native void nativeSurfaceViewDisplayCutoutApplied(int sx, int sy, int sw, int sh);

    private void drawFrame(long deltaTime) {
        nativeDrawFrame(deltaTime);
    }

    public AssetManager assetManager;
    public ZJNIManager jniManager;

    public int width;
    public int height;

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        nativeSurfaceCreated();
    }


    @Override
    public void onSurfaceChanged(GL10 gl, int w, int h) {
        width = w;
        height = h;
        nativeSurfaceChanged(w, h);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        //delta time section
        long tickNanos = System.nanoTime();
        long deltaTickNanos = tickNanos - prevTick;
        prevTick = tickNanos;
        // Clamped to at least 1 ns, so a repeated or backward timestamp never stores a zero or
        // negative delta.
        deltaTickNanos = deltaTickNanos < 1 ? 1 : deltaTickNanos;

        // circular buffer of the last frame deltas, averaged for the FPS estimate
        fpsDeltas[fpsDeltasPos++] = deltaTickNanos;

        if (fpsDeltasPos >= fpsDeltas.length) { fpsDeltasPos = 0; }

        long deltaAll = 0;

        for (int i = 0; i < fpsDeltas.length; i++) {
            deltaAll += fpsDeltas[i];
        }
        // Guards the division below against a zero sum.
        if (deltaAll < 1) { deltaAll = 1; }
        // Ten deltas divided by their sum in seconds: ten frames of 10 ms sum to 100,000,000 ns,
        // which gives 1e9 * 10 / 1e8 = 100 FPS, while 16.7 ms frames give about 60.
        int fpsReporting = (int) (NANOS_IN_SECOND * fpsDeltas.length / deltaAll);

        // With the constant delayedDebug false, only the else branch runs: nativeViewCreated
        // happens on the first frame, and delay=1 stops it from repeating. When true, frames 1 to
        // 200 return early, the call happens on frame 200, and drawing starts on frame 201.
        if (delayedDebug) {
            if (++delay == delayedFrames) {
                nativeViewCreated(jniManager, assetManager);
            }
            if (delay <= delayedFrames) return;
        } else {
            if (delay == 0) {
                nativeViewCreated(jniManager, assetManager);
                delay = 1;
            }
        }

        // Each pointer's events are passed in order with the pointer id and the action ordinal
        // (DOWN 0, MOVE 1, UP 2, CANCEL 3).
        for (int i = 0; i < MAX_TOUCHES; i++) {
            TouchSequence seq = touchsequences[i];
            // drainEvents reads the last queued element, so it is only reached once hasPending
            // reports a non-empty queue.
            if (seq.hasPending()) {
                for (TouchSequence.TouchEvent e : (List<TouchSequence.TouchEvent>) seq.drainEvents()) {
                    nativePassTouch(e.posX, e.posY, i, e.action.ordinal());
                }
            }
        }

        nativePassAccelerometer(accelerometerValues[0], accelerometerValues[1], accelerometerValues[2]);

        drawFrame(TICK_DELTA_LONG);
        
        // Above 62 FPS the GL thread sleeps 9 ms after drawing; in the 100 FPS example, that
        // stretches the next measured delta by the same 9 ms. An interrupt is printed and the
        // frame simply ends.
        if (fpsReporting > 62) {
            try {
                Thread.sleep(9);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

    }

    //---------------------- Touch processing ----------------------------//
    protected static TouchSequence[] touchsequences = new TouchSequence[MAX_TOUCHES];

    static {
        // The static initializer fills every slot once per class load, so all renderer instances
        // share the same five queues.
        for (int i = 0; i < MAX_TOUCHES; i++) {
            touchsequences[i] = new TouchSequence();
        }
    }

    public boolean onTouchEvent(MotionEvent event) {
        // Masking strips the pointer index bits. DOWN and UP apply to index 0, POINTER_DOWN and
        // POINTER_UP use the action index, and CANCEL and MOVE apply to every pointer in the
        // event. The method returns true for every event.
        switch (MotionEventCompat.getActionMasked(event)) {
            case MotionEvent.ACTION_DOWN: {
                addEventToTouchSequences(0, event, TouchSequence.TouchAction.DOWN);
                break;
            }
            case MotionEvent.ACTION_POINTER_DOWN: {
                addEventToTouchSequences(MotionEventCompat.getActionIndex(event), event, TouchSequence.TouchAction.DOWN);
                break;
            }
            case MotionEvent.ACTION_UP: {
                addEventToTouchSequences(0, event, TouchSequence.TouchAction.UP);
                break;
            }
            case MotionEvent.ACTION_POINTER_UP: {
                addEventToTouchSequences(MotionEventCompat.getActionIndex(event), event, TouchSequence.TouchAction.UP);
                break;
            }

            case MotionEvent.ACTION_CANCEL: {
                int pointers = MotionEventCompat.getPointerCount(event);
                for (int i = 0; i < pointers; i++)
                    addEventToTouchSequences(i, event, TouchSequence.TouchAction.CANCEL);
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                int pointers = MotionEventCompat.getPointerCount(event);
                for (int i = 0; i < pointers; i++)
                    addEventToTouchSequences(i, event, TouchSequence.TouchAction.MOVE);
                break;
            }
            default:
                break;
        }

        return true;
    }

    protected void addEventToTouchSequences(int pointerIndex, MotionEvent event, TouchSequence.TouchAction action) {
        // The pointer id, not the index, selects the queue, so a finger keeps its queue as other
        // fingers lift; ids of 5 and above are dropped.
        int id = MotionEventCompat.getPointerId(event, pointerIndex);
        if (id < MAX_TOUCHES) {
            touchsequences[id].enqueue(action,
                    MotionEventCompat.getX(event, pointerIndex),
                    MotionEventCompat.getY(event, pointerIndex));
        }
    }

    /**
     * Remaps accelerometer axes from the device's natural orientation
     * to the given screen orientation (0..3).
     */
    static void canonicalOrientationToScreenOrientation(int currentScreenOrientation, float[] canonicalOrientationValues, float[] destValues) {
        // Each row is {x sign, y sign, x source axis, y source axis}. For orientation 0, x is kept
        // and y is negated; for 1, dest x = -values[1] and dest y = -values[0]; for 3, the axes
        // are swapped without a sign change. An orientation outside 0..3 throws
        // ArrayIndexOutOfBoundsException.
        final int[][] remap = {{ 1, -1, 0, 1},
                               {-1, -1, 1, 0},
                               {-1,  1, 0, 1},
                               { 1,  1, 1, 0}};
        destValues[0] = remap[currentScreenOrientation][0] * canonicalOrientationValues[remap[currentScreenOrientation][2]];
        destValues[1] = remap[currentScreenOrientation][1] * canonicalOrientationValues[remap[currentScreenOrientation][3]];
        // z passes through unchanged in every orientation.
        destValues[2] = canonicalOrientationValues[2];
    }

    public void onSensorChanged(SensorEvent event, int currentScreenOrientation) {
        // Other sensor types are ignored; the remapped values overwrite accelerometerValues in
        // place and are sent on the next frame.
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // calculate transform values depeding on current screen orientation
            canonicalOrientationToScreenOrientation(currentScreenOrientation, event.values, accelerometerValues);
        }
    }


    /**
     * Cancels all active touches
     */
    public void cancelAllTouches() {
        // Each queue receives a CANCEL, which its transition rules keep only for a pointer that is
        // currently down or moving.
        for (int i = 0; i < MAX_TOUCHES; i++) {
            touchsequences[i].cancelTouch();
        }
    }

    /**
     * Clear all buffered touches that we did not process yet
     */
    public void clearTouchQueue() {
        // Drops queued events but leaves lastAction unchanged, so later transitions are judged
        // from the last drained action.
        for (int i = 0; i < MAX_TOUCHES; i++) {
            touchsequences[i].clearQueue();
        }
    }

    /**
     * Queue of touch events for one pointer. Only valid action transitions
     * are queued and consecutive moves are merged; the queue is drained once per frame.
     */
    static class TouchSequence{
        enum TouchAction { DOWN, MOVE, UP, CANCEL }
        /**
         * Action of the last drained event; the UP default means a new sequence must begin with
         * DOWN.
         */
        TouchAction lastAction = TouchAction.UP;

        class TouchEvent {
            public TouchAction action;
            public float posX, posY;
            TouchEvent(TouchAction a, float x, float y) {
                action = a;
                posX = x;
                posY = y;
            }
            void update(float x, float y) { posX = x; posY = y; }
        }

        /**
         * Raw LinkedList of TouchEvent; every access in this class goes through synchronized
         * methods, so enqueueing and the per-frame drain never interleave.
         */
        LinkedList queue = new LinkedList();
        public TouchSequence() { }

        public synchronized void enqueue(TouchAction action, float x, float y) {
            // The transition is checked against the newest queued event, or against lastAction
            // when the queue is empty. Example: starting from UP, the input DOWN, MOVE, MOVE
            // queues DOWN then MOVE, holding the second move's coordinates; a following DOWN is
            // dropped because the last action is MOVE.
            boolean hasEvents = !queue.isEmpty();
            TouchAction last = hasEvents ? ((TouchEvent)queue.getLast()).action : lastAction;

            switch (action)
            {
                // hasEvents matters here: after a drain that ended on MOVE the queue is empty, so
                // a new MOVE is appended rather than updating an event that was already removed.
                case MOVE:
                    if (last == TouchAction.MOVE && hasEvents)  // merge consecutive moves into the last queued one
                        ((TouchEvent)queue.getLast()).update(x, y);
                    else if (last == TouchAction.DOWN || last == TouchAction.MOVE)
                        queue.addLast(new TouchEvent(action, x, y));
                    break;

                case UP:
                    if (last == TouchAction.DOWN || last == TouchAction.MOVE)
                        queue.addLast(new TouchEvent(action, x, y));
                    break;

                case DOWN:
                    // DOWN is accepted only after a finished sequence, so repeated DOWNs for one
                    // pointer are ignored.
                    if (last == TouchAction.UP || last == TouchAction.CANCEL)
                        queue.addLast(new TouchEvent(action, x, y));
                    break;

                case CANCEL:
                    if (last == TouchAction.DOWN || last == TouchAction.MOVE)
                        queue.addLast(new TouchEvent(action, x, y));
                    break;

            }
        }


        public synchronized void cancelTouch() {
            // The far-off coordinates are queued only if a touch is active; re-entering the
            // synchronized enqueue is allowed because Java monitors are reentrant.
            this.enqueue(TouchAction.CANCEL, -1000000, -1000000);
        }


        public synchronized void clearQueue() {
            queue.clear();
        }

        public synchronized List drainEvents() {
            // Copies before clearing so the caller can iterate after the lock is released; the
            // queue must not be empty, since getLast throws NoSuchElementException otherwise.
            List res = (List) queue.clone();
            lastAction = ((TouchEvent)queue.getLast()).action;
            queue.clear();
            return res;
        }

        public synchronized boolean hasPending() {
            return !queue.isEmpty();
        }

        @Override
        public synchronized String toString() {
            // Produces a string such as "UP:DOWN->MOVE->": the drained state, then each queued
            // action.
            String str = lastAction.toString() + ":";
            for (Object ev : queue) {
                str +=((TouchEvent)ev).action.toString() + "->";
            }
            return str;
        }
    }

    public void setFps(int fps) {
        // Integer division: 60 gives 16 ms and 30 gives 33, while fps 0 throws
        // ArithmeticException. MAX_FPS is static, so the change applies to every renderer.
        MAX_FPS = fps;
        FRAME_LENGTH = 1000 / MAX_FPS;
    }

}
