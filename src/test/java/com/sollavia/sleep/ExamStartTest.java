/*
 * Drives the exam flow under Robolectric: the exam page's start card, the running ExamActivity,
 * its cancel and finish dialogs, and the way SplashActivity returns to an exam that is under way.
 * The @Before step resets the exam, signs in, grants location and audio permissions, and routes
 * ExamActivity's binding of SyncService to a service that Robolectric builds. As a result, every
 * test starts signed in with a service it can bind. Time moves only when the main looper is idled,
 * so the scan, the countdown and the sensor readings advance as the helpers idle. examSince stores
 * an exam that has already started, which lets the dialog and restart tests skip the start card.
 */
package com.sollavia.sleep;

import static com.sollavia.sleep.TestHost.started;
import static com.sollavia.sleep.TestHost.text;
import static com.sollavia.sleep.TestHost.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import com.sollavia.sleep.activities.CancelExamActivity;
import com.sollavia.sleep.activities.ExamActivity;
import com.sollavia.sleep.activities.FinishExamActivity;
import com.sollavia.sleep.activities.SessionWUIActivity;
import com.sollavia.sleep.activities.SplashActivity;
import com.sollavia.sleep.services.SyncService;
import com.sollavia.webui.WUIBaseActivity;

import java.time.Duration;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.ExamPages;
import standin.OxistarStandIn;

