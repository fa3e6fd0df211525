package com.sollavia.sleep.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.sollavia.sleep.receivers.SyncReceiver;

public class SyncService extends Service implements ISyncService
{
    private final IBinder mBinder = new MyBinder();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A start from SyncReceiver holds a wake lock, released once its work is done.
        if (intent != null && intent.getBooleanExtra("DO_WORK", false))
            SyncReceiver.completeWakefulIntent(intent);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return mBinder;
    }

    @Override
    public void stop()
    {
        stopSelf();
    }

    public class MyBinder extends Binder
    {
        public ISyncService getService()
        {
            return SyncService.this;
        }
    }
}
