/*
 * Drives the sensor page of SessionWUIActivity under Robolectric against OxistarStandIn sensors:
 * listing and connecting, following live readings, the path when no sensor is found, and a
 * firmware upgrade. Each test installs its sensors before calling sensorPage, which grants
 * location through PermissionActivity and waits out the Bluetooth switch-on and scan. idle
 * advances the main looper's virtual clock, while TestHost.until runs due tasks as real time
 * passes, for work on background threads.
 */
package com.sollavia.sleep;

import static com.sollavia.sleep.TestHost.text;
import static com.sollavia.sleep.TestHost.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sollavia.sleep.activities.PermissionActivity;
import com.sollavia.sleep.activities.SessionWUIActivity;
import com.sollavia.sleep.devices.OxistarAttachment;
import com.sollavia.sleep.devices.OxistarManager;
import com.sollavia.webui.WUIBaseActivity;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import standin.OxistarStandIn;

/** Issue 6: the sensor view card and the firmware upgrade card, on the page the backend stand-in serves. */
@RunWith(RobolectricTestRunner.class)
public class SensorCardsTest
{
    /**
     * Runs before each test; the plugin in TestHost has already closed any session left by an
     * earlier test, so every page here opens signed in.
     */
    @Before
    public void signIn() throws Exception
    {
        TestHost.signIn();
    }

