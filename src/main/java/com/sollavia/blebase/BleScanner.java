/*
 * Base class for a BLE scanner. A subclass starts and stops scanning in open and close, and
 * reports through the two listener slots. Each slot holds one listener that can be replaced. The
 * call helpers do nothing when the slot is empty.
 */
package com.sollavia.blebase;

import com.sollavia.stdresult.VoidResult;

public abstract class BleScanner {

    public abstract static class CloseException extends Exception {
    }

    public static class CloseResult extends VoidResult<CloseException> {

        public CloseResult() {
            super();
        }

        public CloseResult(final CloseException exception) {
            super(exception);
        }
    }

    public interface OnClosedListener {

        void onClosed(final CloseResult cr);
    }

    public interface OnScanListener {

        void onScan(final byte[] bdAddr, final String name, final int rssi, byte[] scanRsp);
    }

    private OnClosedListener mOnClosedListener;

    public void setOnClosedListener(final OnClosedListener onClosedListener) {
        mOnClosedListener = onClosedListener;
    }

    /**
     * Subclasses call this once per close. The no-argument CloseResult marks a requested close,
     * and the exception form gives the reason scanning ended.
     */
    protected void callOnClosedListener(final CloseResult cr) {
        if (mOnClosedListener != null)
            mOnClosedListener.onClosed(cr);
    }

    private OnScanListener mOnScanListener;

    public void setOnScanListener(final OnScanListener onScanListener) {
        mOnScanListener = onScanListener;
    }

    protected void callOnScanListener(final byte[] bdAddr, final String name, final int rssi, byte[] scanRsp) {
        if (mOnScanListener != null)
            mOnScanListener.onScan(bdAddr, name, rssi, scanRsp);
    }

    public abstract void open();
    public abstract void close();
}
