/*
 * Base class for a BLE device that drives a connector through a NOT_CONNECTED, CONNECTING,
 * CONNECTED, CLOSED lifecycle and reads the firmware revision and serial number from the device
 * information service. open() starts the connector; when the connector reports a connection,
 * onInitialSetup() looks up the required attributes and issues the reads, then a dummy operation
 * is issued whose success marks the device CONNECTED and notifies the listener. A missing
 * attribute, a failed operation, a connector close or an explicit close() all go through
 * doClose(), which takes effect once and reports the cause in a CloseResult. Subclasses extend
 * onInitialSetup() and onClose() to add their own attributes and teardown.
 */
package com.sollavia.bledevices2;

import com.sollavia.blebase.BleCharacteristic;
import com.sollavia.blebase.BleConnector;
import com.sollavia.blebase.BleService;
import com.sollavia.logging.LogSink;
import com.sollavia.logging.LogSource;
import com.sollavia.logging.util.LoggableMode;
import com.sollavia.stdresult.ResultListener;
import com.sollavia.stdresult.VoidResult;

import java.io.UnsupportedEncodingException;
import java.util.UUID;

public class BaseBleDevice
{

    public static final int LOG_SET_MODE = 1;

    /**
     * The mode only moves forward and CLOSED is final; open() is allowed only from NOT_CONNECTED,
     * so a closed device cannot be reopened.
     */
    public static enum Mode
    {
        NOT_CONNECTED,
        CONNECTING,
        CONNECTED,
        CLOSED
    }

    public static interface OnConnectedListener
    {
        public void onConnected();
    }

    public static interface OnClosedListener
    {
        public void onClosed(CloseResult closeResult);
    }

    /**
     * The no-argument form reports a close requested through close(); the other form carries the
     * failure that caused the close.
     */
    public static class CloseResult extends VoidResult<CloseException>
    {

        public CloseResult()
        {
            super();
        }

        public CloseResult(CloseException failureResult)
        {
            super(failureResult);
        }

    }

    public static class CloseException extends Exception
    {
    }

    /**
     * Carries the UUID and a readable label of the service, characteristic or descriptor that
     * setup could not find.
     */
    public static class AttributeNotFoundCloseException extends CloseException
    {
        public final UUID uuid;
        public final String name;

        public AttributeNotFoundCloseException(UUID uuid, String name)
        {
            this.uuid = uuid;
            this.name = name;
        }

    }

    public static class OperationFailedCloseException extends CloseException
    {
        public final BleConnector.OperationException exception;

        public OperationFailedCloseException(BleConnector.OperationException exception)
        {
            this.exception = exception;
        }

    }

    public static class BleConnectorCloseException extends CloseException
    {
        public final BleConnector.CloseException exception;

        public BleConnectorCloseException(BleConnector.CloseException exception)
        {
            this.exception = exception;
        }

    }

    /**
     * Standard Bluetooth SIG UUIDs for the Device Information service and its Serial Number String
     * and Firmware Revision String characteristics.
     */
    private static final UUID UUID_SERVICE_DEVICE_INFO = UUID.fromString("0000180A-0000-1000-8000-00805F9B34FB");
    private static final UUID UUID_CHAR_SERIAL_NUMBER = UUID.fromString("00002A25-0000-1000-8000-00805F9B34FB");
    private static final UUID UUID_CHAR_FW_REVISION = UUID.fromString("00002A26-0000-1000-8000-00805F9B34FB");

    private LoggableMode<Mode> mMode;
    private OnConnectedListener mOnConnectedListener;
    private OnClosedListener mOnClosedListener;

    private String mFwRevision;
    private String mSerialNumber;

    protected final BleConnector mBleConnector;
    protected final LogSource mLog;

    private BleService mServiceDevInfo;
    private BleCharacteristic mCharFwRevision;
    private BleCharacteristic mCharSerialNumber;

    /**
     * Setup runs first; the device becomes CONNECTED only when the dummy operation that follows it
     * completes successfully.
     */
    private final BleConnector.OnConnectedListener mBleConnectorConnected = new BleConnector.OnConnectedListener()
    {
        @Override
        public void onConnected()
        {
            onInitialSetup();
            mBleConnector.dummy(new ResultListener<BleConnector.OperationResult>()
            {
                @Override
                public void onResult(BleConnector.OperationResult result)
                {
                    if (result.isSuccess())
                    {
                        mMode.set(Mode.CONNECTED);
                        if (mOnConnectedListener != null)
                            mOnConnectedListener.onConnected();
                    }
                    else
                        doClose(new CloseResult(new OperationFailedCloseException(result.failureResult)));
                }
            });
        }
    };

    private final BleConnector.OnClosedListener mBleConnectorClosed = new BleConnector.OnClosedListener()
    {
        @Override
        public void onClosed(BleConnector.CloseResult closeResult)
        {
            // A close reported by the connector itself is passed on wrapped in
            // BleConnectorCloseException.
            doClose(new CloseResult(new BleConnectorCloseException(closeResult.failureResult)));
        }
    };

