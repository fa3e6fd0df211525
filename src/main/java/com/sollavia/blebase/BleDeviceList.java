/*
 * Keeps a list of seen devices, one entry per address, for scan results. notifyDevice adds or
 * refreshes an entry and resets its age. When a timeout is set, a Scheduler tick every 1000 ages
 * each entry by one and drops those that reach the timeout. The tick stops itself once it finds
 * the list empty and restarts when a new device is added. The update listener fires when entries
 * are added, timed out or cleared, but not when an existing entry is refreshed.
 */
package com.sollavia.blebase;

import com.sollavia.scheduling.Scheduler;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class BleDeviceList {

    /**
     * A timeout of 0 disables aging, so entries stay until clear().
     */
    public static final int NO_TIMEOUT = 0;

    public static class Device {

        public final byte[] bdAddr;
        public int rssi;
        public String name;
        public byte[] lastScanRsp;
        public int ageS;

        public Device(final byte[] bdAddr, final int rssi, final String name, byte[] lastScanRsp) {

            this.bdAddr = bdAddr;
            this.rssi = rssi;
            this.name = name;
            this.lastScanRsp = lastScanRsp;
        }
    }

    public interface OnListUpdatedListener {
        void onListUpdated();
    }

    private final int mTimeoutS;
    private final List<Device> mList;
    private final List<Device> mUnmodifiableList;
    private Scheduler mScheduler;
    private OnListUpdatedListener mOnListUpdatedListener;

    public BleDeviceList(final int timeoutS) {

        mTimeoutS = timeoutS;

        mList = new LinkedList<Device>();
        mUnmodifiableList = Collections.unmodifiableList(mList);
    }

    /**
     * With mTimeoutS = 3, a device never seen again reaches age 1, 2 and then 3 on successive
     * ticks and is removed on the third tick.
     */
    private final Runnable mTimeoutRunnable = new Runnable() {
        @Override
        public void run() {

            if (mList.isEmpty()) {
                mScheduler = null;
                return;
            }
            // The tick re-posts itself before aging. If this tick empties the list, the next tick
            // finds it empty, drops the Scheduler and stops.
            mScheduler.postDelayed(mTimeoutRunnable, 1000);

            boolean removed = false;
            Iterator<Device> it = mList.iterator();
            while (it.hasNext()) {
                Device device = it.next();
                if (++device.ageS >= mTimeoutS) {
                    it.remove();
                    removed = true;
                }
            }

            if (removed)
                callOnListUpdatedListener();
        }
    };

    public void notifyDevice(final byte[] bdAddr, final String name, final int rssi, byte[] lastScanRsp) {

        for (Device device : mList) {

            // Addresses are compared by content. A null name keeps the name seen earlier, since
            // not every scan result carries one.
            if (Arrays.equals(device.bdAddr, bdAddr)) {

                if (name != null)
                    device.name = name;
                device.rssi = rssi;
                device.lastScanRsp = lastScanRsp;
                device.ageS = 0;

                return;
            }
        }

        mList.add(new Device(bdAddr, rssi, name, lastScanRsp));

        // A new Scheduler is made only when none is running, so repeated additions do not start
        // extra ticks.
        if (mTimeoutS != NO_TIMEOUT && mScheduler == null) {
            mScheduler = new Scheduler();
            mScheduler.postDelayed(mTimeoutRunnable, 1000);
        }

        callOnListUpdatedListener();
    }

    /**
     * An empty list gives no notification. The running tick is left alone and stops itself on its
     * next run.
     */
    public void clear() {

        if (mList.isEmpty())
            return;
        mList.clear();
        callOnListUpdatedListener();
   }

    public void setOnListUpdatedListener(final OnListUpdatedListener onListUpdatedListener) {
        mOnListUpdatedListener = onListUpdatedListener;
    }

    private void callOnListUpdatedListener() {
        if (mOnListUpdatedListener != null)
            mOnListUpdatedListener.onListUpdated();
    }

    /**
     * A read-only view of the live list, so callers see later changes without calling again.
     */
    public List<Device> getList() { return mUnmodifiableList; }
}
