/*
 * Shares one BLE oximeter connection per device address among any number of OxistarAttachment
 * clients. attach creates a Container on first use for an address; the container registers itself
 * in mContainers and opens the device at once, and later attaches to that address join it. Device
 * callbacks fan out to every attachment. When the last attachment leaves, the close is delayed by
 * one second, so a quick re-attach keeps the link. A close that is not a success schedules a
 * reconnect after one second. Handlers are created without a Looper argument, so the manager must
 * be used from a thread that has a Looper.
 */
package com.sollavia.sleep.devices;

import android.os.Handler;
import android.util.Log;

import com.sollavia.androidbledrv.ABleConnector;
import com.sollavia.blebase.BleUtil;
import com.sollavia.bledevices2.BaseBleDevice;
import com.sollavia.bledevices2.OxistarDevice;
import com.sollavia.logging.DemuxLogSink;
import com.sollavia.logging.LogSink;
import com.sollavia.sleep.MyApplication;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class OxistarManager {
    private static final String TAG = "OxistarManager";

    /**
     * The holder class is only loaded on the first call, and class initialisation creates the
     * single instance exactly once.
     */
    public static OxistarManager getInstance() {
        return Holder.INSTANCE;
    }

    private static class Holder {
        private static final OxistarManager INSTANCE = new OxistarManager();
    }

    /**
     * Every device is created with this one shared object, so sinks registered here are reachable
     * from all containers.
     */
    private final DemuxLogSink mLogSink = new DemuxLogSink();
    /**
     * Keys are the address strings exactly as callers pass them, with no normalisation.
     */
    private final Map<String, Container> mContainers = new HashMap<>();

    private OxistarManager() {
    }

    public void addLogSink(LogSink sink) {
        if (sink == null) {
            return;
        }
        // The contains check keeps one sink from being registered twice.
        if (!mLogSink.destSinks.contains(sink)) {
            mLogSink.destSinks.add(sink);
        }
    }

    public void removeLogSink(LogSink sink) {
        if (sink == null) {
            return;
        }
        mLogSink.destSinks.remove(sink);
    }

    /**
     * The attachment must not be null, since the container calls setContainer on it. A new
     * Container stores itself in mContainers from its constructor, so the local result does not
     * need to be put here.
     */
    public void attach(String bdAddr, OxistarAttachment attachment) {
        Container container = mContainers.get(bdAddr);
        if (container == null) {
            container = new Container(bdAddr, attachment);
        } else {
            container.add(attachment);
        }
    }

    public void detach(OxistarAttachment attachment) {
        if (attachment == null) {
            return;
        }
        // A detached attachment reports a null address, so a repeated detach ends either here or
        // at the check in Container.remove.
        Container container = mContainers.get(attachment.getBdAddr());
        if (container == null) {
            return;
        }
        container.remove(attachment);
    }

    /**
     * This is an inner class so it can reach mContainers and mLogSink. It owns the current device
     * for one address and the list of attachments sharing it.
     */
    class Container {
        private final String mBdAddr;
        private final List<OxistarAttachment> mAttachments;
        private MyOxistarDevice mDevice;
        private final Handler mHandler;

        public Container(String bdAddr, OxistarAttachment attachment) {
            mBdAddr = bdAddr;
            Log.d(TAG, mBdAddr + " - Creating container...");
            // attach only builds a container after finding no entry, so this exception signals a
            // broken call sequence.
            Container test = mContainers.put(bdAddr, this);
            if (test != null) {
                throw new RuntimeException("There was already a container for this key");
            }
            // Copied on write, so an attachment may detach itself or another inside a callback
            // while the list is walked.
            mAttachments = new CopyOnWriteArrayList<>();
            mAttachments.add(attachment);
            attachment.setContainer(this);
            // Bound to the constructing thread's Looper; the delayed connect and close runnables
            // all run there.
            mHandler = new Handler();
            // Connects immediately instead of posting, so the device is opening before attach
            // returns.
            mConnectRunnable.run();
        }

        public void add(OxistarAttachment attachment) {
            if (mAttachments.contains(attachment)) {
                return;
            }
            mAttachments.add(attachment);
            attachment.setContainer(this);

            // Cancels a close scheduled when the list emptied, so re-attaching within one second
            // keeps the existing connection.
            mHandler.removeCallbacks(mCloseRunnable);

            Log.d(TAG, mBdAddr + " - Added attachment");

            // The device's own onConnected has already fired, so a late joiner is told directly.
            if (isConnected()) {
                attachment.onConnected();
            }
        }

        public void remove(OxistarAttachment attachment) {
            if (!mAttachments.remove(attachment)) {
                return;
            }
            attachment.clearContainer();

            // Delaying by 1000 ms lets a detach followed by a quick re-attach skip a full
            // disconnect and reconnect.
            if (mAttachments.isEmpty()) {
                mHandler.postDelayed(mCloseRunnable, 1000L);
            }
            // The removed attachment no longer receives the device's real close callback, so it
            // gets a synthetic result here.
            if (isConnected()) {
                attachment.onClosed(new BaseBleDevice.CloseResult());
            }

            Log.d(TAG, mBdAddr + " - Removed attachment");
        }

        /**
         * Each attempt closes any previous device and builds a fresh MyOxistarDevice and
         * connector; all listeners are set before open is called.
         */
        private final Runnable mConnectRunnable = new Runnable() {
            @Override
            public void run() {
                if (mDevice != null) {
                    mDevice.close();
                }
                Log.d(TAG, mBdAddr + " - Connecting...");
                mDevice = new MyOxistarDevice(new ABleConnector(MyApplication.getInstance()), mLogSink, true, true);
                mDevice.setOnClosedListener(mDeviceClosedListener);
                mDevice.setOnConnectedListener(mDeviceConnectedListener);
                mDevice.setOnOximeterDataListener(mOnOximeterDataListener);
                mDevice.setOnOximeterViewListener(mOnOximeterViewListener);
                mDevice.open(BleUtil.bdAddrFromString(mBdAddr));
            }
        };

        /**
         * Closes the device, then cancels any pending reconnect and drops the map entry, so the
         * next attach for this address builds a new container.
         */
        private final Runnable mCloseRunnable = new Runnable() {
            @Override
            public void run() {
                if (mDevice != null) {
                    mDevice.close();
                }
                // Runs after close, so a retry posted by a failing close callback before this
                // point is dropped as well.
                mHandler.removeCallbacks(mConnectRunnable);
                mContainers.remove(mBdAddr);
                Log.d(TAG, mBdAddr + " - Closed and removed container");
            }
        };

        private final BaseBleDevice.OnConnectedListener mDeviceConnectedListener = new BaseBleDevice.OnConnectedListener() {
            @Override
            public void onConnected() {
                for (OxistarAttachment attachment : mAttachments) {
                    attachment.onConnected();
                }
            }
        };

        private final BaseBleDevice.OnClosedListener mDeviceClosedListener = new BaseBleDevice.OnClosedListener() {
            @Override
            public void onClosed(BaseBleDevice.CloseResult closeResult) {
                for (OxistarAttachment attachment : mAttachments) {
                    attachment.onClosed(closeResult);
                }
                // Only an unsuccessful close triggers a retry, 1000 ms later, which reopens
                // through mConnectRunnable.
                if (!closeResult.isSuccess()) {
                    mHandler.postDelayed(mConnectRunnable, 1000L);
                }
            }
        };

        private final OxistarDevice.OnOximeterDataListener mOnOximeterDataListener = new OxistarDevice.OnOximeterDataListener() {
            @Override
            public void onOximeterData(byte[] bytes, int spo2, int hr, double pi, int status, int sqi, int battery) {
                for (OxistarAttachment attachment : mAttachments) {
                    attachment.onOximeterData(bytes, spo2, hr, pi, status, sqi, battery);
                }
            }
        };

        private final OxistarDevice.OnOximeterViewListener mOnOximeterViewListener = new OxistarDevice.OnOximeterViewListener() {
            @Override
                public void onOximeterView(byte[] dataBytes, int droppedSamples,
                              float[] viewSignalsA,
                              float[] viewSignalsB,
                              float viewXa,
                              float viewYa,
                              float viewZa
            )
            {
                for (OxistarAttachment attachment : mAttachments) {
                    attachment.onOximeterView(dataBytes, droppedSamples,
                                                viewSignalsA, viewSignalsB, viewXa,
                                                viewYa, viewZa);
                }
            }
        };

        public String getBdAddr() {
            return mBdAddr;
        }

        public boolean isConnected() {
            return mDevice != null && mDevice.isConnected();
        }

        /**
         * Returns null during the retry delay too, because the old device reports not connected.
         */
        public IOxistarDevice getDevice() {
            return isConnected() ? mDevice : null;
        }
    }
}
