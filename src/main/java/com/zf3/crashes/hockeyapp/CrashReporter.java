/*
 * Installs a process-wide default handler for uncaught exceptions. The handler writes a text
 * report and then passes the crash on. start captures the files folder and the earlier handler
 * once, at call time.
 */
package com.zf3.crashes.hockeyapp;

import android.app.Activity;

import com.zf3.core.ZLog;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;

/**
 * Keeps a report of each uncaught exception in the app's files folder, where crash files are
 * kept: "<time>.stacktrace" with the app id, the user id and the stack trace, followed by the
 * engine's log file (logFileName in the same folder) as the description. The handler installed
 * before start runs after the report is written.
 */
public class CrashReporter
{
    public static void start(Activity activity, final String appId, final String userId, final String logFileName)
    {
        final File folder = activity.getFilesDir();
        // This is read before it is replaced so that every crash can still reach it. If start is
        // called twice, the second handler runs first and then calls the first one.
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();

        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler()
        {
            @Override
            public void uncaughtException(Thread thread, Throwable ex)
            {
                File log = new File(folder, logFileName);
                // The name is the crash time in milliseconds, and FileWriter overwrites, so two
                // crashes in the same millisecond leave only the second report.
                try (PrintWriter out = new PrintWriter(new FileWriter(new File(folder, System.currentTimeMillis() + ".stacktrace"))))
                {
                    out.println("App: " + appId);
                    out.println("User: " + userId);
                    ex.printStackTrace(out);
                    out.println("Description:");
                    // If the log file is missing or is not a regular file, the report ends with an
                    // empty Description section instead of failing.
                    if (log.isFile())
                        out.print(new String(Files.readAllBytes(log.toPath()), "UTF-8"));
                }
                catch (IOException e)
                {
                    // A failed write is only logged. The earlier handler below still runs.
                    ZLog.exception("CrashReporter", "Can't write the crash report.", e);
                }

                // This is null when no default handler was set before start. The report is then
                // the only thing done with the crash.
                if (previous != null)
                    previous.uncaughtException(thread, ex);
            }
        });
    }
}