/** Issue 7: the exam start card, the running exam, its end and the return to it after a restart. */
@RunWith(RobolectricTestRunner.class)
public class ExamStartTest
{
    /**
     * The Robolectric application whose shadow records permission grants, service bindings and
     * started activities for every test in this class.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Order matters here: newExam clears the exam state before signIn runs, and the service
     * binding has to be registered before any test builds ExamActivity, because that activity
     * binds SyncService during setup.
     */
    @Before
    public void signIn() throws Exception
    {
        TestHost.newExam();
        TestHost.signIn();
        // Coarse location lets the fix simulated on the LocationManager shadow reach the card, and
        // audio covers the snore recording that the exam shows.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.RECORD_AUDIO);
        // ExamActivity binds the exam's service; its own test is SyncServiceTest
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SyncService.class), Robolectric.buildService(SyncService.class).get().onBind(null));
    }

    /** The exam page's start button opens the start card, which finds the sensor near. */
    private SessionWUIActivity startCard() throws Exception
    {
        // INTENT_URLS points the session WebUI at the exam page, which carries the "Start an exam"
        // element that opens the card.
        Intent i = new Intent(app, SessionWUIActivity.class).putExtra(WUIBaseActivity.INTENT_URLS, "wui/exam");
        // setup() runs create, start and resume, so the page starts loading before the wait below.
        SessionWUIActivity a = Robolectric.buildActivity(SessionWUIActivity.class, i).setup().get();
        // until waits for the page to render the button, because text returns null before then and
        // clicking it would throw.
        until(() -> text(a, "Start an exam") != null);
        text(a, "Start an exam").performClick();
        until(() -> a.findViewById(R.id.btContinue) != null);
        // Bluetooth is turned on (1 s), then the scan runs for 4 s
        idle(5000);
        return a;
    }

    /**
     * Advances the main looper's clock by ms and runs every task that falls due in that span; the
     * timers of the code under test follow this clock, not wall time.
     */
    private static void idle(long ms)
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Reads the current text of a TextView; if id is missing from a, getText throws a
     * NullPointerException.
     */
    private static String shown(Activity a, int id)
    {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Lets the sensor's readings come (they follow the looper's clock) until the view shows s. */
    private static void untilShown(Activity a, int id, String s) throws Exception
    {
        // Up to 100 rounds, each idling 200 ms of looper time and sleeping 20 ms of real time so
        // that other threads can post their work. That is at most 20 s of looper time and about 2
        // s of wall time before the assert below reports a mismatch.
        for (int i = 0; i < 100 && !shown(a, id).equals(s); i++, Thread.sleep(20))
            idle(200);
        assertEquals(s, shown(a, id));
    }

    /** An exam in progress since minutes ago, as the start leaves it. */
    private static void examSince(int minutes, String hwAddress) throws Exception
    {
        // startExamTime is stored in seconds: minutes 60 gives now/1000 − 3600, so the exam
        // appears to have run for an hour; hwAddress links it to the installed sensor's address.
        TestHost.newExam("startExamTime", "" + (System.currentTimeMillis() / 1000 - minutes * 60), "hwAddress", hwAddress);
        // Mode EXAM marks the exam as running, the same state the start leaves behind.
        ExamManager.getInstance().setExamMode(ExamManager.Mode.EXAM);
    }

    /**
     * Each call consumes one entry from the shadow's list of started activities, so calls must
     * follow the order of the starts; if nothing was started, i is null and the test fails.
     */
    private void assertStarted(Class<? extends Activity> cls)
    {
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(cls.getName(), i.getComponent().getClassName());
    }

    @Test
    public void startCardRefusesALowBattery() throws Exception
    {
        // A battery level of 49 must bring the low-battery message, formatted with that level,
        // once the scan ends; startCardStartsTheExam passes with 50.
        OxistarStandIn.install(5, -50, "1.9.0").setBattery(49, false);
        SessionWUIActivity a = startCard();
        until(() -> text(a, a.getString(R.string.msg_error_sensor_battery_low, 49)) != null);
    }

    @Test
    public void startCardStartsTheExam() throws Exception
    {
        OxistarStandIn sensor = OxistarStandIn.install(6, -50, "1.9.0");
        sensor.setBattery(50, false);
        // The reading gives SpO2 96 and HR 58, the values the exam screen is expected to show
        // further down.
        sensor.setReading(96, 58, 2.0, 100);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(-23.5505);
        here.setLongitude(-46.6333);
        // An accuracy of 12 m reaches the upload as "12.0", and the coordinates reach it with five
        // decimals.
        here.setAccuracy(12);
        here.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(here);
        SessionWUIActivity a = startCard();
        // "50%" appears once the card has read the sensor's battery, so the checks below run on a
        // card that is filled in.
        until(() -> text(a, "50%") != null);
        assertNotNull(text(a, "Ana Souza"));
        assertEquals(a.getString(R.string.msg_yes), shown(a, R.id.tvSnoreEnabled));
        // The switch's label reads like the card's other texts
        assertEquals(((TextView) a.findViewById(R.id.tvPatient)).getCurrentTextColor(), ((TextView) a.findViewById(R.id.swSnoreEnabled)).getCurrentTextColor());
        // Continue starts the exam; started() then fetches the ExamActivity from the recorded
        // starts.
        a.findViewById(R.id.btContinue).performClick();
        ExamActivity exam = started(ExamActivity.class);

        // The server recorded the start with what the page and the card gave
        ExamManager m = ExamManager.getInstance();
        // Reads back the record the backend stored under this exam's key.
        JSONObject record = ExamPages.exam(TestHost.backendDir(), m.getExamKey());
        assertEquals("started", record.getString("mode"));
        JSONObject f = record.getJSONArray("uploads").getJSONObject(0).getJSONObject("fields");
        // startTime is in seconds, so the manager's start in milliseconds is divided by 1000; the
        // upload's idempotency key has to equal the record's own key.
        assertEquals(Arrays.asList(record.getString("idempotencyKey"), "" + m.getExamStartTime() / 1000, "000000000010006", "1.9.0", "Oxistar -06", "-23.55050", "-46.63330", "12.0"),
                Arrays.asList(f.getString("idempotencyKey"), f.getString("startTime"), f.getString("sensorSerialNumber"), f.getString("sensorFwVersion"), f.getString("sensorName"),
                        f.getString("latitude"), f.getString("longitude"), f.getString("locationAccuracy")));
        assertTrue(m.getExamStartTime() > 0 && m.getSnoreEnabled());
        // The manager keeps the battery level that the card read from the sensor.
        assertEquals(50, m.getSensorBatteryLevel());
        // The sensor logs under the exam's header, which starts with the exam token
        assertArrayEquals(new byte[] {(byte)0xD5, 0x08, (byte)0xA9, (byte)0x87}, Arrays.copyOf(sensor.getPacket(0), 4));

        // Readings arrive on the looper clock, so the test idles until SpO2 shows 96 before it
        // checks HR; the duration is still under a minute at that point.
        untilShown(exam, R.id.tvSpO2, "96");
        assertEquals("58", shown(exam, R.id.tvHR));
        assertTrue(shown(exam, R.id.tvExamDuration).matches("00:00:\\d\\d"));
        assertNotNull(text(exam, exam.getString(R.string.label_snore_recording)));
    }

    @Test
    public void endExamDialogCancelsAfterItsCountdown() throws Exception
    {
        // An exam one hour old, on the address of the sensor just installed.
        examSince(60, OxistarStandIn.install(8, -50, "1.9.0").address);
        ExamActivity exam = Robolectric.buildActivity(ExamActivity.class).setup().get();
        // Under 4 hours the exam cannot be finished
        exam.findViewById(R.id.btFinish).performClick();
        // The refusal appears in the dialog's tvMessage; btNo closes it before the cancel path
        // runs.
        assertEquals(exam.getString(R.string.msg_finish_exam_error_duration), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvMessage)).getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.btNo).performClick();

        exam.findViewById(R.id.btCancel).performClick();
        TextView yes = ShadowDialog.getLatestDialog().findViewById(R.id.btYes);
        // Yes counts down from 10 s before it can be tapped
        idle(9000);
        // After 9 s the label still carries its countdown suffix and the button is disabled;
        // another 1.5 s passes the 10 s mark, so the click that follows is accepted.
        assertTrue(yes.getText().toString().startsWith(exam.getString(R.string.msg_yes) + " ("));
        assertFalse(yes.isEnabled());
        idle(1500);
        yes.performClick();
        assertEquals(ExamManager.Mode.EXAM_CANCEL, ExamManager.getInstance().getExamMode());
        // Cancelling both sets the mode to EXAM_CANCEL and starts CancelExamActivity.
        assertStarted(CancelExamActivity.class);
    }

    @Test
    public void endExamDialogFinishesAfterFourHours() throws Exception
    {
        // At 241 minutes the exam is past four hours, so Finish skips the refusal and its Yes ends
        // the exam straight away.
        examSince(4 * 60 + 1, OxistarStandIn.install(9, -50, "1.9.0").address);
        ExamActivity exam = Robolectric.buildActivity(ExamActivity.class).setup().get();
        exam.findViewById(R.id.btFinish).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btYes).performClick();
        assertEquals(ExamManager.Mode.EXAM_FINISH_SENSOR, ExamManager.getInstance().getExamMode());
        // 241 minutes is about 14,460 s, more than the 14,400 s checked here.
        assertTrue(ExamManager.getInstance().getExamDurationSecs() >= 4 * 3600);
        assertStarted(FinishExamActivity.class);
    }

    @Test
    public void restartDuringTheExamReturnsToIt() throws Exception
    {
        OxistarStandIn sensor = OxistarStandIn.install(10, -50, "1.9.0");
        // The reading is SpO2 93, which the screen must show after the restart.
        sensor.setReading(93, 70, 1.5, 100);
        examSince(61, sensor.address);
        // Only SplashActivity is built, as after a process restart; because the mode is EXAM, it
        // must route to ExamActivity.
        Robolectric.buildActivity(SplashActivity.class).setup();
        ExamActivity exam = started(ExamActivity.class);
        // 61 minutes shows as 01:01:ss, so the screen counts from the stored start and not from
        // its own launch.
        assertTrue(shown(exam, R.id.tvExamDuration).startsWith("01:01:"));
        untilShown(exam, R.id.tvSpO2, "93");
    }
}
