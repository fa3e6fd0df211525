/*
 * Starts SyncService with the DO_WORK extra for each received broadcast, using a wakeful start so
 * a wake lock is held while the service starts.
 */
package com.sollavia.sleep.receivers;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.sollavia.sleep.services.SyncService;

public class SyncReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent serviceIntent = new Intent(context, SyncService.class);
        serviceIntent.putExtra("DO_WORK", true);
        startWakefulService(context, serviceIntent);
    }
}
