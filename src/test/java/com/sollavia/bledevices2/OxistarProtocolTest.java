/*
 * Drives OxistarDevice over Robolectric's shadowed Bluetooth against an OxistarStandIn sensor.
 * Each test starts from connect, which routes scheduler timers to the main looper, installs the
 * sensor, opens the device and spins the looper until it reports a connection. answer posts one
 * command and waits for its first result, and lastFrame reads the bytes last written to the
 * sensor's GATT shadow, so a test can check both the framing and the parsed reply. The last tests
 * work on the connector, attribute wrappers, scanner and connect retries directly.
 */
package com.sollavia.bledevices2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.sollavia.androidbledrv.ABleCharacteristic;
import com.sollavia.androidbledrv.ABleConnector;
import com.sollavia.androidbledrv.ABleDescriptor;
import com.sollavia.androidbledrv.ABleScanner;
import com.sollavia.blebase.BleConnector;
import com.sollavia.blebase.BleUtil;
import com.sollavia.bledevices2.BaseOxistarDevice.FlashPacketCountResult;
import com.sollavia.bledevices2.BaseTransmitDevice.CommandResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import standin.OxistarStandIn;

/** Command framing, answer parsing and the flash log, between OxistarDevice and the sensor stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OxistarProtocolTest
{
    private OxistarStandIn mSensor;
    private OxistarDevice mDevice;
    private ABleConnector mConnector;
    /**
     * Filled by answer's listener and cleared before each command, so index 0 is always the result
     * of the latest command.
     */
    private final List<Object> mResults = new ArrayList<>();
    /**
     * One space-joined line per live reading, in the order spo2, hr, pi, status, sqi and batt;
     * tests look at the last entry.
     */
    private final List<String> mLive = new ArrayList<>();

    @Before
    public void connect()
    {
        // Set first, so the timers of the device created below post their work to the main looper
        // that runUntil idles.
        useMainLooperForScheduling();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The firmware string given here is what getFwRevision reports in the first test.
        mSensor = OxistarStandIn.install(7, -50, "1.9.0");
        // The connector is kept in a field for the tests that call it directly.
        mDevice = new OxistarDevice(mConnector = new ABleConnector(RuntimeEnvironment.getApplication()), true, true);
        mDevice.setOnOximeterDataListener((p, spo2, hr, pi, status, sqi, batt) -> mLive.add(spo2 + " " + hr + " " + pi + " " + status + " " + sqi + " " + batt));
        mDevice.open(BleUtil.bdAddrFromString(mSensor.address));
        // Fails the test here if the connection does not come up within runUntil's rounds.
        runUntil(mDevice::isConnected);
    }

    /** Scheduler timers hand their work to the main looper, as MyApplication's looper does (TestHost clears it). */
    static void useMainLooperForScheduling()
    {
        // The instance is not kept; its invoke posts each task through a Handler on the main
        // looper, so the task runs only when a test idles that looper.
        new com.sollavia.scheduling.Looper()
        {
            @Override
            protected void invoke(Runnable task)
            {
                new android.os.Handler(android.os.Looper.getMainLooper()).post(task);
            }
        };
    }

    /**
     * Runs the main looper until the condition holds, for at most 1000 rounds. Each round idles
     * the looper and, if still not done, sleeps 5 ms so timers on the wall clock can fire, which
     * bounds the wait at about 5 s of sleep. The final assert turns a timeout into a test failure.
     */
    static void runUntil(BooleanSupplier done)
    {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++)
        {
            ShadowLooper.idleMainLooper();
            if (!done.getAsBoolean())
                try { Thread.sleep(5); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Posts a command whose listener is mResults::add, waits for the first result and asserts that
     * it succeeded, with the failure result as the message. It returns the parsed response, and
     * any result after the first is ignored.
     */
    private <T extends BaseTransmitDevice.CommandResponse> T answer(java.util.function.Consumer<com.sollavia.stdresult.ResultListener<CommandResult<T>>> command)
    {
        mResults.clear();
        command.accept(mResults::add);
        runUntil(() -> !mResults.isEmpty());
        @SuppressWarnings("unchecked") CommandResult<T> r = (CommandResult<T>)mResults.get(0);
        assertTrue(String.valueOf(r.failureResult), r.isSuccess());
        return r.successResult;
    }

    /**
     * Takes the first GATT connection the shadow recorded for the sensor's address, since connect
     * opened only one.
     */
    private byte[] lastFrame()
    {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mSensor.address);
        return shadowOf(shadowOf(device).getBluetoothGatts().get(0)).getLatestWrittenBytes();
    }

    @Test
    public void commandsAreFramedAndAnswered()
    {
        // The revision was read during connect, so no command is needed here.
        assertEquals("1.9.0", mDevice.getFwRevision());
        BaseOxistarDevice.GetDeviceStateResponse state = answer(mDevice::postCmdGetDeviceState);
        // 20 bytes: opcode in bits 0-5 of byte 0, command id 0 in the rest
        assertArrayEquals(Arrays.copyOf(new byte[] {0x0a}, 20), lastFrame());
        assertEquals(OxistarDevice.SensorMode.OXIMETER.value, state.mode);
        assertEquals(80, state.battPercentage);
        assertEquals(OxistarDevice.PowerMode.BATTERY.value, state.powerMode);
        BaseOxistarDevice.ReadInfoResponse info = answer(l -> mDevice.postCmdReadInfo(0x31, l));
        // command id 1: bit 6 of byte 0; the key little-endian in bytes 2..3
        assertArrayEquals(Arrays.copyOf(new byte[] {0x4d, 0x00, 0x31, 0x00}, 20), lastFrame());
        assertEquals("000000000010007", new String(info.data, 0, 15));

        // The 80 at the end of the expected line is the battery percentage the state command
        // reported above.
        mSensor.setReading(97, 62, 2.5, 200);
        // One second of looper time gives the sensor time to send at least one live reading.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("97 62 2.5 0 200 80", mLive.get(mLive.size() - 1));
    }

    @Test
    public void firstReplyBeforeTheWriteCompletesLeavesTheRestExpected()
    {
        // A command the stand-in leaves unanswered, expecting 2 replies; the first comes before its write completes
        byte[] cmd = Arrays.copyOf(new byte[] {0x06}, 20);
        List<CommandResult<BaseTransmitDevice.CommandResponse>> results = new ArrayList<>();
        mDevice.postCommand(cmd, 1, 2, 100, 5000, BaseTransmitDevice.CommandResponse::new, results::add);
        // The reply is fed straight into the response callback before the looper has run, so it
        // arrives before the write completes.
        mDevice.mOnTransmitResponse.onCharValue(null, cmd.clone());
        ShadowLooper.idleMainLooper();
        // Past the first-reply timeout (the command timers run on the wall clock)
        try { Thread.sleep(400); } catch (InterruptedException e) { throw new RuntimeException(e); }
        ShadowLooper.idleMainLooper();
        mDevice.mOnTransmitResponse.onCharValue(null, cmd.clone());
        // There is one result per reply. The one for the second reply is a success, which shows
        // that the early first reply was counted and the elapsed timeout did not fail the command.
        assertEquals(2, results.size());
        assertTrue(String.valueOf(results.get(1).failureResult), results.get(1).isSuccess());
    }

    @Test
    public void logIsReadBackAndImageWritten()
    {
        byte[] header = {(byte)0xd5, 0x08, (byte)0xa9, (byte)0x87, 42, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        // Status 0 is the success answer to starting the log with the 16-byte header.
        assertEquals(0, this.<BaseOxistarDevice.SetLogResponse>answer(l -> mDevice.postCmdSetLog(true, header, l)).status);
        mSensor.setReading(95, 70, 1.0, 90);
        // Ten seconds of looper time lets the sensor log readings after the header.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        BaseOxistarDevice.GetDeviceStateResponse state = answer(mDevice::postCmdGetDeviceState);
        assertEquals(OxistarDevice.SensorMode.LOGGING.value, state.mode);
        // 96 bytes are 6 packets of 16: the header and the readings logged since.
        assertEquals(6 * 16, state.logLengthBytes);

        this.<BaseOxistarDevice.StartTransmitResponse>answer(l -> mDevice.postCmdStartTransmit(0, l));
        List<FlashPacketCountResult> size = new ArrayList<>();
        mDevice.fetchFlashDataSizeBisection(size::add);
        runUntil(() -> !size.isEmpty());
        // Bisection reaches the same 6 packets that the device state reported in bytes.
        assertEquals(Integer.valueOf(6), size.get(0).successResult);
        // A null file keeps the packets in memory only.
        FlashData log = new FlashData(16, BaseOxistarDevice.NB_PACKETS, null);
        List<Object> done = new ArrayList<>();
        // Indexes 0 to 5 are read, and index 5 is asserted below.
        mDevice.readFlash(log, 0, 5, new BaseOxistarDevice.ReadFlashListener()
        {
            public void onPacketRead() { }
            public void onResult(BaseOxistarDevice.ReadFlashResult result) { done.add(result); }
        });
        runUntil(() -> !done.isEmpty());
        // Packet 0 comes back as exactly the header that was sent.
        assertArrayEquals(header, log.getPacket(0));
        // The spo2 and heart rate set above show up at bytes 0 and 10 of the last packet.
        assertEquals(95, log.getPacket(5)[0]);
        assertEquals(70, log.getPacket(5)[10]);

        // An image of 3 packets, written at packet indexes 0..2 of the sensor's erased flash
        this.<BaseOxistarDevice.StartTransmitResponse>answer(l -> mDevice.postCmdStartTransmit(1, l));
        FlashData image = new FlashData(16, BaseOxistarDevice.NB_PACKETS, null);
        byte[] bytes = OxistarStandIn.firmwareImage("1.10.0", 32);
        for (int i = 0; i < 3; i++)
            image.setPacket(i, Arrays.copyOfRange(bytes, 16 * i, 16 * i + 16));
        done.clear();
        mDevice.writeFlash(image, new BaseOxistarDevice.WriteFlashListener()
        {
            public void onPacketWritten() { }
            public void onResult(BaseOxistarDevice.WriteFlashResult result) { done.add(result); }
        });
        runUntil(() -> !done.isEmpty());
        assertTrue(((BaseOxistarDevice.WriteFlashResult)done.get(0)).isSuccess());
        // Packet 2 reaching the sensor unchanged shows that all three slices were written in
        // order.
        assertArrayEquals(image.getPacket(2), mSensor.getPacket(2));
        mDevice.close();
        ShadowLooper.idleMainLooper();
        // The sensor reports the image's version only after the device is closed and the looper
        // has run.
        assertEquals("1.10.0", mSensor.getFwVersion());
    }

    @Test
    public void failedReadOfAnEmptyCharacteristicIsReported()
    {
        // A readable characteristic that has never held a value; its read fails
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.randomUUID(), BluetoothGattCharacteristic.PROPERTY_READ, 0);
        // Gives the characteristic a parent service before it is read.
        new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY).addCharacteristic(c);
        List<BleConnector.OperationResult> read = new ArrayList<>();
        mConnector.read(new ABleCharacteristic(c), read::add);
        // Lets the read reach the GATT shadow before its callback is invoked by hand.
        ShadowLooper.idleMainLooper();
        BluetoothGatt gatt = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mSensor.address)).getBluetoothGatts().get(0);
        // Answers the pending read with no value and a not-permitted status.
        shadowOf(gatt).getGattCallback().onCharacteristicRead(gatt, c, null, BluetoothGatt.GATT_READ_NOT_PERMITTED);
        ShadowLooper.idleMainLooper();
        assertTrue(read.get(0).isFailure());
    }

    @Test
    public void wrappersOfOneAttributeAreOneKey()
    {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.randomUUID(), BluetoothGattCharacteristic.PROPERTY_READ, 0);
        BluetoothGattDescriptor d = new BluetoothGattDescriptor(UUID.randomUUID(), 0);
        // Two wrappers of one characteristic collapse to one set entry, so equals and hashCode
        // follow the wrapped attribute; the same holds for descriptors on the next line.
        assertEquals(1, new HashSet<>(Arrays.asList(new ABleCharacteristic(c), new ABleCharacteristic(c))).size());
        assertEquals(1, new HashSet<>(Arrays.asList(new ABleDescriptor(d), new ABleDescriptor(d))).size());
    }

    @Test
    public void scannerClosedUnopenedIsClosed()
    {
        List<Object> closed = new ArrayList<>();
        ABleScanner scanner = new ABleScanner();
        scanner.setOnClosedListener(closed::add);
        // Closing a scanner that was never opened still calls the closed listener, exactly once.
        scanner.close();
        assertEquals(1, closed.size());
    }

    @Test
    public void failedConnectIsTriedThreeTimes()
    {
        // A device that offers no services: every attempt fails on discovery
        BluetoothDevice mute = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C0:FF:EE:99:00:01");
        // A separate device, so the connected sensor from connect plays no part here.
        OxistarDevice device = new OxistarDevice(new ABleConnector(RuntimeEnvironment.getApplication()));
        List<Object> closed = new ArrayList<>();
        device.setOnClosedListener(closed::add);
        device.open(BleUtil.bdAddrFromString(mute.getAddress()));
        ShadowLooper.idleMainLooper(900, TimeUnit.MILLISECONDS);
        // After 900 ms two connection attempts have been made and the device has not given up.
        assertEquals(2, shadowOf(mute).getBluetoothGatts().size());
        assertTrue(closed.isEmpty());
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        // 200 ms later the third attempt has been made and the closed listener has fired.
        assertEquals(3, shadowOf(mute).getBluetoothGatts().size());
        assertFalse(closed.isEmpty());
    }
}
