package util;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The one thread-pool factory: a fixed number of threads, each ending after the given idle
 * seconds, with an unbounded queue.
 */
public class ThreadPools {
    public static ThreadPoolExecutor newExecutor(int threads, int keepAliveSeconds) {
        ThreadPoolExecutor executor = new ThreadPoolExecutor(threads, threads, keepAliveSeconds,
                TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }
}
