package com.zf;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ZDeadThreadControllerTest {
    final List<String> handled = new ArrayList<>();

    class Handler extends ZAbstractDeadThreadHandler {
        @Override public void handle(Throwable e) { handled.add(e.getMessage()); }
    }

    static void soundWorker() { throw new IllegalStateException("sound"); }

    static void otherWork() { throw new IllegalStateException("other"); }

    @Test
    public void uncaughtExceptionsAreLoggedAndGoToTheHandlerNamedInTheStack() throws Exception {
        ZDeadThreadController controller = new ZDeadThreadController();
        controller.handlers.put("soundWorker", new Handler());
        Thread.UncaughtExceptionHandler was = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(controller); // as ZView installs it
        try {
            Thread a = new Thread(ZDeadThreadControllerTest::soundWorker, "audio");
            Thread b = new Thread(ZDeadThreadControllerTest::otherWork, "misc");
            a.start(); b.start(); a.join(); b.join();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(was);
        }
        assertEquals(List.of("sound"), handled);
        String log = ShadowLog.getLogsForTag("ZDeadThreadController").toString();
        assertTrue(log.contains("Thread audio died") && log.contains("Thread misc died"));
    }
}
