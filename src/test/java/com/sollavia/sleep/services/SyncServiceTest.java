/*
 * Starts the exam sync service as ExamManager requests it, with a snore-enabled exam tied to one
 * sensor, then checks its foreground notification, the microphone recording, the fifteen-minute
 * alarm whose work pass stores the sensor's battery, and the teardown on cancel. Robolectric only
 * records started services, so each start is replayed by hand through a ServiceController.
 */
package com.sollavia.sleep.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.sollavia.sleep.ExamManager;
import com.sollavia.sleep.ExamManager.ExamInfoKeys;
import com.sollavia.sleep.MyApplication;
import com.sollavia.sleep.TestHost;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import standin.MicrophoneStandIn;
import standin.OxistarStandIn;

/** Issue 7: the exam's background service, started and bound as ExamActivity does. */
@RunWith(RobolectricTestRunner.class)
public class SyncServiceTest
{
    @Test
    public void recordsSnoringAndStoresTheSensorStateUntilStopped() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        OxistarStandIn sensor = OxistarStandIn.install(4, -50, "1.9.0");
        sensor.setBattery(66, false);
        MicrophoneStandIn mic = MicrophoneStandIn.install(i -> 0);
        TestHost.newExam(ExamInfoKeys.START_EXAM_TIME, Long.toString(System.currentTimeMillis() / 1000),
                ExamInfoKeys.SNORE_ENABLED, "true", ExamInfoKeys.HW_ADDRESS, sensor.address);

        // The returned intent is the one used to bind; the start itself sits in the shadow
        // application's queue, from which the service is built.
        Intent intent = ExamManager.getInstance().startExamSyncService();
        ServiceController<SyncService> service = Robolectric.buildService(SyncService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        ISyncService bound = ((SyncService.MyBinder) service.get().onBind(intent)).getService();
        assertEquals(MyApplication.NOTIFICATION_SERVICE_CHANNEL_ID, shadowOf(service.get()).getLastForegroundNotification().getChannelId());
        // Recording starts because the exam info sets SNORE_ENABLED; the microphone reads only
        // zeros.
        TestHost.until(mic::isRecording);

        // Every 15 minutes SyncReceiver wakes the service, which asks the sensor its state
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // peek leaves the alarm scheduled, so the emptiness check after cancelling tests that the
        // cancel removed it.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_FIFTEEN_MINUTES, alarm.getIntervalMs());
        alarms.fireAlarm(alarm);
        // Idling delivers the alarm's broadcast, and SyncReceiver's start of the service lands in
        // the queue.
        shadowOf(Looper.getMainLooper()).idle();
        Intent work = shadowOf(app).getNextStartedService();
        assertTrue(work.getBooleanExtra("DO_WORK", false));
        service.withIntent(work).startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // 66 is the battery set on the sensor above, stored through the work pass.
        assertEquals(66, ExamManager.getInstance().getSensorBatteryLevel());

        ExamManager.getInstance().cancelExamSyncService(bound);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        TestHost.until(() -> !mic.isRecording());
    }
}
