// Stands in for the Oxistar BLE pulse oximeter (a device, not here): plays the sensor's side over
// Robolectric's Bluetooth shadows. It advertises as BXPO_001, serves the device-information,
// transmit and oximeter GATT services, answers the app's commands, streams live Calc/View
// notifications from the readings a run gives it, and keeps a flash log and its firmware version.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class OxistarStandIn
{
    // The device's GATT table
    static final UUID DEVICE_INFO = uuid16(0x180A), FW_REVISION = uuid16(0x2A26), SERIAL_NUMBER = uuid16(0x2A25), CCCD = uuid16(0x2902);
    static final UUID TRANSMIT = UUID.fromString("516D8CF4-3DF1-4813-ABCD-7DFC8B9E4A5F"), MESSAGE = UUID.fromString("1ADF2F95-39B2-4D9E-B0A2-5339F7A3B848");
    static final UUID OXIMETER = UUID.fromString("A08C8B4A-88E8-454F-BF9A-DB65CC8BDBEF"), CALC = UUID.fromString("A88506D2-ABE1-4F28-86A6-1B54A1681D3F"), VIEW = UUID.fromString("BCE9B9F9-3A1A-4D44-9B1F-5167366EAAFD");

    // Command opcodes, the low 6 bits of a command's first byte
    public static final int SET_LOG = 0x01, ERASE_FLASH = 0x02, READ_GROUP = 0x03, GET_WRITTEN_PACKETS = 0x04, WRITE_PACKET = 0x05,
            START_TRANSMIT = 0x09, GET_DEVICE_STATE = 0x0A, READ_INFO = 0x0D;

    // Sensor modes and power modes
    static final int OXIMETER_MODE = 1, CHARGING = 2, TRANSMIT_MODE = 3, LOGGING = 4;
    static final int POWER_LOW = 1, POWER_BATTERY = 2, POWER_CHARGING = 3, POWER_CHARGED = 4;

    static final int PACKET_BYTES = 16, GROUP_PACKETS = 128, PACKETS = 256 * GROUP_PACKETS, INFO_SERIAL = 0x31;

    private static int sInstalled;

    public final String address;
    public final int number;
    private final int mRssi;
    private final String mSerial;
    private String mFwVersion;
    private final byte[][] mFlash = new byte[PACKETS][]; // null = erased
    private int mLogPackets; // packets written by the log, header included
    private byte[] mLogEntry; // first half of the log packet being filled
    private int mNoFingerCnt;
    private boolean mLogging, mCharging;
    private int mTransmitMode = -1, mBattery = 80;
    private int mSpO2 = 0xFF, mHr = 0xFF, mPi, mSqi = 0xFF;
    private int mViewIndex, mViewTicks;
    private double mPhase;
    private final List<Link> mLinks = new ArrayList<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /** One GATT connection from the app. */
    private class Link
    {
        BluetoothGatt gatt;
        BluetoothGattCallback app;
        BluetoothGattCharacteristic message, calc, view;
    }

    private OxistarStandIn(String address, int number, int rssi, String fwVersion)
    {
        this.address = address;
        this.number = number;
        mRssi = rssi;
        mFwVersion = fwVersion;
        mSerial = String.format("%015d", 10000 + number);
    }

    /**
     * Switches the sensor on: it advertises (to a scan running now or started later) and accepts
     * connections. Each sensor gets its own address.
     */
    public static OxistarStandIn install(int number, int rssi, String fwVersion)
    {
        sInstalled++;
        OxistarStandIn s = new OxistarStandIn(String.format("C0:FF:EE:00:%02X:%02X", sInstalled >> 8, sInstalled & 0xFF), number, rssi, fwVersion);
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(s.address)).setGattConnectionInterceptor(s::onConnect);
        s.advertise();
        s.mHandler.postDelayed(s.mTick, 200);
        return s;
    }

    /** Advertises the mode the sensor is in now to the scans running. */
    private void advertise()
    {
        // Flags, complete local name, manufacturer data: company 0xFFFF, mode, number
        byte[] adv = {2, 0x01, 0x06, 9, 0x09, 'B', 'X', 'P', 'O', '_', '0', '0', '1', 5, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)mode(), (byte)number};
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ScanResult result = new ScanResult(adapter.getRemoteDevice(address), ScanRecord.parseFromBytes(adv), mRssi, SystemClock.elapsedRealtimeNanos());
        // Every running scan gets this result as CALLBACK_TYPE_ALL_MATCHES, whatever ScanFilter
        // list or ScanSettings the app started it with. On a phone, Android passes a scan only the
        // results that match its filters.
        for (ScanCallback cb : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())
            cb.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
    }

    /** A finger reading; spo2 0xFF means no finger. Sent live and logged while logging. */
    public void setReading(int spo2, int hr, double pi, int sqi)
    {
        mSpO2 = spo2;
        mHr = hr;
        mPi = (int)Math.round(pi * 10);
        mSqi = sqi;
    }

    public void setBattery(int percent, boolean charging)
    {
        mBattery = percent;
        mCharging = charging;
    }

    public String getFwVersion()
    {
        return mFwVersion;
    }

    public byte[] getPacket(int index)
    {
        return mFlash[index];
    }

    /** A firmware image this sensor accepts: the version in ASCII, NUL-padded to 16 bytes, then the code. */
    public static byte[] firmwareImage(String version, int codeBytes)
    {
        byte[] image = Arrays.copyOf(version.getBytes(StandardCharsets.US_ASCII), PACKET_BYTES + codeBytes);
        for (int i = PACKET_BYTES; i < image.length; i++)
            image[i] = (byte)(i * 31 + 7);
        return image;
    }

    int mode()
    {
        return mTransmitMode >= 0 ? TRANSMIT_MODE : mLogging ? LOGGING : mCharging ? CHARGING : OXIMETER_MODE;
    }

    private int powerMode()
    {
        return mCharging ? (mBattery >= 100 ? POWER_CHARGED : POWER_CHARGING) : mBattery < 20 ? POWER_LOW : POWER_BATTERY;
    }

    private void onConnect(BluetoothGatt gatt)
    {
        final Link l = new Link();
        l.gatt = gatt;
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        l.app = shadow.getGattCallback();
        BluetoothGattService info = new BluetoothGattService(DEVICE_INFO, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        characteristic(info, FW_REVISION, BluetoothGattCharacteristic.PROPERTY_READ).setValue(mFwVersion);
        characteristic(info, SERIAL_NUMBER, BluetoothGattCharacteristic.PROPERTY_READ).setValue(mSerial);
        BluetoothGattService transmit = new BluetoothGattService(TRANSMIT, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        l.message = characteristic(transmit, MESSAGE, BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        BluetoothGattService oximeter = new BluetoothGattService(OXIMETER, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        l.calc = characteristic(oximeter, CALC, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        l.view = characteristic(oximeter, VIEW, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        for (BluetoothGattService s : new BluetoothGattService[] {info, transmit, oximeter})
            shadow.addDiscoverableService(s);
        for (BluetoothGattCharacteristic c : new BluetoothGattCharacteristic[] {l.message, l.calc, l.view})
            shadow.allowCharacteristicNotification(c);
        // The shadows have no peripheral side: the app's callback is wrapped to see its writes.
        shadow.setGattCallback(new BluetoothGattCallback()
        {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState)
            {
                if (newState == BluetoothProfile.STATE_CONNECTED)
                    mLinks.add(l);
                else if (mLinks.remove(l))
                    onDisconnect();
                l.app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status)
            {
                l.app.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status)
            {
                l.app.onCharacteristicRead(g, c, value, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status)
            {
                byte[] value = c.getValue().clone();
                l.app.onCharacteristicWrite(g, c, status);
                if (c == l.message && value.length == 20)
                    onCommand(l, value);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status)
            {
                l.app.onDescriptorWrite(g, d, status);
            }
        });
    }

    private static BluetoothGattCharacteristic characteristic(BluetoothGattService service, UUID uuid, int properties)
    {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties, BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0)
            c.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(c);
        return c;
    }

    /** Sends a notification if the app enabled it in the characteristic's CCCD. */
    @SuppressWarnings("deprecation")
    private void send(Link l, BluetoothGattCharacteristic c, byte[] value)
    {
        if (!mLinks.contains(l) || !Arrays.equals(c.getDescriptor(CCCD).getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE))
            return;
        c.setValue(value);
        // Only the deprecated two-argument onCharacteristicChanged is called here, after setValue.
        // Where the three-argument form exists, the platform's BluetoothGatt calls that form
        // instead, and its default body calls this one. So an app that overrides only the
        // three-argument form gets no notifications from this sensor.
        l.app.onCharacteristicChanged(l.gatt, c);
    }

    /** The link dropped: a finished transmit ends, and a written firmware image is booted. */
    private void onDisconnect()
    {
        if (mTransmitMode == 1 && mFlash[0] != null)
        {
            int n = 0;
            while (n < PACKET_BYTES && mFlash[0][n] != 0 && mFlash[0][n] != (byte)0xFF)
                n++;
            mFwVersion = new String(mFlash[0], 0, n, StandardCharsets.US_ASCII);
            Arrays.fill(mFlash, null);
        }
        mTransmitMode = -1;
    }

    private void onCommand(Link l, byte[] cmd)
    {
        byte[] rsp = Arrays.copyOf(cmd, 20);
        Arrays.fill(rsp, 2, 20, (byte)0);
        int param = (cmd[2] & 0xFF) | ((cmd[3] & 0xFF) << 8);
        switch (cmd[0] & 0x3F)
        {
            case GET_DEVICE_STATE:
                rsp[2] = (byte)mode();
                rsp[3] = (byte)mBattery;
                rsp[4] = (byte)(mTransmitMode >= 0 ? 1 : 0);
                putInt(rsp, 5, mLogPackets * PACKET_BYTES);
                putInt(rsp, 9, mNoFingerCnt);
                rsp[13] = (byte)powerMode();
                break;
            case READ_INFO:
                if (param == INFO_SERIAL)
                    System.arraycopy(mSerial.getBytes(StandardCharsets.US_ASCII), 0, rsp, 4, 15);
                else
                    rsp[2] = 1;
                break;
            case SET_LOG:
                if (cmd[2] == 0x01 && mode() == OXIMETER_MODE)
                {
                    Arrays.fill(mFlash, null);
                    mFlash[0] = Arrays.copyOfRange(cmd, 4, 20);
                    mLogPackets = 1;
                    mLogEntry = null;
                    mNoFingerCnt = 0;
                    mLogging = true;
                }
                else if (cmd[2] == 0x02)
                    mLogging = false;
                else
                    rsp[2] = 1; // wrong state
                break;
            case START_TRANSMIT:
                mTransmitMode = cmd[2];
                mLogging = false;
                break;
            case READ_GROUP:
                for (int i = 0; i < GROUP_PACKETS; i++)
                    if ((cmd[4 + (i >> 3)] & (1 << (i & 7))) != 0)
                    {
                        int index = param * GROUP_PACKETS + i;
                        byte[] packet = Arrays.copyOf(rsp, 20);
                        packet[2] = (byte)index;
                        packet[3] = (byte)(index >> 8);
                        byte[] data = mFlash[index];
                        for (int k = 0; k < PACKET_BYTES; k++)
                            packet[4 + k] = data != null ? data[k] : (byte)0xFF;
                        send(l, l.message, packet);
                    }
                return;
            case GET_WRITTEN_PACKETS:
                rsp[2] = cmd[2];
                rsp[3] = cmd[3];
                for (int i = 0; i < GROUP_PACKETS; i++)
                    if (mFlash[param * GROUP_PACKETS + i] != null)
                        rsp[4 + (i >> 3)] |= (byte)(1 << (i & 7));
                break;
            case ERASE_FLASH:
                Arrays.fill(mFlash, null);
                mLogPackets = 0;
                break;
            case WRITE_PACKET:
                if (mTransmitMode == 1)
                    mFlash[param] = Arrays.copyOfRange(cmd, 4, 20);
                return; // no answer: the GATT write is the acknowledgement
            default:
                return; // unknown commands are not answered
        }
        send(l, l.message, rsp);
    }

    /** Every 200 ms: an advertisement and a View packet; every second: a Calc packet and, while logging, a log entry. */
    private final Runnable mTick = new Runnable()
    {
        @Override
        public void run()
        {
            mHandler.postDelayed(this, 200);
            advertise();
            byte[] view = new byte[19];
            view[0] = (byte)mViewIndex;
            view[1] = (byte)(mViewIndex >> 8);
            mViewIndex++;
            int[] pleth = new int[5];
            for (int i = 0; i < 5; i++)
            {
                // The light falls fast at each beat and comes back slowly: 25 samples a second at
                // the heart rate, as deep as the PI
                mPhase = (mPhase + (mHr == 0xFF ? 0 : mHr / 60.0 / 25)) % 1;
                double blood = mPhase < 0.3 ? Math.sin(mPhase / 0.3 * Math.PI / 2) : Math.cos((mPhase - 0.3) / 0.7 * Math.PI / 2);
                pleth[i] = 1000000 + (int)((1 - blood) * Math.max(mPi, 1) * 4000);
            }
            encodeBlock(pleth, view, 2);
            encodeBlock(pleth, view, 9);
            view[18] = 64; // 1 g on z
            byte[] calc = null;
            if (++mViewTicks % 5 == 0)
            {
                int batt = mBattery * 100;
                calc = new byte[] {(byte)mSpO2, (byte)(mSpO2 == 0xFF ? 1 : 0), (byte)mHr, (byte)mode(), (byte)powerMode(), (byte)batt, (byte)(batt >> 8), (byte)mPi, (byte)mSqi};
                if (mLogging)
                    log(Arrays.copyOf(calc, 8));
            }
            for (Link l : new ArrayList<>(mLinks))
            {
                send(l, l.view, view);
                if (calc != null)
                    send(l, l.calc, calc);
            }
        }
    };

    /** Log entries are the first 8 bytes of a Calc packet, two to a flash packet. */
    private void log(byte[] entry)
    {
        if (mSpO2 == 0xFF)
            mNoFingerCnt++;
        if (mLogEntry == null)
        {
            mLogEntry = entry;
            return;
        }
        if (mLogPackets < PACKETS)
        {
            mFlash[mLogPackets++] = Arrays.copyOf(mLogEntry, PACKET_BYTES);
            System.arraycopy(entry, 0, mFlash[mLogPackets - 1], 8, 8);
        }
        mLogEntry = null;
    }

    /** The View block format: base b0, step b1, then five 8-bit offsets; raw = (b0 << 13) + s * ((b1 + 1) << 5). */
    static void encodeBlock(int[] raw, byte[] out, int offset)
    {
        int min = Integer.MAX_VALUE, max = 0;
        for (int r : raw)
        {
            min = Math.min(min, r);
            max = Math.max(max, r);
        }
        int base = min >> 13;
        int step = Math.max(1, (max - (base << 13) + 255 * 32 - 1) / (255 * 32));
        out[offset] = (byte)base;
        out[offset + 1] = (byte)(step - 1);
        for (int i = 0; i < 5; i++)
            out[offset + 2 + i] = (byte)Math.min(255, Math.round((raw[i] - (base << 13)) / (float)(step << 5)));
    }

    private static void putInt(byte[] b, int offset, int v)
    {
        for (int i = 0; i < 4; i++)
            b[offset + i] = (byte)(v >> (8 * i));
    }

    private static UUID uuid16(int id)
    {
        return UUID.fromString(String.format("%08X-0000-1000-8000-00805F9B34FB", id));
    }
}
