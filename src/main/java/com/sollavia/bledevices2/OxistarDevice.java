/*
 * Talks to a BLE sensor through a BleConnector, on top of the BaseOxistarDevice lifecycle.
 * onInitialSetup finds one service with its calc and view characteristics and closes the device if
 * any of them is missing. For each enabled stream it writes 0x01 0x00 to that stream's
 * configuration descriptor and attaches a listener held in a field; onClose detaches both
 * listeners before the base close. Calc packets are decoded into SpO2, heart rate, PI, status, SQI
 * and battery for an OnOximeterDataListener. View packets become two five-value signal blocks,
 * three accelerometer axes and a count of lost samples for an OnOximeterViewListener.
 */
package com.sollavia.bledevices2;

import com.sollavia.blebase.BleCharacteristic;
import com.sollavia.blebase.BleConnector;
import com.sollavia.blebase.BleDescriptor;
import com.sollavia.blebase.BleService;
import com.sollavia.blebase.BleUUID;
import com.sollavia.logging.LogSink;
import com.sollavia.stdresult.ResultListener;

import java.util.UUID;

public class OxistarDevice extends BaseOxistarDevice
{
    public static final String FRIENDLY_NAME = "Oxistar";

    public static final String LOG_TAG = "OxistarDevice";

    private static final UUID UUID_SERVICE_OXIMETER = UUID.fromString("A08C8B4A-88E8-454F-BF9A-DB65CC8BDBEF");

    private static final UUID UUID_CHAR_OXIMETER_CALC = UUID.fromString("A88506D2-ABE1-4F28-86A6-1B54A1681D3F");

    private static final UUID UUID_CHAR_OXIMETER_VIEW = UUID.fromString("BCE9B9F9-3A1A-4D44-9B1F-5167366EAAFD");

    /**
     * Fixed at construction; these flags decide which notification streams onInitialSetup
     * subscribes.
     */
    private final boolean mEnableCalcNotifications;

    private final boolean mEnableViewNotifications;

    private BleService mServiceOximeter;

    private BleCharacteristic mCharCalc;

    private BleCharacteristic mCharView;

    public OxistarDevice(BleConnector bleConnector, LogSink log, boolean enableCalcNotifications, boolean enableViewNotifications)
    {
        super(bleConnector, log, LOG_TAG);
        mEnableCalcNotifications = enableCalcNotifications;
        mEnableViewNotifications = enableViewNotifications;
    }

    public OxistarDevice(BleConnector bleConnector, boolean enableCalcNotifications, boolean enableViewNotifications)
    {
        this(bleConnector, null, enableCalcNotifications, enableViewNotifications);
    }

    public OxistarDevice(BleConnector bleConnector, LogSink log)
    {
        this(bleConnector, log, false, false);
    }

    public OxistarDevice(BleConnector bleConnector)
    {
        this(bleConnector, null, false, false);
    }

