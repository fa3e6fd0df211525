/*
 * Drives one Android GATT connection to a single device and turns BleConnector requests into
 * queued GATT operations. open moves the mode from INITIALIZED to CONNECTING and tries connectGatt
 * up to three times, 500 ms apart; the connection counts as made only once service discovery
 * succeeds, which sets CONNECTED. Every BluetoothGattCallback event is re-posted to a main-looper
 * Handler, so GATT event handling and retries run on the main thread. Each read or write becomes
 * an operation whose onStart calls the GATT, and the matching callback finishes it through the
 * queue. Failure of the last attempt, a disconnect after connecting, or close all end in CLOSED,
 * which is never left.
 */
package com.sollavia.androidbledrv;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;

import com.sollavia.blebase.BleCharacteristic;
import com.sollavia.blebase.BleConnector;
import com.sollavia.blebase.BleDescriptor;
import com.sollavia.blebase.BleService;
import com.sollavia.blebase.BleUtil;
import com.sollavia.logging.EchoLogSink;
import com.sollavia.logging.LogSink;
import com.sollavia.logging.LogSource;
import com.sollavia.logging.util.LoggableMode;
import com.sollavia.operationqueue.Operation;
import com.sollavia.operationqueue.OperationQueue;
import com.sollavia.stdresult.ResultListener;

import java.util.UUID;

public class ABleConnector extends BleConnector {
    public static final String LOG_TAG = "ABleConnector";

    // Log levels
    public static final int LOG_SET_MODE                            = 0x00000001;
    /**
     * Each log level is a distinct bit (1, 2, 4); LOG_CONNECTION_INFO covers the connect, attempt
     * and retry messages below.
     */
    public static final int LOG_CONNECTION_INFO                     = 0x00000002;
    public static final int LOG_NOTIFICATION                        = 0x00000004;

    // EXCEPTIONS

    public static class CannotConnectCloseException extends CloseException {
        /**
         * Names the connect step that failed and is appended by toString, for example ": connect
         * returned false".
         */
        public final String mInfo;

        public CannotConnectCloseException(String info) {
            mInfo = info;
        }

        @Override
        public String toString() {
            return super.toString() + ": " + mInfo;
        }
    }

    /**
     * Close reason when BluetoothAdapter.getDefaultAdapter gave null; open reports it without ever
     * entering CONNECTING.
     */
    public static class NoBleAdapterCloseException extends CloseException {
    }

    /**
     * Close reason when STATE_DISCONNECTED arrives after the mode has reached CONNECTED.
     */
    public static class DisconnectedCloseException extends CloseException {
    }

    /**
     * Result for any request made outside CONNECTED, and the result onBuildClosedResult gives the
     * queue once it is closed.
     */
    public static class ClosedOperationException extends OperationException {
    }

    /**
     * Result when the BluetoothGatt call in onStart returns false, so no callback will ever finish
     * the operation.
     */
    public static class NotStartedOperationException extends OperationException {
    }

    public static class FailureOperationException extends OperationException {
        /**
         * The GATT status from the callback, any value other than GATT_SUCCESS; toString shows it
         * as ": status=N".
         */
        public final int status;

        public FailureOperationException(int status) {
            this.status = status;
        }

        @Override
        public String toString() {
            return super.toString() + ": status=" + status;
        }
    }

    // OPERATIONS

    public abstract class MyOperation implements Operation<OperationResult> {
        /**
         * May be null; onFinish then drops the result.
         */
        private final ResultListener<OperationResult> mListener;

        public MyOperation(ResultListener<OperationResult> listener) {
            mListener = listener;
        }

        @Override
        public void onFinish(OperationResult result) {
            if (mListener != null) {
                mListener.onResult(result);
            }
        }

        @Override
        public String toString() {
            // Only the simple class name, for example "ReadCharacteristicOperation";
            // WriteDescriptorOperation appends its value in hex.
            return getClass().getSimpleName();
        }
    }

    public class DummyOperation extends MyOperation {
        public DummyOperation(ResultListener<OperationResult> listener) {
            super(listener);
        }

        @Override
        public void onStart() {
            // Finishes as soon as it starts, with an empty result, and never touches the GATT.
            mOperationQueue.finishPendingOperation(new OperationResult());
        }
    }