    public void setOnConnectedListener(OnConnectedListener listener)
    {
        mOnConnectedListener = listener;
    }

    public void setOnClosedListener(OnClosedListener listener)
    {
        mOnClosedListener = listener;
    }

    /**
     * The connector callbacks are registered here, so the connector reports to this instance
     * before open() is ever called.
     */
    protected BaseBleDevice(BleConnector bleConnector, LogSink log, String logTag)
    {
        mLog = new LogSource(log, logTag);
        mMode = new LoggableMode<Mode>(Mode.NOT_CONNECTED, mLog, LOG_SET_MODE);
        mBleConnector = bleConnector;
        mBleConnector.setOnConnectedListener(mBleConnectorConnected);
        mBleConnector.setOnClosedListener(mBleConnectorClosed);
    }

    public void open(byte[] bdAddr)
    {
        // A second open(), or an open() after close, throws instead of reusing the device.
        if (!mMode.is(Mode.NOT_CONNECTED))
            throw new IllegalStateException("BaseBleDevice has already been open");
        mMode.set(Mode.CONNECTING);
        mBleConnector.open(bdAddr);
    }

    /**
     * Null until the firmware revision read completes successfully.
     */
    public String getFwRevision()
    {
        return mFwRevision;
    }

    public String getSerialNumber()
    {
        return mSerialNumber;
    }

    /**
     * Each lookup failure closes the device and returns, so later lookups and the reads are
     * skipped; subclasses call this first and then add their own attributes.
     */
    protected void onInitialSetup()
    {
        mServiceDevInfo = mBleConnector.findService(UUID_SERVICE_DEVICE_INFO);
        if (mServiceDevInfo == null)
        {
            doClose(new CloseResult(new AttributeNotFoundCloseException(UUID_SERVICE_DEVICE_INFO, "Device info")));
            return;
        }
        mCharFwRevision = mServiceDevInfo.findCharacteristic(UUID_CHAR_FW_REVISION);
        if (mCharFwRevision == null)
        {
            doClose(new CloseResult(new AttributeNotFoundCloseException(UUID_CHAR_FW_REVISION, "FwRevision")));
            return;
        }
        mCharSerialNumber = mServiceDevInfo.findCharacteristic(UUID_CHAR_SERIAL_NUMBER);
        if (mCharSerialNumber == null)
        {
            doClose(new CloseResult(new AttributeNotFoundCloseException(UUID_CHAR_SERIAL_NUMBER, "SerialNumber")));
            return;
        }
        mBleConnector.read(mCharFwRevision, new ResultListener<BleConnector.OperationResult>()
        {
            @Override
            public void onResult(BleConnector.OperationResult result)
            {
                if (result.isSuccess())
                    try
                    {
                        // UTF-8 is a charset every Java platform supports, so the catch below only
                        // rethrows the checked exception unchecked.
                        mFwRevision = new String(result.successResult, "UTF-8");
                    }
                    catch (UnsupportedEncodingException e)
                    {
                        throw new RuntimeException(e);
                    }
                else
                    doClose(new CloseResult(new OperationFailedCloseException(result.failureResult)));
            }
        });
        mBleConnector.read(mCharSerialNumber, new ResultListener<BleConnector.OperationResult>()
        {
            @Override
            public void onResult(BleConnector.OperationResult result)
            {
                if (result.isSuccess())
                {
                    // Non-printable bytes are replaced with '.', so a value {0x41, 0x00, 0x42}
                    // becomes "A.B".
                    char[] printableValue = new char[result.successResult.length];
                    for (int i = 0; i < printableValue.length; i++)
                    {
                        byte value = result.successResult[i];
                        if (value < 0x20 || value > 0x7E) value = '.';
                        printableValue[i] = (char) value;
                    }
                    mSerialNumber = new String(printableValue);
                }
                else
                    doClose(new CloseResult(new OperationFailedCloseException(result.failureResult)));
            }
        });
    }

    protected void doClose(CloseResult result)
    {
        // Setting CLOSED before calling onClose() and mBleConnector.close() makes any nested
        // doClose(), such as one arriving through the connector's close callback, return here, so
        // the listener receives at most one CloseResult.
        if (mMode.is(Mode.CLOSED)) return;
        mMode.set(Mode.CLOSED);
        // Subclass teardown runs while the connector is still open, before it is closed.
        onClose();
        mBleConnector.close();
        if (mOnClosedListener != null)
            mOnClosedListener.onClosed(result);
    }

    public void close()
    {
        // A user-requested close is reported as a CloseResult with no failure.
        doClose(new CloseResult());
    }

    public boolean isConnected()
    {
        return mMode.is(Mode.CONNECTED);
    }

    protected void onClose()
    {
    }

}