    @Override
    protected void onInitialSetup()
    {
        super.onInitialSetup();

        // Each failed lookup closes the device with an AttributeNotFoundCloseException naming the
        // missing part and returns, so nothing after it runs with a null reference.
        mServiceOximeter = mBleConnector.findService(UUID_SERVICE_OXIMETER);
        if(mServiceOximeter == null)
        {
            doClose(new CloseResult(new AttributeNotFoundCloseException(UUID_SERVICE_OXIMETER, "Oximeter")));
            return;
        }

        mCharCalc = mServiceOximeter.findCharacteristic(UUID_CHAR_OXIMETER_CALC);
        if(mCharCalc == null)
        {
            doClose(new CloseResult(new AttributeNotFoundCloseException(UUID_CHAR_OXIMETER_CALC, "Calc")));
            return;
        }

        mCharView = mServiceOximeter.findCharacteristic(UUID_CHAR_OXIMETER_VIEW);
        if(mCharView == null)
        {
            doClose(new CloseResult(new AttributeNotFoundCloseException(UUID_CHAR_OXIMETER_VIEW, "View")));
            return;
        }

        if(mEnableCalcNotifications)
        {
            BleDescriptor descriptor = mCharCalc.findDescriptor(BleUUID.UUID_DESCRIPTOR_CCFG);
            if(descriptor == null)
            {
                doClose(new CloseResult(new AttributeNotFoundCloseException(UUID_CHAR_OXIMETER_CALC, "Calc CCFG descriptor")));
                return;
            }

            // 0x01, 0x00 is the little-endian value 0x0001, which the Bluetooth client
            // characteristic configuration descriptor uses to turn notifications on. The result
            // comes back asynchronously and only a failure acts on it, closing the device; the
            // listener is attached without waiting.
            mBleConnector.write(descriptor, new byte[] { 0x01, 0x00 }, new ResultListener<BleConnector.OperationResult>()
            {
                public void onResult(BleConnector.OperationResult result)
                {
                    if(result.isFailure())
                    {
                        doClose(new CloseResult(new OperationFailedCloseException(result.failureResult)));
                    }
                }
            });

            // The listener is a field, so onClose can detach this same instance.
            mBleConnector.attachCharValueListener(mCharCalc, mCharOximeterCalcNotificationListener);
        }

        if(mEnableViewNotifications)
        {
            BleDescriptor descriptor = mCharView.findDescriptor(BleUUID.UUID_DESCRIPTOR_CCFG);
            if(descriptor == null)
            {
                doClose(new CloseResult(new AttributeNotFoundCloseException(UUID_CHAR_OXIMETER_VIEW, "View CCFG descriptor")));
                return;
            }

            mBleConnector.write(descriptor, new byte[] { 0x01, 0x00 }, new ResultListener<BleConnector.OperationResult>()
            {
                public void onResult(BleConnector.OperationResult result)
                {
                    if(result.isFailure())
                    {
                        doClose(new CloseResult(new OperationFailedCloseException(result.failureResult)));
                    }
                }
            });

            mBleConnector.attachCharValueListener(mCharView, mCharOximeterViewNotificationListener);
        }
    }

    @Override
    protected void onClose()
    {
        // Both listeners are detached whatever the enable flags were, and before the base close
        // runs.
        mBleConnector.detachCharValueListener(mCharOximeterCalcNotificationListener);
        mBleConnector.detachCharValueListener(mCharOximeterViewNotificationListener);
        super.onClose();
    }


    private final BleConnector.OnCharValueListener mCharOximeterCalcNotificationListener = new BleConnector.OnCharValueListener()
    {
        public void onCharValue(BleCharacteristic characteristic, byte[] value)
        {
            // Packets shorter than eight bytes are dropped without notice.
            if(value == null || value.length < 8)
                return;

            // [0] SpO2 %, [1] status (0 = valid reading), [2] heart rate, [3] sensor mode, [4] power
            // mode, [5..6] battery level in 0.01 %, [7] PI in 0.1 %, [8] SQI (0xFF = none)
            int spo2 = 0xFF & (int)value[0];
            // Bytes are masked to 0..255. Sensor mode [3] and power mode [4] are not decoded here
            // and reach the listener only inside the raw packet.
            int status = 0xFF & (int)value[1];
            // Little-endian 16-bit count in 0.01 units: bytes 0x10, 0x27 give 10000, so 100.0,
            // which is rounded to a battery value of 100.
            double ioBatt = (((int)value[5] & 0xFF) | (((int)value[6] & 0xFF) << 8)) * 0.01;

            int hr = 0xFF & (int)value[2];
            // Passed on as pi × 0.1, so byte 25 gives 2.5.
            int pi = 0xFF & (int)value[7];

            // Older packets have no SQI byte
            int sqi = 0xFF;
            // Only a packet of exactly nine bytes supplies SQI; eight bytes, or more than nine,
            // both keep the 0xFF default.
            if(value.length == 9)
            {
                sqi = 0xFF & (int)value[8];
            }

            // Math.round on a double returns a long, hence the int cast; with no listener the
            // decoded values are discarded.
            if(mOnOximeterDataListener != null)
                mOnOximeterDataListener.onOximeterData(value, spo2, hr, pi * 0.1, status, sqi, (int)Math.round(ioBatt));
        }
    };


    public interface OnOximeterDataListener
    {
        void onOximeterData(byte[] packet, int spo2, int hr, double pi, int status, int sqi, int battery);
    }

    OnOximeterDataListener mOnOximeterDataListener;
    public void setOnOximeterDataListener(OnOximeterDataListener listener)
    {
        mOnOximeterDataListener = listener;
    }


