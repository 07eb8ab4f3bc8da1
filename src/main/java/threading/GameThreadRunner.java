/*
 * Two-method interface: callers hand over a Runnable and choose which thread runs it.
 */
package threading;

/**
 * Runs work on the engine's game (GL) thread or on the UI thread.
 */
public interface GameThreadRunner {
    void runOnGameThread(Runnable operation);

    void runOnUIThread(Runnable operation);
}
