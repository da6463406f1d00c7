/*
 * Checks BackgroundTask's thread handoff and cancellation with a task subclass that logs each
 * callback together with the kind of thread it ran on. The first test starts a task from the JUnit
 * thread and expects onBefore and onAfter on the Swing event thread and onBackground on a worker.
 * The second queues tasks on a one-thread TaskQueue and holds the first inside onBackground with a
 * latch. It then cancels both, releases the latch and uses a third task as a barrier to know the
 * queue has drained.
 */
package com.jalradex.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalradex.TaskQueue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class BackgroundTaskTest {

    /** Records each step with whether it ran on the Swing event thread. */
    private static class RecordingTask extends BackgroundTask {
        /**
         * A CopyOnWriteArrayList, because steps are appended from the event thread and the worker
         * while the test thread reads the list.
         */
        final List<String> mSteps = new CopyOnWriteArrayList<>();
        final CountDownLatch mStarted = new CountDownLatch(1);
        /**
         * Given per task: a latch with count zero lets onBackground return at once, and a latch
         * with count one holds it until the test counts down.
         */
        final CountDownLatch mRelease;
        final CountDownLatch mDone = new CountDownLatch(1);

        RecordingTask(CountDownLatch release) {
            mRelease = release;
        }

        private void record(String step) {
            mSteps.add(step + (SwingUtilities.isEventDispatchThread() ? "@edt" : "@worker"));
        }

        @Override
        public void onBefore() {
            record("before");
        }

        @Override
        public void onBackground() {
            record("background");
            mStarted.countDown();
            try {
                // The ten-second bound keeps the worker from waiting forever if the test never
                // releases it; the await result is ignored.
                mRelease.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that catching InterruptedException clears.
                Thread.currentThread().interrupt();
            }
        }

        @Override
        public void onAfter() {
            record("after");
            // Counted down only in onAfter, so a task whose onAfter is skipped never releases this
            // latch; tests wait on it only for tasks expected to finish.
            mDone.countDown();
        }
    }

    @Test
    void stepsRunInOrderOnTheirThreads() throws Exception {
        RecordingTask task = new RecordingTask(new CountDownLatch(0));
        // Started off the event thread, as callers on worker threads do.
        BackgroundTask.runBackgroundTask(task);

        assertTrue(task.mDone.await(10, TimeUnit.SECONDS));
        assertEquals(List.of("before@edt", "background@worker", "after@edt"), task.mSteps);
    }

    @Test
    void cancelSkipsOnAfterAndDropsAWaitingTask() throws Exception {
        TaskQueue queue = new TaskQueue(Executors.newSingleThreadExecutor());
        CountDownLatch release = new CountDownLatch(1);
        RecordingTask running = new RecordingTask(release);
        RecordingTask waiting = new RecordingTask(new CountDownLatch(0));
        RecordingTask last = new RecordingTask(new CountDownLatch(0));

        SwingUtilities.invokeAndWait(() -> {
            // Both tasks go to the same single-thread queue, so waiting cannot start its
            // background step until running's onBackground returns.
            BackgroundTask.runBackgroundTask(running, queue);
            BackgroundTask.runBackgroundTask(waiting, queue);
        });
        // Cancels only once running is inside onBackground, so its before and background steps are
        // already recorded while waiting still sits in the queue.
        assertTrue(running.mStarted.await(10, TimeUnit.SECONDS));
        running.cancel();
        waiting.cancel();
        // Lets running's onBackground return after it has been cancelled, which is the case where
        // onAfter must not run.
        release.countDown();

        // The queue runs its tasks one after another, so once the last task is done the two
        // before it have had their turn.
        SwingUtilities.invokeAndWait(() -> BackgroundTask.runBackgroundTask(last, queue));
        assertTrue(last.mDone.await(10, TimeUnit.SECONDS));

        // Running keeps the two steps it did before the cancel, with no after step.
        assertEquals(List.of("before@edt", "background@worker"), running.mSteps);
        // Waiting shows only its event-thread step, with no background or after step.
        assertEquals(List.of("before@edt"), waiting.mSteps);
    }
}