    /**
     * Shared with the view listener below; -1 until the first view packet arrives.
     */
    private int mLastViewPktIndex = -1;
    private final BleConnector.OnCharValueListener mCharOximeterViewNotificationListener = new BleConnector.OnCharValueListener()
    {
        public void onCharValue(BleCharacteristic characteristic, byte[] value)
        {
            // Packet Index = 2 bytes
            // View = 7 bytes * 2
            // Accelerometer = 3 bytes

            if(value == null || value.length < 16)
                return;

            // Little-endian unsigned 16-bit index: bytes 0x05, 0x01 give 0x0105 = 261.
            int indexPkt = (0xFF & (int)value[0]) | ((0xFF & (int)value[1]) << 8);

            float[] viewSignalsA = new float[5];
            float[] viewSignalsB = new float[5];

            // Block A is bytes 2 to 8 and block B is bytes 9 to 15, which is why at least 16 bytes
            // are required.
            DeviceUtil.compressedSignalDecode(value, 2, viewSignalsA);
            DeviceUtil.compressedSignalDecode(value, 9, viewSignalsB);

            int leftPktsCount = 0;
            // Counts missed packets only when the index moves forward: last 261 and new 264 give
            // 2. The first packet, a repeat, or a wrap back to a lower index all give 0.
            if(mLastViewPktIndex != -1 && indexPkt > mLastViewPktIndex)
                leftPktsCount = indexPkt - mLastViewPktIndex - 1;

            float g = 9.81f; // Normal gravity, output units 15.63 mg / LSB

            float viewXa = 0;
            float viewYa = 0;
            float viewZa = 0;

            // Accelerometer bytes exist only in 19-byte packets; any other length of 16 or more
            // reports all three axes as 0.
            if(value.length == 19)
            {
                // Each byte is sign-extended, so 64 gives 64 × 0.01563 × 9.81 ≈ 9.81, and -64
                // gives about -9.81.
                viewXa = ((int)value[16]) * 0.01563f * g;
                viewYa = ((int)value[17]) * 0.01563f * g;
                viewZa = ((int)value[18]) * 0.01563f * g;
            }

            if(mOnOximeterViewListener != null)
            {
                // The second argument is the missed packet count times five, so 2 missed packets
                // give 10.
                mOnOximeterViewListener.onOximeterView(
                        value,
                        leftPktsCount * 5,
                        viewSignalsA,
                        viewSignalsB,
                        viewXa,
                        viewYa,
                        viewZa);
            }

            // Set after delivery and even when no listener is set, so gaps are measured from the
            // last packet received.
            mLastViewPktIndex = indexPkt;
        }
    };

    public interface OnOximeterViewListener
    {
        void onOximeterView(byte[] packet, int leftPktsCount, float[] viewSignalsA, float[] viewSignalsB, float viewXa, float viewYa, float viewZa);
    }

    OnOximeterViewListener mOnOximeterViewListener;
    public void setOnOximeterViewListener(OnOximeterViewListener listener)
    {
        mOnOximeterViewListener = listener;
    }


    /**
     * Codes 0 to 5; any other code makes fromValue return null.
     */
    public enum SensorMode
    {
        // Do not change the values
        STANDBY(0),
        OXIMETER(1),
        CHARGING(2),
        TRANSMIT(3),
        LOGGING(4),
        TEST(5);

        public final int value;

        SensorMode(int value)
        {
            this.value = value;
        }

        public static SensorMode fromValue(int value)
        {
            for(SensorMode v : values())
            {
                if(v.value == value)
                    return v;
            }

            return null;
        }

        /**
         * 3 gives "TRANSMIT" from the constant's name, and 7 gives "Unknown (7)".
         */
        public static String toString(int value)
        {
            SensorMode e = fromValue(value);
            return e != null ? e.toString() : "Unknown (" + value + ")";
        }
    }

    /**
     * Codes 1 to 4; fromValue returns null for 0 and for any other code.
     */
    public enum PowerMode
    {
        // Do not change the values
        BATTERY_LOW(1),
        BATTERY(2),
        CHARGING(3),
        CHARGED(4);

        public final int value;

        PowerMode(int value)
        {
            this.value = value;
        }

        public static PowerMode fromValue(int value)
        {
            for(PowerMode v : values())
            {
                if(v.value == value)
                    return v;
            }

            return null;
        }

        /**
         * 3 gives "CHARGING", and 0 gives "Unknown (0)".
         */
        public static String toString(int value)
        {
            PowerMode e = fromValue(value);
            return e != null ? e.toString() : "Unknown (" + value + ")";
        }
    }
}
