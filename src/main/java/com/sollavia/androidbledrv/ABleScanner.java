/*
 * Runs one shared Android Bluetooth LE scan for any number of ABleScanner instances and hands each
 * advertisement to every open instance. A static Manager holds the registered scanners; the first
 * open() starts the platform scan and the close of the last registered scanner stops it. Platform
 * callbacks are re-posted to a Handler on the looper of the thread that created the Manager, so
 * the client list and modes change only there. Each scanner moves INITIALIZED → OPEN → CLOSED
 * exactly once. A scan failure closes every open scanner with the platform error code.
 */
package com.sollavia.androidbledrv;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;

import com.sollavia.blebase.BleScanner;
import com.sollavia.blebase.BleUtil;
import com.sollavia.logging.LogSink;
import com.sollavia.logging.LogSource;
import com.sollavia.logging.util.LoggableMode;

import java.util.LinkedList;
import java.util.List;

public class ABleScanner extends BleScanner {

    public static final String LOG_TAG = "ABleScanner";
    /**
     * The log categories are bit values 1, 2 and 4 so they can be combined. LOG_SET_MODE is given
     * to the mode holder so mode changes are logged under it, and LOG_CLOSED tags the close
     * message.
     */
    public static final int LOG_SET_MODE = 1;
    public static final int LOG_SCAN = 2;
    public static final int LOG_CLOSED = 4;

    public static class NoBleAdapterCloseException extends CloseException {
    }

    public static class NoBleScannerCloseException extends CloseException {
    }

    /**
     * Reports a failure from onScanFailed; errorCode is the platform value unchanged, and toString
     * appends it after the base text.
     */
    public static class ScanFailedCloseException extends CloseException {

        public final int errorCode;

        public ScanFailedCloseException(int errorCode) {
            this.errorCode = errorCode;
        }

        @Override
        public String toString() {
            return super.toString() + ": " + errorCode;
        }
    }

    /**
     * INITIALIZED is the only mode open() accepts, so a closed scanner cannot be reopened. CLOSED
     * is terminal.
     */
    private enum Modes {
        INITIALIZED,
        OPEN,
        CLOSED
    }

    private final LogSource mLog;
    private final LoggableMode<Modes> mMode;

    public ABleScanner(final LogSink logSink) {

        mLog = new LogSource(logSink, LOG_TAG);
        mMode = new LoggableMode<Modes>(Modes.INITIALIZED, mLog, LOG_SET_MODE);
    }

    public ABleScanner() {
        this(null);
    }

    @Override
    public void open() {

        // A second open() throws even after close(), because the mode has left INITIALIZED.
        if (!mMode.is(Modes.INITIALIZED))
            throw new IllegalStateException("BleScanner has already been open");
        mMode.set(Modes.OPEN);

        // The Manager is created lazily by the first open() and then kept in a static field. Its
        // Handler therefore binds to the looper of that first caller's thread.
        if (mManager == null)
            mManager = new Manager();

        mManager.addClient(this);
    }

    @Override
    public void close() {
        doClose(new CloseResult());
    }

    /**
     * Closing is idempotent. The mode becomes CLOSED before the manager and listener are told, so
     * a re-entrant close from a listener, or from the manager's failure loop, returns early.
     */
    private void doClose(final CloseResult cr) {

        if (mMode.is(Modes.CLOSED))
            return;
        mMode.set(Modes.CLOSED);

        mLog.write(LOG_CLOSED, "Closed: " + cr);

        // If this was the last client, removing it stops the shared platform scan. Before any
        // scanner has opened there is no manager, and nothing to stop.
        if (mManager != null)
            mManager.removeClient(this);

        // The listener runs last, after this scanner has left the client list, so it may open a
        // new scanner that counts as the first client again.
        callOnClosedListener(cr);
    }

    @Override
    protected void callOnScanListener(final byte[] bdAddr, final String name, final int rssi, byte[] scanRsp) {
        super.callOnScanListener(bdAddr, name, rssi, scanRsp);
    }

    /**
     * The static field is shared by every instance and is never set back to null in this code, so
     * one Handler and one ScanCallback serve all scanners.
     */
    private static Manager mManager;

    private static class Manager {

        /**
         * Platform scan callbacks are re-posted through this Handler, so client dispatch and
         * closing happen on the looper thread.
         */
        private final Handler mHandler = new Handler(Looper.myLooper());

        /**
         * Holds clients in open order. Each scanner is added at most once, because open() succeeds
         * only once per instance.
         */
        private List<ABleScanner> mClients = new LinkedList<ABleScanner>();

        private final ScanCallback mScanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {

                // The scan record is read on the platform callback thread; only the extracted
                // values are captured by the posted Runnable.
                final byte[] bdAddr = BleUtil.bdAddrFromString(result.getDevice().getAddress());
                final String name = result.getScanRecord().getDeviceName();
                final int rssi = result.getRssi();
                final byte[] scanRsp = result.getScanRecord().getBytes();

                mHandler.post(new Runnable() {
                    public void run() {

                        // Iterates a snapshot because a scan listener may close scanners, and
                        // closing removes them from mClients.
                        for (ABleScanner client : mClients.toArray(new ABleScanner[0])) {

                            // Skips scanners in the snapshot that an earlier listener closed
                            // during this same dispatch.
                            if (client.mMode.is(Modes.OPEN))
                                client.callOnScanListener(bdAddr, name, rssi, scanRsp);
                        }
                    }
                });
            }

            @Override
            public void onScanFailed(final int errorCode) {

                mHandler.post(new Runnable() {
                    public void run() {

                        // Each doClose removes its client. When the last one goes, removeClient
                        // stops the failed scan.
                        for (ABleScanner client : mClients.toArray(new ABleScanner[0])) {

                            if (client.mMode.is(Modes.OPEN))
                                client.doClose(new CloseResult(new ScanFailedCloseException(errorCode)));
                        }
                    }
                });
            }
        };

        private void addClient(final ABleScanner client) {

            // The check is made before the add, so only the step from zero to one client starts a
            // scan.
            boolean first = mClients.isEmpty();

            mClients.add(client);

            if (first) {

                // ##############################################################
                // Is there a Bluetooth adapter?
                // ##############################################################

                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                // The opening client is closed at once. doClose calls removeClient, the list
                // empties, and removeClient returns at its own adapter check. The next open() is
                // again treated as the first and retries.
                if (adapter == null) {

                    client.doClose(new CloseResult(new NoBleAdapterCloseException()));
                    return;
                }

                // ##############################################################
                // Is there a Bluetooth scanner?
                // ##############################################################

                BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
                if (scanner == null) {

                    client.doClose(new CloseResult(new NoBleScannerCloseException()));
                    return;
                }

                // ##############################################################
                // Let's scan
                // ##############################################################

                ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();

                scanner.startScan(null, settings, mScanCallback);
            }
        }

        private void removeClient(final ABleScanner client) {

            mClients.remove(client);

            // For example, if A and B are open and A closes, the scan keeps running; when B
            // closes, stopScan is called with the same callback that startScan used.
            if (mClients.isEmpty()) {

                // ##############################################################
                // Is there a Bluetooth adapter?
                // ##############################################################

                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                if (adapter == null)
                    return;

                // ##############################################################
                // Is there a Bluetooth scanner?
                // ##############################################################

                BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
                if (scanner == null)
                    return;

                // ##############################################################
                // Let's stop the scan
                // ##############################################################

                scanner.stopScan(mScanCallback);
            }
        }
    }
}
