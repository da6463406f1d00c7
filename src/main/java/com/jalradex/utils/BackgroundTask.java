package com.jalradex.utils;

import com.jalradex.TaskQueue;
import com.jalradex.ThreadUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Work split in three steps: onBefore on the Swing event thread, onBackground on a worker thread,
 * then onAfter back on the Swing event thread. A cancelled task skips onAfter, and a task cancelled
 * before its worker picks it up never runs onBackground.
 */
public abstract class BackgroundTask {
    private static final Logger logger = LoggerFactory.getLogger(BackgroundTask.class);

    private boolean mCanceled = false;
    private Future<?> mFuture;

    public void onBefore() {
    }

    public abstract void onBackground();

    public void onAfter() {
    }

    /**
     * A task that is still waiting for its worker is dropped; one already in onBackground runs to
     * its end. onAfter is not called either way.
     */
    public synchronized void cancel() {
        mCanceled = true;
        if (mFuture != null) {
            mFuture.cancel(false);
        }
    }

    public synchronized boolean isCanceled() {
        return mCanceled;
    }

    public static void runBackgroundTask(BackgroundTask task) {
        runBackgroundTask(task, null);
    }

    /**
     * With a queue, onBackground runs on the queue's executor service, so tasks on one queue share
     * its threads; otherwise on a worker of its own from ThreadUtils.IO_THREADS, whose daemon
     * threads never keep the program from exiting.
     */
    public static void runBackgroundTask(final BackgroundTask task, final TaskQueue queue) {
        Runnable start = () -> {
            task.onBefore();
            ExecutorService executorService = queue != null ? queue.getExecutorService() : ThreadUtils.IO_THREADS;
            synchronized (task) {
                if (task.mCanceled) {
                    return;
                }
                task.mFuture = executorService.submit(() -> {
                    try {
                        task.onBackground();
                    } catch (Throwable t) {
                        logger.error("Background task failed", t);
                    }
                    SwingUtilities.invokeLater(() -> {
                        if (!task.isCanceled()) {
                            task.onAfter();
                        }
                    });
                });
            }
        };

        if (SwingUtilities.isEventDispatchThread()) {
            start.run();
        } else {
            SwingUtilities.invokeLater(start);
        }
    }
}
