/*
 * When Looper.currentLooper() returns null, creates a scheduling Looper whose invoke posts each
 * runnable to an Android Handler on the calling thread's Android looper.
 */
package com.sollavia.androidbledrv;

import android.os.Handler;

import com.sollavia.scheduling.Looper;

public class ABleUtil {

    public static void initializeDriver() {

        if (Looper.currentLooper() == null)
            new Looper() {

                private final Handler mHandler = new Handler(android.os.Looper.myLooper());

                @Override
                protected void invoke(final Runnable runnable) {
                    mHandler.post(runnable);
                }
            };
    }
}
