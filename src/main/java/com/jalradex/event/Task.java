/*
 * Steps form a singly linked chain through next; done() starts the successor on the executor when
 * one is set, otherwise inline on the current thread.
 */
package com.jalradex.event;

import java.util.concurrent.ExecutorService;

public abstract class Task implements Runnable {
    private ExecutorService mExecutorService;

    public Task next;

    public Task() {}

    public Task(ExecutorService service) {
        mExecutorService = service;
    }

    public void setExecutor(ExecutorService service) {
        mExecutorService = service;
    }

    protected void done() {
        if(next != null) {
            if(mExecutorService != null) {
                mExecutorService.execute(next);
            } else {
                next.run();
            }
        }
    }

    /**
     * Returns the argument, not this, so a.chain(b).chain(c) links a, b and c in order.
     */
    public Task chain(Task next) {
        this.next = next;
        return next;
    }

    // last task of the chain starting at this one
    public Task end() {
        Task end = this;
        while(end.next != null) {
            end = end.next;
        }
        return end;
    }
}
