package com.jalradex;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * Runs its tasks one after another, in the order given, on the threads of an executor service
 * that may be shared with other queues.
 */
public class TaskQueue {

    private final ExecutorService mExecutor;
    private final SerialExecutorService mSerialExecutor = new SerialExecutorService();

    public TaskQueue(ExecutorService executor) {
        mExecutor = executor;
    }

    /**
     * The queue's own executor service. Shutting it down stops only this queue: queued tasks
     * still run, new ones are refused, and the shared executor is left running.
     */
    public ExecutorService getExecutorService() {
        return mSerialExecutor;
    }

    private class SerialExecutorService extends AbstractExecutorService {
        private final ArrayDeque<Runnable> mTasks = new ArrayDeque<>();
        private Runnable mActive;
        private boolean mShutdown;

        @Override
        public synchronized void execute(Runnable command) {
            if (mShutdown) {
                throw new RejectedExecutionException("task queue is shut down");
            }
            mTasks.add(command);
            if (mActive == null) {
                scheduleNext();
            }
        }

        private synchronized void scheduleNext() {
            mActive = mTasks.poll();
            if (mActive != null) {
                final Runnable task = mActive;
                mExecutor.execute(() -> {
                    try {
                        task.run();
                    } finally {
                        scheduleNext();
                    }
                });
            } else {
                notifyAll();
            }
        }

        @Override
        public synchronized void shutdown() {
            mShutdown = true;
            notifyAll();
        }

        /** Drops the waiting tasks and returns them; a running task is not interrupted. */
        @Override
        public synchronized List<Runnable> shutdownNow() {
            mShutdown = true;
            List<Runnable> retval = new ArrayList<>(mTasks);
            mTasks.clear();
            notifyAll();
            return retval;
        }

        @Override
        public synchronized boolean isShutdown() {
            return mShutdown;
        }

        @Override
        public synchronized boolean isTerminated() {
            return mShutdown && mActive == null && mTasks.isEmpty();
        }

        @Override
        public synchronized boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
            final long deadline = System.nanoTime() + unit.toNanos(timeout);
            while (!isTerminated()) {
                final long remaining = deadline - System.nanoTime();
                if (remaining <= 0) {
                    return false;
                }
                TimeUnit.NANOSECONDS.timedWait(this, remaining);
            }
            return true;
        }
    }
}