    /**
     * Returns the sensor page once its first scan is done: the intent names the wui/sensor page,
     * setup runs the activity to resumed, and the rest answers the permission request the page
     * makes on start.
     */
    private static SessionWUIActivity sensorPage() throws Exception
    {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), SessionWUIActivity.class).putExtra(WUIBaseActivity.INTENT_URLS, "wui/sensor");
        SessionWUIActivity a = Robolectric.buildActivity(SessionWUIActivity.class, i).setup().get();
        // The card asks for location through PermissionActivity; the user allows it
        Intent[] asked = new Intent[1];
        // The request arrives as a started activity; the one-element array carries it out of the
        // lambda, whose captured locals must be effectively final.
        until(() -> (asked[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(PermissionActivity.class.getName(), asked[0].getComponent().getClassName());
        ActivityController<PermissionActivity> p = Robolectric.buildActivity(PermissionActivity.class, asked[0]).setup();
        // The shadow application is granted the permission before the callback so a later
        // permission check agrees with the result; 0 is PackageManager.PERMISSION_GRANTED.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        p.get().onRequestPermissionsResult(100, new String[] {Manifest.permission.ACCESS_COARSE_LOCATION}, new int[] {0});
        p.pause().stop().destroy();
        // Bluetooth is turned on (1 s), then the scan runs for 4 s
        idle(5000);
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        return a;
    }

    /**
     * Advances the main looper's clock by ms and runs every task due in that span; until, by
     * contrast, runs only tasks already due.
     */
    private static void idle(long ms)
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static String shown(Activity a, int id)
    {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void viewCardListsConnectsAndFollowsTheReadings() throws Exception
    {
        // Clicking row 0 below connects to sensor 7 (S/N 10007), so this sensor, installed with
        // -50, is listed ahead of sensor 12, installed with -80.
        OxistarStandIn near = OxistarStandIn.install(7, -50, "1.9.0");
        OxistarStandIn.install(12, -80, "1.9.0");
        // Only a sensor in oximeter mode is offered, not one put on its charger
        OxistarStandIn.install(9, -60, "1.9.0").setBattery(40, true);
        SessionWUIActivity a = sensorPage();
        until(() -> text(a, "Oxistar -12") != null && text(a, "Oxistar -07") != null);
        assertNull(text(a, "Oxistar -09"));
        ((ListView) a.findViewById(R.id.lvDeviceList)).performItemClick(null, 0, 0);
        until(() -> text(a, "S/N 10007 · FW 1.9.0") != null);

        near.setReading(97, 62, 2.5, 127);
        // The heart blinks on the beats of the pleth wave (the first 2 s after a reset are not counted)
        boolean beat = false;
        // Polls at most 100 times, idling 40 ms after each miss, so the heart has 4 s of looper
        // time to show the filled drawable.
        for (int i = 0; i < 100 && !beat; i++, idle(40))
            beat = shadowOf(((ImageView) a.findViewById(R.id.ivHeart)).getDrawable()).getCreatedFromResId() == R.drawable.ic_heart_fill;
        assertTrue("the pleth wave beats", beat);
        // Joins the four shown values into one string; 80% is the battery this sensor reports
        // without a setBattery call.
        assertEquals("97 62 2.5 80%", shown(a, R.id.tvSpO2) + " " + shown(a, R.id.tvHeartRate) + " " + shown(a, R.id.tvPI) + " " + shown(a, R.id.tvBatt));
        near.setReading(91, 75, 1.2, 127);
        near.setBattery(55, false);
        idle(1000);
        assertEquals("91 75 1.2 55%", shown(a, R.id.tvSpO2) + " " + shown(a, R.id.tvHeartRate) + " " + shown(a, R.id.tvPI) + " " + shown(a, R.id.tvBatt));

        // A listener that leaves on a reading does not keep it from the one after it
        int[] readings = new int[1];
        // The first listener detaches itself from inside its own callback while the manager is
        // delivering data; the second, attached after it, must still be called.
        OxistarManager.getInstance().attach(near.address, new OxistarAttachment()
        {
            @Override
            protected void onOximeterData(byte[] data, int spo2, int hr, double pi, int status, int sqi, int battery)
            {
                OxistarManager.getInstance().detach(this);
            }
        });
        OxistarManager.getInstance().attach(near.address, new OxistarAttachment()
        {
            @Override
            protected void onOximeterData(byte[] data, int spo2, int hr, double pi, int status, int sqi, int battery)
            {
                readings[0]++;
            }
        });
        idle(1000);
        assertTrue(readings[0] > 0);
    }

    @Test
    public void noSensorLeadsToTheLocationCheckThenHelp() throws Exception
    {
        LocationManager location = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // With both providers off, the card asks for location to be turned on instead of scanning.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        SessionWUIActivity a = sensorPage();
        until(() -> text(a, a.getString(R.string.msg_location_activation_rationale)) != null);

        // The user turns location on from the settings screen the card opens
        text(a, a.getString(R.string.msg_activate)).performClick();
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        ShadowActivity.IntentSenderRequest settings = shadowOf(a).getLastIntentSenderRequest();
        shadowOf(a).callOnActivityResult(settings.requestCode, Activity.RESULT_OK, null);
        // No sensor is installed in this test, so after four seconds the scan ends empty.
        idle(4000);
        until(() -> text(a, a.getString(R.string.msg_no_sensor_found)) != null);
        text(a, a.getString(R.string.msg_troubleshoot)).performClick();
        until(() -> text(a, "Switch the sensor on") != null);
    }

    @Test
    public void upgradeCardWritesTheServedImage() throws Exception
    {
        OxistarStandIn sensor = OxistarStandIn.install(3, -50, "1.9.0");
        SessionWUIActivity a = sensorPage();
        until(() -> text(a, "FW 1.9.0") != null);
        // 1.10.0 is newer than 1.9.0: the card offers the upgrade page
        idle(1000);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> text(a, a.getString(R.string.msg_sensor_ready_to_upgrade)) != null);
        a.findViewById(R.id.btContinue).performClick();
        ProgressBar progress = a.findViewById(R.id.progressBar);
        until(() -> progress.getProgress() > 0);
        // The message is matched against the value the bar shows: progress times 100 over 42, with
        // integer division, so a progress of 21 reads as 50.
        assertNotNull(text(a, a.getString(R.string.msg_upgrading_x, progress.getProgress() * 100 / 42)));
        until(() -> text(a, a.getString(R.string.msg_sensor_upgraded)) != null);
        assertEquals(42, progress.getMax());

        // The link closes a second later and the sensor boots the new image
        idle(1000);
        assertEquals("1.10.0", sensor.getFwVersion());
        // The card's action button, then 5 s of looper time, brings back the same sensor, serial
        // 10003, now with the new firmware.
        a.findViewById(R.id.btErrorAction).performClick();
        idle(5000);
        until(() -> text(a, "FW 1.10.0") != null);
        assertNotNull(text(a, "S/N 10003"));
    }
}
