/*
 * Links the iterable's tasks through next in iteration order and runs the head on the caller's
 * thread; an empty iterable runs nothing.
 */
package com.jalradex.event;

import java.util.Iterator;

public class TaskRunner {
    public static void runSeries(Iterable<Task> tasks) {
        Task head = null;
        Task current = null;
        Iterator<Task> it = tasks.iterator();
        if(it.hasNext()) {
            current = head = it.next();
            while(it.hasNext()) {
                current.next = it.next();
                current = current.next;
            }
        }
        if(head != null) {
            head.run();
        }
    }
}
