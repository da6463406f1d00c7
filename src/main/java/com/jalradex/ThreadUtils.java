package com.jalradex;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The program's shared thread pools. All threads are daemon threads, so none keeps the program
 * from exiting.
 */
public final class ThreadUtils {

    /** Blocking work such as file and network transfers: grows as needed. */
    public static final ExecutorService IO_THREADS = Executors.newCachedThreadPool(namedDaemonThreads("io"));

    /** Database work, one task at a time. */
    public static final ExecutorService DB_THREADS = Executors.newSingleThreadExecutor(namedDaemonThreads("db"));

    /** Computation and timed tasks, one thread per processor. */
    public static final ScheduledExecutorService CPU_THREADS =
            Executors.newScheduledThreadPool(Runtime.getRuntime().availableProcessors(), namedDaemonThreads("cpu"));

    private static ThreadFactory namedDaemonThreads(final String name) {
        final AtomicInteger count = new AtomicInteger();
        return runnable -> {
            Thread thread = new Thread(runnable, name + "-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };
    }

    private ThreadUtils() {}
}
