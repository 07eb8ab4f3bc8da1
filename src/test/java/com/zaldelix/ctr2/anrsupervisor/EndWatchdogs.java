/*
 * Runs after every test, finds each live thread whose stack contains an ANRSupervisorRunnable
 * frame, and interrupts it.
 */
package com.zaldelix.ctr2.anrsupervisor;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * Surefire listener (pom): after each test, ends every game watchdog loop still running. The
 * watchdog ends the process when its check, posted to the main looper, is not run within 4.8 s,
 * and a test's end drops what the looper holds; interrupting the loop ends it as the code allows.
 */
public class EndWatchdogs extends RunListener {
    @Override
    public void testFinished(Description description) {
        // getAllStackTraces takes a snapshot; a thread that has ended since then gives an empty
        // stack and is skipped.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement frame : thread.getStackTrace()) {
                // Matching any frame, not just the top one, finds the loop while it sleeps or
                // waits inside a call, and break sends one interrupt per thread.
                if (frame.getClassName().equals(ANRSupervisorRunnable.class.getName())) {
                    thread.interrupt();
                    break;
                }
            }
        }
    }
}
