package com.jalradex.event;

import java.util.concurrent.ExecutorService;

/**
 * Join point: the end of each given chain leads here, and next runs only after every chain has
 * reached it.
 */
public class Merge extends Task {

    private final int mNumBranches;
    private int mCount = 0;

    public Merge(ExecutorService executorService, Task[] tasks) {
        super(executorService);
        // The chains must be fully built before this constructor runs. end() is read now, so tasks
        // appended later never reach this merge.
        mNumBranches = tasks.length;

        for(Task t: tasks) {
            // This overwrites the end task's next, which end() guarantees is null.
            t.end().chain(this);
        }
    }

    @Override
    public void run() {
        // continues only once the last of the merged branches has reached this task
        boolean last;
        synchronized (this) {
            last = ++mCount == mNumBranches;
        }
        if(last) {
            done();
        }
    }
}
