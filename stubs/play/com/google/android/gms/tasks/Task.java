// Stand-in for the Google Play services Tasks API (not served here): runs its work on the main thread and hands the outcome to the listeners added.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;

public class Task<TResult>
{
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private TResult mResult;
    private Exception mException;

    /** The work is posted first, so every listener posted after it sees its outcome. */
    public Task(final Callable<TResult> work)
    {
        mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    mResult = work.call();
                }
                catch (Exception e)
                {
                    mException = e;
                }
            }
        });
    }

    public Task<TResult> addOnSuccessListener(final OnSuccessListener<? super TResult> listener)
    {
        mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (mException == null)
                    listener.onSuccess(mResult);
            }
        });
        return this;
    }

    public Task<TResult> addOnFailureListener(final OnFailureListener listener)
    {
        mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (mException != null)
                    listener.onFailure(mException);
            }
        });
        return this;
    }
}