    public class ReadCharacteristicOperation extends MyOperation {
        private final ABleCharacteristic mCharacteristic;

        public ReadCharacteristicOperation(ABleCharacteristic characteristic, ResultListener<OperationResult> listener) {
            super(listener);
            mCharacteristic = characteristic;
        }

        @Override
        public void onStart() {
            // On true the operation stays pending until gattOnCharacteristicRead matches it; on
            // false it is finished here, since no callback will follow.
            if (!mBtGatt.readCharacteristic(mCharacteristic.gattCharacteristic)) {
                mOperationQueue.finishPendingOperation(new OperationResult(new NotStartedOperationException()));
            }
        }
    }

    public class WriteCharacteristicOperation extends MyOperation {
        private final ABleCharacteristic mCharacteristic;
        private final byte[] mValue;

        public WriteCharacteristicOperation(ABleCharacteristic characteristic, byte[] value, ResultListener<OperationResult> listener) {
            super(listener);
            mCharacteristic = characteristic;
            mValue = value;
        }

        @Override
        public void onStart() {
            // The value is stored on the shared platform characteristic first, because
            // writeCharacteristic sends whatever value that object holds at call time.
            mCharacteristic.gattCharacteristic.setValue(mValue);
            if (!mBtGatt.writeCharacteristic(mCharacteristic.gattCharacteristic)) {
                mOperationQueue.finishPendingOperation(new OperationResult(new NotStartedOperationException()));
            }
        }
    }

    public class ReadDescriptorOperation extends MyOperation {
        private final ABleDescriptor mDescriptor;

        public ReadDescriptorOperation(ABleDescriptor descriptor, ResultListener<OperationResult> listener) {
            super(listener);
            mDescriptor = descriptor;
        }

        @Override
        public void onStart() {
            // Same rule as the characteristic read: a false return finishes the operation at once
            // with NotStartedOperationException.
            if (!mBtGatt.readDescriptor(mDescriptor.gattDescriptor)) {
                mOperationQueue.finishPendingOperation(new OperationResult(new NotStartedOperationException()));
            }
        }
    }

    public class WriteDescriptorOperation extends MyOperation {
        private final ABleDescriptor mDescriptor;
        private final byte[] mValue;

        public WriteDescriptorOperation(ABleDescriptor descriptor, byte[] value, ResultListener<OperationResult> listener) {
            super(listener);
            mDescriptor = descriptor;
            mValue = value;
        }

        @Override
        public void onStart() {
            mDescriptor.gattDescriptor.setValue(mValue);
            // The descriptor value is set just above for the same reason as in
            // WriteCharacteristicOperation; a false return finishes here.
            if (!mBtGatt.writeDescriptor(mDescriptor.gattDescriptor)) {
                mOperationQueue.finishPendingOperation(new OperationResult(new NotStartedOperationException()));
            }
        }

        @Override
        public String toString() {
            // BleUtil.getHex renders the bytes being written, so the queue log shows what was
            // sent.
            return super.toString() + ": " + BleUtil.getHex(mValue);
        }
    }

    // IMPLEMENTATION

    private static final int MAX_CONNECT_ATTEMPTS = 3;

    private final Context mContext;
    private final BluetoothAdapter mBtAdapter;
    /**
     * Main-looper handler: every GATT callback and every retry runs through it, and doClose clears
     * whatever is still queued on it.
     */
    private final Handler mHandler;
    private final LoggableMode<Modes> mMode;
    /**
     * Holds the pending MyOperation that the GATT callbacks look up and finish with
     * finishPendingOperation.
     */
    private final OperationQueue<MyOperation,OperationResult> mOperationQueue;
    private final LogSource mLog;
    /**
     * String form of the address, set once in open and reused by every connect attempt.
     */
    private String mBdAddr;
    /**
     * Count of the current attempt starting at 1, compared with MAX_CONNECT_ATTEMPTS.
     */
    private int mConnectAttempt;
    /**
     * GATT of the current attempt; callbacks from any other GATT object are treated as stale. Null
     * before the first attempt and between a failed attempt and its retry.
     */
    private BluetoothGatt mBtGatt;

