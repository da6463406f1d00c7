/*
 * Runs each task in the array in order on the calling thread, then calls done() to start this
 * task's own successor.
 */
package com.jalradex.event;

import java.util.concurrent.ExecutorService;

public class Branch extends Task {

    private Task[] mBranches;

    public Branch(ExecutorService executorService, Task[] branches) {
        super(executorService);
        mBranches = branches;
    }

    @Override
    public void run() {
        for(Task branch : mBranches) {
            branch.run();
        }
        done();
    }
}
