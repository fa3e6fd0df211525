/*
 * Presents scan-then-connect as a single BleConnector. open() starts the scanner and waits for an
 * advertisement from the requested address. It then closes the scanner and opens the wrapped
 * connector to that address. The mode moves SCANNING → CONNECTING → CONNECTED → CLOSED. GATT
 * operations and value listeners are forwarded to the wrapped connector. Closing for any reason
 * closes both the scanner and the connector and notifies this object's closed listener once.
 */
package com.sollavia.blebase;

import com.sollavia.logging.LogSink;
import com.sollavia.logging.LogSource;
import com.sollavia.logging.util.LoggableMode;
import com.sollavia.stdresult.ResultListener;

import java.util.Arrays;
import java.util.UUID;

public class BleScanConnector extends BleConnector {

    public static final String LOG_TAG = "BleScanConnector";
    public static final int LOG_SET_MODE = 1;

    /**
     * Wraps the scanner's own close reason when scanning failed before a connection started.
     */
    public static class BleScannerClosedCloseException extends CloseException {

        public final BleScanner.CloseException exception;

        public BleScannerClosedCloseException(final BleScanner.CloseException exception) {
            this.exception = exception;
        }

        @Override
        public String toString() {

            return super.toString() + ": " + exception;
        }
    }

    public enum Modes { INITIALIZED, SCANNING, CONNECTING, CONNECTED, CLOSED }

    private final LogSource mLog;
    private final LoggableMode<Modes> mMode;

    private final BleScanner mScanner;
    private final BleConnector mConnector;

    private byte[] mBdAddr;

    /**
     * Only a failing scanner close ends this connector. The successful close that follows the
     * address match in onScan is ignored.
     */
    private final BleScanner.OnClosedListener mScannerOnClosedListener = new BleScanner.OnClosedListener() {

        @Override
        public void onClosed(final BleScanner.CloseResult cr) {
            if (cr.isFailure())
                doClose(new BleConnector.CloseResult(new BleScannerClosedCloseException(cr.failureResult)));
        }
    };

    private final BleScanner.OnScanListener mScannerOnScanListener = new BleScanner.OnScanListener() {

        @Override
        public void onScan(final byte[] bdAddr, final String name, final int rssi, final byte[] scanRsp) {

            // Late advertisements queued before the scanner closed are ignored once scanning has
            // ended.
            if (!mMode.is(Modes.SCANNING))
                return;

            if (Arrays.equals(bdAddr, mBdAddr)) {
                // The scanner is closed before connecting; its success close is ignored by
                // mScannerOnClosedListener. The listeners are set before open so a close or
                // connect reported during open is not missed.
                mScanner.close();
                mMode.set(Modes.CONNECTING);
                mConnector.setOnClosedListener(mConnectorOnClosedListener);
                mConnector.setOnConnectedListener(mConnectorOnConnectedListener);
                mConnector.open(mBdAddr);
            }
        }
    };

    private final OnConnectedListener mConnectorOnConnectedListener = new OnConnectedListener() {

        @Override
        public void onConnected() {

            mMode.set(Modes.CONNECTED);
            callOnConnectedListener();
        }
    };

    /**
     * Any close of the wrapped connector, whether successful or failing, closes this object with
     * the connector's result.
     */
    private final OnClosedListener mConnectorOnClosedListener = new OnClosedListener() {

        @Override
        public void onClosed(final CloseResult connectorCR) {
            doClose(connectorCR);
        }
    };

    public BleScanConnector(final BleScanner scanner, final BleConnector connector, final LogSink logSink) {

        mLog = new LogSource(logSink, LOG_TAG);
        mMode = new LoggableMode<Modes>(Modes.INITIALIZED, mLog, LOG_SET_MODE);

        mScanner = scanner;
        mConnector = connector;
    }

    public BleScanConnector(final BleScanner scanner, final BleConnector connector) {
        this(scanner, connector, null);
    }

    /**
     * The listeners are installed and SCANNING is set before open(). A scanner that closes itself
     * during open(), as ABleScanner does without an adapter, then closes this object at once.
     */
    @Override
    public void open(final byte[] bdAddr) {

        mBdAddr = bdAddr;
        mMode.set(Modes.SCANNING);

        mScanner.setOnClosedListener(mScannerOnClosedListener);
        mScanner.setOnScanListener(mScannerOnScanListener);
        mScanner.open();
    }

    @Override
    public void dummy(final ResultListener<OperationResult> resultListener) {
        mConnector.dummy(resultListener);
    }

    /**
     * CLOSED is set first, so the wrapped connector's onClosed, which calls back into doClose,
     * returns early and the listener fires once with the original result. Closing an ABleScanner
     * that is already closed does nothing.
     */
    private void doClose(final CloseResult cr) {

        if (mMode.is(Modes.CLOSED))
            return;
        mMode.set(Modes.CLOSED);

        mScanner.close();
        mConnector.close();

        callOnClosedListener(cr);
    }

    public void close() {
        doClose(new CloseResult());
    }

   @Override
    public BleService findService(UUID uuid) {
        return mConnector.findService(uuid);
    }

    @Override
    public void read(final BleCharacteristic characteristic, final ResultListener<BleConnector.OperationResult> resultListener) {
        mConnector.read(characteristic, resultListener);
    }

    @Override
    public void read(final BleDescriptor descriptor, final ResultListener<OperationResult> resultListener) {
        mConnector.read(descriptor, resultListener);
    }

    @Override
    public void write(final BleCharacteristic characteristic, final byte[] data, final ResultListener<OperationResult> resultListener) {
        mConnector.write(characteristic, data, resultListener);
    }

    @Override
    public void write(final BleDescriptor descriptor, final byte[] data, final ResultListener<OperationResult> resultListener) {
        mConnector.write(descriptor, data, resultListener);
    }

    @Override
    public void writeCommand(final BleCharacteristic characteristic, final byte[] command, final ResultListener<OperationResult> resultListener) {
        mConnector.writeCommand(characteristic, command, resultListener);
    }

    @Override
    public void writeCommand(final BleDescriptor descriptor, final byte[] command, final ResultListener<OperationResult> resultListener) {
        mConnector.writeCommand(descriptor, command, resultListener);
    }

    /**
     * Attachments go to the wrapped connector, whose dispatch reaches them; this object's own
     * attachment list stays empty.
     */
    @Override
    public void attachCharValueListener(final BleCharacteristic characteristic, final OnCharValueListener listener) {
        mConnector.attachCharValueListener(characteristic, listener);
    }

    @Override
    public void detachCharValueListener(final OnCharValueListener listener) {
        mConnector.detachCharValueListener(listener);
    }
}