    /**
     * The mode only moves forward: INITIALIZED, CONNECTING, CONNECTED; CLOSED can be reached from
     * any of these and is never left.
     */
    private enum Modes {
        INITIALIZED,
        CONNECTING,
        CONNECTED,
        CLOSED
    }

    public ABleConnector(Context context) {
        this(context, null);
    }

    public ABleConnector(Context context, LogSink log) {
        mLog = new LogSource(log, LOG_TAG);
        mMode = new LoggableMode<>(Modes.INITIALIZED, mLog, LOG_SET_MODE);
        mContext = context;
        // Runnables posted here run on the app's main thread, in order with the retry runnables.
        mHandler = new Handler(mContext.getMainLooper());
        // The queue's own log output goes to this connector's log source through an EchoLogSink.
        mOperationQueue = new OperationQueue<MyOperation, OperationResult>(EchoLogSink.newInstance(mLog)) {
            @Override
            protected OperationResult onBuildClosedResult(MyOperation operation) {
                return new OperationResult(new ClosedOperationException());
            }
        };
        // Null on a device without Bluetooth; open then closes at once with
        // NoBleAdapterCloseException.
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    @Override
    public void open(byte[] bdAddr) {
        // open works only once, from INITIALIZED; a second call, or a call after close, throws.
        if (!mMode.is(Modes.INITIALIZED)) {
            throw new IllegalStateException("BleConnector has already been open");
        }
        if (mBtAdapter == null)  {
            // The closed listener fires from inside open, before open returns.
            doClose(new CloseResult(new NoBleAdapterCloseException()));
            return;
        }

        mLog.write(LOG_CONNECTION_INFO, "Connecting to " + BleUtil.bdAddrToString(bdAddr) + "...");
        // bdAddr must hold at least six bytes, least significant first; the device is looked up
        // by its "XX:XX:XX:XX:XX:XX" string.
        mMode.set(Modes.CONNECTING);

        mBdAddr = BleUtil.bdAddrToString(bdAddr);

        mConnectAttempt = 1;
        connectAttempt();
    }

    private void connectAttempt() {
        mLog.write(LOG_CONNECTION_INFO, "Connection attempt " + mConnectAttempt + "/" + MAX_CONNECT_ATTEMPTS);

        BluetoothDevice btDevice = mBtAdapter.getRemoteDevice(mBdAddr);
        // autoConnect is false, so this is a direct connection; its outcome arrives in
        // mGattCallback and is handled on the main thread.
        mBtGatt = btDevice.connectGatt(mContext, false, mGattCallback);
        if (mBtGatt == null) {
            postConnectAttempt(new CannotConnectCloseException("connectGatt returned null"));
            return;
        }

        // A false return counts as a failed attempt, exactly like a null GATT.
        if (!mBtGatt.connect()) {
            postConnectAttempt(new CannotConnectCloseException("connect returned false"));
            return;
        }
    }

    private void postConnectAttempt(CannotConnectCloseException exc) {
        // A failure reported after close, for example by a late callback, must not start another
        // attempt.
        if (mMode.is(Modes.CLOSED)) {
            return;
        }

        mLog.write(LOG_CONNECTION_INFO, "Attempt failed: " + exc.toString());
        // With MAX_CONNECT_ATTEMPTS at 3: attempt 1 fails, attempt 2 runs 500 ms later and fails,
        // attempt 3 runs 500 ms after that; if it fails too, the connector closes with that last
        // exception.
        if (mConnectAttempt == MAX_CONNECT_ATTEMPTS) {
            doClose(new CloseResult(exc));
            return;
        }

        // The failed GATT is released and forgotten before a new one is created, so each retry
        // starts from a fresh connectGatt and the released GATT's disconnect is not counted again.
        disconnectAndCloseGatt(mBtGatt);
        mBtGatt = null;
        mConnectAttempt++;
        // Posted through mHandler, so doClose's removeCallbacksAndMessages can cancel a retry that
        // has not run yet.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                connectAttempt();
            }
        }, 500L);
    }

    private void doClose(CloseResult result) {
        // Repeat calls return here, so the closed listener fires once, with the first reason.
        if (mMode.is(Modes.CLOSED)) {
            return;
        }
        // CLOSED is set before the teardown, so any callback or retry that still runs afterwards
        // sees it and does nothing.
        mMode.set(Modes.CLOSED);
        // Drops pending retries and GATT callbacks that were posted but not yet handled.
        mHandler.removeCallbacksAndMessages(null);
        disconnectAndCloseGatt(mBtGatt);
        // The queue is closed after the GATT is released; its closed results carry
        // ClosedOperationException from onBuildClosedResult.
        mOperationQueue.close();
        callOnClosedListener(result);
    }

    @Override
    public void attachCharValueListener(BleCharacteristic characteristic, OnCharValueListener listener) {
        // Registers with the base class, then enables local notification delivery for this
        // characteristic on the current GATT. mBtGatt must be non-null, and the characteristic
        // must be an ABleCharacteristic.
        super.attachCharValueListener(characteristic, listener);
        mBtGatt.setCharacteristicNotification(((ABleCharacteristic)characteristic).gattCharacteristic, true);
    }

    private void disconnectAndCloseGatt(BluetoothGatt gatt) {
        // Null is allowed, for example when no attempt has created a GATT yet; disconnect is
        // called before close.
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
        }
    }

    private void gattOnConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        // Stale guard shared by every handler: an event from a GATT other than the current one, or
        // any event after close, only releases that GATT.
        if (gatt != mBtGatt || mMode.is(Modes.CLOSED)) {
            disconnectAndCloseGatt(gatt);
            return;
        }
        mLog.write(0, "gatt connection state change status=" + status + ", newState=" + newState);

        // States other than connected and disconnected, such as connecting, fall through with no
        // action.
        switch (newState) {
            case BluetoothProfile.STATE_CONNECTED:
                // A connected state with a failing status counts as a failed attempt, and so does
                // discoverServices returning false.
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    postConnectAttempt(new CannotConnectCloseException("STATE_CONNECTED with status=" + status));
                    return;
                }
                // The connection is not reported yet; it completes in gattOnServicesDiscovered.
                if (!mBtGatt.discoverServices()) {
                    postConnectAttempt(new CannotConnectCloseException("discoverServices() returned false"));
                    return;
                }
                break;

            case BluetoothProfile.STATE_DISCONNECTED:
                // A drop while still CONNECTING is retried like any failed attempt; a drop after
                // CONNECTED closes the connector.
                if (mMode.is(Modes.CONNECTING)) {
                    postConnectAttempt(new CannotConnectCloseException("Unexpected disconnect"));
                } else {
                    doClose(new CloseResult(new DisconnectedCloseException()));
                }
                break;
        }
    }

    private void gattOnServicesDiscovered(BluetoothGatt gatt, int status) {
        if (gatt != mBtGatt || mMode.is(Modes.CLOSED)) {
            disconnectAndCloseGatt(gatt);
            return;
        }
        if (status != BluetoothGatt.GATT_SUCCESS) {
            postConnectAttempt(new CannotConnectCloseException("ServicesDiscovered with status=" + status));
            return;
        }
        // Only here does the mode become CONNECTED, so read, write and findService work only after
        // services are known.
        mMode.set(Modes.CONNECTED);
        callOnConnectedListener();
    }

    private void gattOnCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status, byte[] value) {
        if (gatt != mBtGatt || mMode.is(Modes.CLOSED)) {
            disconnectAndCloseGatt(gatt);
            return;
        }

        // Completion is matched by operation type and by the platform characteristic object; a
        // callback for anything else leaves the pending operation untouched.
        MyOperation pendingOperation = mOperationQueue.getPendingOperation();
        if (pendingOperation != null &&
            pendingOperation instanceof ReadCharacteristicOperation &&
            ((ReadCharacteristicOperation)pendingOperation).mCharacteristic.gattCharacteristic.equals(characteristic)) {

            // Status 0 (GATT_SUCCESS) yields OperationResult(value) with the copied bytes; any
            // other status, say 5, yields FailureOperationException with status 5.
            final OperationResult result = (status == BluetoothGatt.GATT_SUCCESS) ?
                    (new OperationResult(value)) :
                    (new OperationResult(new FailureOperationException(status)));
            mOperationQueue.finishPendingOperation(result);
        }
    }

    private void gattOnCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        if (gatt != mBtGatt || mMode.is(Modes.CLOSED)) {
            disconnectAndCloseGatt(gatt);
            return;
        }

        MyOperation pendingOperation = mOperationQueue.getPendingOperation();
        if (pendingOperation != null &&
                pendingOperation instanceof WriteCharacteristicOperation &&
                ((WriteCharacteristicOperation)pendingOperation).mCharacteristic.gattCharacteristic.equals(characteristic)) {

            // A write carries no data back, so success yields an empty OperationResult.
            final OperationResult result = (status == BluetoothGatt.GATT_SUCCESS) ?
                    (new OperationResult()) :
                    (new OperationResult(new FailureOperationException(status)));
            mOperationQueue.finishPendingOperation(result);
        }
    }

    private void gattOnCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
        if (gatt != mBtGatt || mMode.is(Modes.CLOSED)) {
            disconnectAndCloseGatt(gatt);
            return;
        }
        // Dispatch is keyed by the characteristic's UUID alone and needs no pending operation.
        callCharValueListeners(characteristic.getUuid(), value);
    }

    private void gattOnDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status, byte[] value) {
        if (gatt != mBtGatt || mMode.is(Modes.CLOSED)) {
            disconnectAndCloseGatt(gatt);
            return;
        }

        // Matched the same way as characteristic reads, but against the platform descriptor
        // object.
        MyOperation pendingOperation = mOperationQueue.getPendingOperation();
        if (pendingOperation != null &&
                pendingOperation instanceof ReadDescriptorOperation &&
                ((ReadDescriptorOperation)pendingOperation).mDescriptor.gattDescriptor.equals(descriptor)) {

            final OperationResult result = (status == BluetoothGatt.GATT_SUCCESS) ?
                    (new OperationResult(value)) :
                    (new OperationResult(new FailureOperationException(status)));
            mOperationQueue.finishPendingOperation(result);
        }
    }

    private void gattOnDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        if (gatt != mBtGatt || mMode.is(Modes.CLOSED)) {
            disconnectAndCloseGatt(gatt);
            return;
        }

        MyOperation pendingOperation = mOperationQueue.getPendingOperation();
        if (pendingOperation != null &&
                pendingOperation instanceof WriteDescriptorOperation &&
                ((WriteDescriptorOperation)pendingOperation).mDescriptor.gattDescriptor.equals(descriptor)) {

            final OperationResult result = (status == BluetoothGatt.GATT_SUCCESS) ?
                    (new OperationResult()) :
                    (new OperationResult(new FailureOperationException(status)));
            mOperationQueue.finishPendingOperation(result);
        }
    }

    private void gattStubCallback(BluetoothGatt gatt) {
        // Events the connector does not use still pass through the stale guard, so a leftover GATT
        // is released whenever it reports anything.
        if (gatt != mBtGatt || mMode.is(Modes.CLOSED)) {
            disconnectAndCloseGatt(gatt);
            return;
        }
    }

    /**
     * Every override only captures its arguments and posts them to mHandler; all handling happens
     * in the gattOn methods on the main thread.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState){
            mHandler.post(new Runnable() {
                public void run() {
                    gattOnConnectionStateChange(gatt, status, newState);
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    gattOnServicesDiscovered(gatt, status);
                }
            });
        }

        @Override
        public void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
            // Copied here before posting, because the characteristic object is shared and a later
            // operation can overwrite its value before the runnable runs. A failed read of a
            // characteristic that never held a value has none to copy.
            final byte[] value = characteristic.getValue() != null ? characteristic.getValue().clone() : null;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    gattOnCharacteristicRead(gatt, characteristic, status, value);
                }
            });
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    gattOnCharacteristicWrite(gatt, characteristic, status);
                }
            });
        }

        @Override
        public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            // The value reference is taken when the callback fires, before the runnable is posted.
            final byte[] value = characteristic.getValue();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    gattOnCharacteristicChanged(gatt, characteristic, value);
                }
            });
        }

        @Override
        public void onDescriptorRead(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
            final byte[] value = descriptor.getValue();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    gattOnDescriptorRead(gatt, descriptor, status, value);
                }
            });
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    gattOnDescriptorWrite(gatt, descriptor, status);
                }
            });
        }

        @Override
        public void onReliableWriteCompleted(final BluetoothGatt gatt, int status) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    gattStubCallback(gatt);
                }
            });
        }

        @Override
        public void onReadRemoteRssi(final BluetoothGatt gatt, int rssi, int status) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    gattStubCallback(gatt);
                }
            });
        }

        @Override
        public void onMtuChanged(final BluetoothGatt gatt, int mtu, int status) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    gattStubCallback(gatt);
                }
            });
        }
    };

    // IMPLEMENTATION of abstract methods for public interaction

    @Override
    public void close() {
        // A user close reports a CloseResult with no exception; after it every request fails with
        // ClosedOperationException.
        doClose(new CloseResult());
    }

    @Override
    public void dummy(ResultListener<OperationResult> listener) {
        // Every request method follows this pattern: outside CONNECTED, including before the
        // connection completes, the listener is called at once with ClosedOperationException and
        // nothing is queued.
        if (!mMode.is(Modes.CONNECTED)) {
            if (listener != null) {
                listener.onResult(new OperationResult(new ClosedOperationException()));
            }
            return;
        }
        mOperationQueue.post(new DummyOperation(listener), 0);
    }

    @Override
    public void read(BleCharacteristic characteristic, ResultListener<OperationResult> listener) {
        if (!mMode.is(Modes.CONNECTED)) {
            if (listener != null) {
                listener.onResult(new OperationResult(new ClosedOperationException()));
            }
            return;
        }
        // The cast requires an ABleCharacteristic; any other BleCharacteristic implementation
        // throws ClassCastException.
        mOperationQueue.post(new ReadCharacteristicOperation((ABleCharacteristic) characteristic, listener), 0);
    }

    @Override
    public void read(BleDescriptor descriptor, ResultListener<OperationResult> listener) {
        if (!mMode.is(Modes.CONNECTED)) {
            if (listener != null) {
                listener.onResult(new OperationResult(new ClosedOperationException()));
            }
            return;
        }
        mOperationQueue.post(new ReadDescriptorOperation((ABleDescriptor) descriptor, listener), 0);
    }

    @Override
    public void write(BleCharacteristic characteristic, byte[] value, ResultListener<OperationResult> listener) {
        if (!mMode.is(Modes.CONNECTED)) {
            if (listener != null) {
                listener.onResult(new OperationResult(new ClosedOperationException()));
            }
            return;
        }
        mOperationQueue.post(new WriteCharacteristicOperation((ABleCharacteristic) characteristic, value, listener), 0);
    }

    @Override
    public void write(BleDescriptor descriptor, byte[] value, ResultListener<OperationResult> listener) {
        if (!mMode.is(Modes.CONNECTED)) {
            if (listener != null) {
                listener.onResult(new OperationResult(new ClosedOperationException()));
            }
            return;
        }
        mOperationQueue.post(new WriteDescriptorOperation((ABleDescriptor) descriptor, value, listener), 0);
    }

    @Override
    public void writeCommand(BleCharacteristic characteristic, byte[] value, ResultListener<OperationResult> listener) {
        if (!mMode.is(Modes.CONNECTED)) {
            if (listener != null) {
                listener.onResult(new OperationResult(new ClosedOperationException()));
            }
            return;
        }
        // Posts the same WriteCharacteristicOperation as write, so it also waits for
        // gattOnCharacteristicWrite to finish.
        mOperationQueue.post(new WriteCharacteristicOperation((ABleCharacteristic) characteristic, value, listener), 0);
    }

    @Override
    public void writeCommand(BleDescriptor descriptor, byte[] value, ResultListener<OperationResult> listener) {
        if (!mMode.is(Modes.CONNECTED)) {
            if (listener != null) {
                listener.onResult(new OperationResult(new ClosedOperationException()));
            }
            return;
        }
        // Posts the same WriteDescriptorOperation as write and completes in gattOnDescriptorWrite.
        mOperationQueue.post(new WriteDescriptorOperation((ABleDescriptor) descriptor, value, listener), 0);
    }

    @Override
    public BleService findService(UUID uuid) {
        // Returns null before the connection completes, after close, or when the GATT has no such
        // service; each call builds a new ABleService.
        if (!mMode.is(Modes.CONNECTED)) {
            return null;
        }
        BluetoothGattService service = mBtGatt.getService(uuid);
        if (service == null) {
            return null;
        }
        return new ABleService(service);
    }
}
