/*
 * Drives a BLE sensor through a BleConnector, on top of the BaseOxistarDevice lifecycle.
 * onInitialSetup looks up one service with two characteristics and closes the device if any of
 * them is missing. For each enabled stream it then writes that stream's configuration descriptor
 * and attaches a value listener. Calc packets are length-checked and handed, with their power-mode
 * byte, to an OnBeltDataListener. View packets are decoded into five signal values, three
 * accelerometer axes and a count of samples lost since the previous packet, then handed to an
 * OnBeltViewListener; the enums map the integer mode codes to names.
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

public class BeltDevice extends BaseOxistarDevice
{
    public static final String FRIENDLY_NAME = "Belt";

    public static final String LOG_TAG = "BeltDevice";

    private static final UUID UUID_SERVICE_OXIMETER = UUID.fromString("B41E76A4-62A5-48D8-B732-C7EB91F1E4C5");

    private static final UUID UUID_CHAR_OXIMETER_CALC = UUID.fromString("F4487F04-44A5-47E9-87BB-4EE018C2942A");

    private static final UUID UUID_CHAR_OXIMETER_VIEW = UUID.fromString("2015116F-BA91-436D-AC94-35EF467D533D");



    private BleService mServiceBelt;

    private BleCharacteristic mCharCalc;

    private BleCharacteristic mCharView;

    /**
     * Not final, because open(byte[], boolean, boolean) replaces both flags; onInitialSetup reads
     * them to decide which notification streams to subscribe.
     */
    private boolean mEnableCalcNotifications;

    private boolean mEnableViewNotifications;

    /**
     * The two flags choose which streams onInitialSetup subscribes; the shorter constructors fill
     * in a null log, false flags, or both.
     */
    public BeltDevice(BleConnector bleConnector, LogSink log, boolean enableCalcNotifications, boolean enableViewNotifications)
    {
        super(bleConnector, log, LOG_TAG);
        mEnableCalcNotifications = enableCalcNotifications;
        mEnableViewNotifications = enableViewNotifications;
    }

    public BeltDevice(BleConnector bleConnector, boolean enableCalcNotifications, boolean enableViewNotifications)
    {
        this(bleConnector, null, enableCalcNotifications, enableViewNotifications);
    }

    public BeltDevice(BleConnector bleConnector, LogSink log)
    {
        this(bleConnector, log, false, false);
    }

    public BeltDevice(BleConnector bleConnector)
    {
        this(bleConnector, null, false, false);
    }

    /**
     * Both flags are stored before super.open is called, so any onInitialSetup that runs after
     * this point sees these values instead of the constructor's.
     */
    public void open(byte[] deviceTag, boolean enableCalcNotifications, boolean enableViewNotifications)
    {
        mEnableCalcNotifications = enableCalcNotifications;
        mEnableViewNotifications = enableViewNotifications;
        super.open(deviceTag);
    }

    @Override
    protected void onInitialSetup()
    {
        // The base setup runs first; each lookup below that fails closes the device with an
        // AttributeNotFoundCloseException naming the missing part and returns, so later steps
        // never work on a null service or characteristic.
        super.onInitialSetup();

        mServiceBelt = mBleConnector.findService(UUID_SERVICE_OXIMETER);
        if(mServiceBelt == null)
        {
            doClose(new CloseResult(new AttributeNotFoundCloseException(UUID_SERVICE_OXIMETER, "Belt")));
            return;
        }

        mCharCalc = mServiceBelt.findCharacteristic(UUID_CHAR_OXIMETER_CALC);
        if(mCharCalc == null)
        {
            doClose(new CloseResult(new AttributeNotFoundCloseException(UUID_CHAR_OXIMETER_CALC, "Calc")));
            return;
        }

        mCharView = mServiceBelt.findCharacteristic(UUID_CHAR_OXIMETER_VIEW);
        if(mCharView == null)
        {
            doClose(new CloseResult(new AttributeNotFoundCloseException(UUID_CHAR_OXIMETER_VIEW, "View")));
            return;
        }

        // If the calc descriptor is missing, the device closes before the view stream is
        // considered at all.
        if(mEnableCalcNotifications)
        {
            BleDescriptor descriptor = mCharCalc.findDescriptor(BleUUID.UUID_DESCRIPTOR_CCFG);
            if(descriptor == null)
            {
                doClose(new CloseResult(new AttributeNotFoundCloseException(UUID_CHAR_OXIMETER_CALC, "Calc CCFG descriptor")));
                return;
            }

            // The write result arrives asynchronously and only a failure acts on it, closing the
            // device with an OperationFailedCloseException; the listener below is attached
            // straight away without waiting for the write to finish.
            mBleConnector.write(descriptor, new byte[] {} ,new ResultListener<BleConnector.OperationResult>()
            {
                public void onResult(BleConnector.OperationResult result)
                {
                    if(result.isFailure())
                    {
                        doClose(new CloseResult(new OperationFailedCloseException(result.failureResult)));
                    }
                }
            });

            mBleConnector.attachCharValueListener(mCharCalc, new BleConnector.OnCharValueListener(){
                public void onCharValue(BleCharacteristic characteristic, byte[] value)
                {
                    onCharBeltCalcNotification(value);
                }
            });
        }

        // Same sequence as the calc stream, applied to the view characteristic and forwarding to
        // onCharBeltViewNotification.
        if(mEnableViewNotifications)
        {
            BleDescriptor descriptor = mCharView.findDescriptor(BleUUID.UUID_DESCRIPTOR_CCFG);
            if(descriptor == null)
            {
                doClose(new CloseResult(new AttributeNotFoundCloseException(UUID_CHAR_OXIMETER_VIEW, "View CCFG descriptor")));
                return;
            }

            mBleConnector.write(descriptor, new byte[] {} ,new ResultListener<BleConnector.OperationResult>()
            {
                public void onResult(BleConnector.OperationResult result)
                {
                    if(result.isFailure())
                    {
                        doClose(new CloseResult(new OperationFailedCloseException(result.failureResult)));
                    }
                }
            });

            mBleConnector.attachCharValueListener(mCharView, new BleConnector.OnCharValueListener(){
                public void onCharValue(BleCharacteristic characteristic, byte[] value)
                {
                    onCharBeltViewNotification(value);
                }
            });
        }
    }

    /**
     * Packets shorter than nine bytes are dropped without notice; longer ones are passed on whole,
     * so the listener also receives any trailing bytes.
     */
    private void onCharBeltCalcNotification(byte[] value)
    {
        // 9 bytes
        // [0-7] Signals
        // [8] Power Mode

        if(value == null || value.length < 9)
            return;

        // The byte is sign-extended, so 0x02 gives 2, which PowerMode.fromValue maps to BATTERY,
        // while bytes 0x80 and above become negative numbers.
        int powerMode = (int)value[8];

        // With no listener registered, the packet is simply discarded.
        if(mOnBeltDataListener != null)
            mOnBeltDataListener.onBeltData(value, powerMode);
    }

    public interface OnBeltDataListener
    {
        void onBeltData(byte[] data, int powerMode);
    }

    OnBeltDataListener mOnBeltDataListener;
    public void setOnBeltDataListener(OnBeltDataListener listener)
    {
        mOnBeltDataListener = listener;
    }


    /**
     * Index of the last view packet received, or -1 before the first one; it is used only to count
     * gaps.
     */
    private int mLastViewPktIndex = -1;
    private void onCharBeltViewNotification(byte[] value)
    {
        // Packet Index = 2 bytes
        // View = 7 bytes
        // Accelerometer = 6 bytes

        if(value == null || value.length < 15)
            return;

        // Little-endian unsigned 16-bit index: bytes 0x34, 0x12 give 0x1234 = 4660.
        int indexPkt = ((int)value[0] & 0xFF) | (((int)value[1] & 0xFF) << 8);

        float[] viewSignalsA = new float[5];
        // Decodes bytes 2 to 8 into the five signal values.
        DeviceUtil.compressedSignalDecode(value, 2, viewSignalsA);

        int leftPktsCount = 0;
        // A gap is counted only when the index moves forward: last 10 and new 13 give 2 missed
        // packets. The first packet, a repeat, or an index that wraps from 65535 back to 0 all
        // give 0.
        if(mLastViewPktIndex != -1 && indexPkt > mLastViewPktIndex)
            leftPktsCount = indexPkt - mLastViewPktIndex - 1;

        float g = 9.81f;

        // Each axis is a signed little-endian 16-bit value, scaled by 0.00039075 and by g. Bytes
        // 0x00, 0x0A give 2560, and 2560 × 0.00039075 × 9.81 ≈ 9.81; bytes 0xFF, 0xFF give -1
        // through the short cast.
        float viewXa = ((short)(((int)value[9] & 0xFF) | (((int)value[10] & 0xFF) << 8)));
        viewXa = viewXa * 0.00039075f * g;

        float viewYa = ((short)(((int)value[11] & 0xFF) | (((int)value[12] & 0xFF) << 8)));
        viewYa = viewYa * 0.00039075f * g;

        float viewZa = ((short)(((int)value[13] & 0xFF) | (((int)value[14] & 0xFF) << 8)));
        viewZa = viewZa * 0.00039075f * g;

        // The second argument is the missed packet count times five, one per signal value a packet
        // carries, so 2 missed packets give 10.
        if(mOnBeltViewListener != null)
        {
            mOnBeltViewListener.onBeltView(
                    value,
                    leftPktsCount * 5,
                    viewSignalsA,
                    viewXa,
                    viewYa,
                    viewZa);
        }

        // Updated after the listener call and even when no listener is set, so gaps are measured
        // from the last packet received rather than the last one delivered.
        mLastViewPktIndex = indexPkt;
    }

    public interface OnBeltViewListener
    {
        void onBeltView(byte[] packet, int leftPktsCount, float[] viewSignalsA, float viewXa, float viewYa, float viewZa);
    }

    OnBeltViewListener mOnBeltViewListener;
    public void setOnBeltViewListener(OnBeltViewListener listener)
    {
        mOnBeltViewListener = listener;
    }

    /**
     * Codes 0 to 5; fromValue returns null for any other code.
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

        /**
         * Linear search over the constants; returns null for codes with no constant, such as 6 or
         * -1.
         */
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
         * Static overload taking a raw code: 1 gives "OXIMETER" from the constant's default name,
         * and 9 gives "Unknown (9)".
         */
        public static String toString(int value)
        {
            SensorMode e = fromValue(value);
            return e != null ? e.toString() : "Unknown (" + value + ")";
        }
    }

    /**
     * Codes start at 1, so 0 matches no constant and fromValue returns null for it.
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
         * Same fallback as SensorMode.toString(int): 4 gives "CHARGED" and 0 gives "Unknown (0)".
         */
        public static String toString(int value)
        {
            PowerMode e = fromValue(value);
            return e != null ? e.toString() : "Unknown (" + value + ")";
        }
    }
}
