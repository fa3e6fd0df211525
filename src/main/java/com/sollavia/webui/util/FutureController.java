package com.sollavia.webui.util;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Controller whose cancel also cancels the Future currently awaited through get, so the waiting
 * thread is freed at once.
 */
public class FutureController implements Controller {
    private boolean mCancelled;
    private Future<?> mFuture;

    public FutureController() {
    }

    public synchronized boolean isCancelled() {
        return mCancelled;
    }

    @Override
    public void cancel() {
        Future<?> future;
        synchronized (this) {
            mCancelled = true;
            future = mFuture;
        }
        if (future != null)
            future.cancel(true);
    }

    /**
     * Waits for the future's result. Throws CancellationException if fc is or gets cancelled, and
     * the job's own exception if it failed.
     */
    public static <T> T get(FutureController fc, Future<T> future) throws Exception {
        synchronized (fc) {
            if (fc.mCancelled) {
                future.cancel(true);
                throw new CancellationException();
            }
            fc.mFuture = future;
        }
        try {
            return future.get();
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof Exception)
                throw (Exception) cause;
            throw e;
        } finally {
            synchronized (fc) {
                fc.mFuture = null;
            }
        }
    }

    public static void assertNotCancelled(FutureController fc) throws CancellationException {
        if (fc.isCancelled())
            throw new CancellationException();
    }
}
