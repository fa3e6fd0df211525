/*
 * Looper backed by an unbounded blocking queue: invoke enqueues from any thread, and loop, run on
 * the owning thread, takes and runs tasks in FIFO order until that thread is interrupted.
 */
package com.sollavia.scheduling;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class SimpleLooper extends Looper {
    private BlockingQueue<Runnable> mQueue = new LinkedBlockingQueue<>();

    public SimpleLooper(boolean registerNow) {
        super(registerNow);
    }

    public SimpleLooper() {
        super();
    }

    public void loop() {
        try {
            while (true) {
                // An exception thrown by a task escapes loop and stops it.
                mQueue.take().run();
            }
        } catch (InterruptedException e) {}
    }

    @Override
    protected void invoke(Runnable task) {
        try {
            mQueue.put(task);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
