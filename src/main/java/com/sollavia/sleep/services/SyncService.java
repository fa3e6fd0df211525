package com.sollavia.sleep.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;

import com.sollavia.bledevices2.BaseOxistarDevice;
import com.sollavia.bledevices2.BaseTransmitDevice;
import com.sollavia.sleep.ExamManager;
import com.sollavia.sleep.MyApplication;
import com.sollavia.sleep.R;
import com.sollavia.sleep.devices.OxistarAttachment;
import com.sollavia.sleep.devices.OxistarManager;
import com.sollavia.sleep.receivers.SyncReceiver;
import com.sollavia.sleep.snore.SnoreManager;
import com.sollavia.stdresult.ResultListener;

/**
 * The running exam in the background: a foreground service that records snoring when the exam has
 * it on, and wakes up through SyncReceiver every 15 minutes to store the sensor's state. stop() ends
 * all of it.
 */
public class SyncService extends Service implements ISyncService
{
    private static final int NOTIFICATION_ID = 1;
    private static final long SYNC_TIMEOUT_MS = 30000;

    private final IBinder mBinder = new MyBinder();
    private final Handler mHandler = new Handler();

    /**
     * The DO_WORK start being served, null when no sync runs. Its wake lock is held until the
     * sync ends.
     */
    private Intent mSyncIntent;

    @Override
    public void onCreate()
    {
        super.onCreate();
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, MyApplication.NOTIFICATION_SERVICE_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getString(R.string.msg_test_status))
                .setContentText(getString(R.string.msg_step_by_step_4))
                .setOngoing(true)
                .build());
        if (ExamManager.getInstance().getSnoreEnabled())
            SnoreManager.getInstance().start();
        getAlarmManager().setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_FIFTEEN_MINUTES,
                AlarmManager.INTERVAL_FIFTEEN_MINUTES, getSyncIntent());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A start from SyncReceiver holds a wake lock, released once its work is done.
        if (intent != null && intent.getBooleanExtra("DO_WORK", false))
            startSync(intent);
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
        SnoreManager.getInstance().stop();
        getAlarmManager().cancel(getSyncIntent());
        mEndSyncRunnable.run();
        stopForeground(true);
        stopSelf();
    }

    private AlarmManager getAlarmManager()
    {
        return (AlarmManager) getSystemService(ALARM_SERVICE);
    }

    private PendingIntent getSyncIntent()
    {
        return PendingIntent.getBroadcast(this, 0, new Intent(this, SyncReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Attaches to the sensor to ask its state. A start that comes while a sync runs has nothing more
     * to do.
     */
    private void startSync(Intent intent)
    {
        if (mSyncIntent != null)
        {
            SyncReceiver.completeWakefulIntent(intent);
            return;
        }
        mSyncIntent = intent;
        OxistarManager.getInstance().attach(ExamManager.getInstance().getHwAddress(), mAttachment);
        mHandler.postDelayed(mEndSyncRunnable, SYNC_TIMEOUT_MS);
    }

    /**
     * Ends the sync under way, if any, on the sensor's answer, on the timeout or on stop.
     */
    private final Runnable mEndSyncRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (mSyncIntent == null)
                return;
            mHandler.removeCallbacks(this);
            OxistarManager.getInstance().detach(mAttachment);
            SyncReceiver.completeWakefulIntent(mSyncIntent);
            mSyncIntent = null;
        }
    };

    private final OxistarAttachment mAttachment = new OxistarAttachment()
    {
        @Override
        protected void onConnected()
        {
            getDevice().postCmdGetDeviceState(new ResultListener<BaseTransmitDevice.CommandResult<BaseOxistarDevice.GetDeviceStateResponse>>()
            {
                @Override
                public void onResult(BaseTransmitDevice.CommandResult<BaseOxistarDevice.GetDeviceStateResponse> result)
                {
                    // The log length is counted in 16-byte packets.
                    if (result.isSuccess() && mSyncIntent != null)
                        ExamManager.getInstance().updateExamStatus(result.successResult.battPercentage, result.successResult.noFingerCnt,
                                result.successResult.logLengthBytes / BaseOxistarDevice.PACKET_SIZE_BYTES);
                    mEndSyncRunnable.run();
                }
            });
        }
    };

    public class MyBinder extends Binder
    {
        public ISyncService getService()
        {
            return SyncService.this;
        }
    }
}
