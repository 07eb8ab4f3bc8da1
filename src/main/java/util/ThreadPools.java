/*
 * Builds fixed-size pools over an unbounded queue, so extra work waits instead of being rejected.
 * The pool's execute and getTaskCount are overridden to keep their own count of every task handed
 * in.
 */
package util;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The one thread-pool factory: a fixed number of threads, each ending after the given idle
 * seconds, with an unbounded queue.
 */
public class ThreadPools {
    public static ThreadPoolExecutor newExecutor(int threads, int keepAliveSeconds) {
        ThreadPoolExecutor executor = new ThreadPoolExecutor(threads, threads, keepAliveSeconds,
                TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>()) {
            // Callers wait for pending work until getCompletedTaskCount() reaches getTaskCount().
            // The pool's own count misses a task a worker has taken but not started, so every
            // task handed in is counted here.
            private final AtomicLong submitted = new AtomicLong();

            @Override
            public void execute(Runnable task) {
                // The count goes up before the task is handed on, so getTaskCount read right after
                // execute returns already includes this task. submit also goes through execute, so
                // submitted tasks are counted too.
                submitted.incrementAndGet();
                super.execute(task);
            }

            @Override
            public long getTaskCount() {
                return submitted.get();
            }
        };
        // This lets even core threads end after keepAliveSeconds idle, so an unused pool holds no
        // threads. keepAliveSeconds must therefore be above zero, or this call throws.
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }
}
