/*
 * Keeps at most one Looper per thread in a static map guarded by the class lock. register binds
 * the calling thread to this looper and throws if that thread already has one, and currentLooper
 * returns the calling thread's looper or null.
 */
package com.sollavia.scheduling;

import java.util.HashMap;

public abstract class Looper {
    private static HashMap<Thread, Looper> mThreadLoopers = new HashMap<>();

    public static Looper currentLooper() {
        synchronized (Looper.class) {
            if (mThreadLoopers == null)
                return null;

            return mThreadLoopers.get(Thread.currentThread());
        }
    }

    public void register() {
        synchronized (Looper.class) {
            if (mThreadLoopers == null)
                mThreadLoopers = new HashMap<>();

            if (mThreadLoopers.containsKey(Thread.currentThread()))
                throw new RuntimeException("A looper has already been registered in this thread.");

            mThreadLoopers.put(Thread.currentThread(), this);
        }
    }

    /**
     * Passing false defers binding, so register can be called later from the thread that will run
     * this looper.
     */
    public Looper(boolean registerNow) {
        if (registerNow)
            register();
    }

    public Looper() {
        this(true);
    }

    protected abstract void invoke(Runnable task);
}
