/*
 * Checks that launching the game installs ZDeadThreadController as the default uncaught-exception
 * handler. The controller logs every thread that dies. It hands the exception to a registered
 * handler only when that handler's key names a method found in the dead thread's stack.
 */
package com.zf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zaldelix.ctr2.CTR2Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ZDeadThreadControllerTest {
    final List<String> handled = new ArrayList<>();

    static void soundWorker() { throw new IllegalStateException("sound"); }

    static void otherWork() { throw new IllegalStateException("other"); }

    @Test
    public void uncaughtExceptionsAreLoggedAndGoToTheHandlerNamedInTheStack() throws Exception {
        // The previous default handler is saved here and restored in finally, so later tests run
        // without the game's controller.
        Thread.UncaughtExceptionHandler was = Thread.getDefaultUncaughtExceptionHandler();
        CTR2Activity game = Game.launch();
        try {
            ZDeadThreadController controller = (ZDeadThreadController) Thread.getDefaultUncaughtExceptionHandler();
            // The key is matched against method names in the stack, not against thread names:
            // thread audio runs soundWorker, and thread misc runs otherWork.
            controller.handlers.put("soundWorker", new ZAbstractDeadThreadHandler() {
                @Override public void handle(Throwable e) { handled.add(e.getMessage()); }
            });
            Thread a = new Thread(ZDeadThreadControllerTest::soundWorker, "audio");
            Thread b = new Thread(ZDeadThreadControllerTest::otherWork, "misc");
            // Joining both threads makes sure each has died and been handled before the assertions
            // run.
            a.start(); b.start(); a.join(); b.join();
        } finally {
            Game.close(game);
            Thread.setDefaultUncaughtExceptionHandler(was);
        }
        // Only the exception from soundWorker reaches the registered handler, but both deaths are
        // still logged.
        assertEquals(List.of("sound"), handled);
        String log = ShadowLog.getLogsForTag("ZDeadThreadController").toString();
        assertTrue(log.contains("Thread audio died") && log.contains("Thread misc died"));
    }
}
