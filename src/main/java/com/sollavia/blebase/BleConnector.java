/*
 * Base class for a connection to one BLE device. Subclasses carry out open, close and the read and
 * write operations, and report through the connected and closed listeners. Value notifications are
 * routed through a list of characteristic–listener attachments. The attachments are matched by
 * characteristic equality, UUID or value attribute handle, depending on which
 * callCharValueListeners overload a subclass uses. Operations report asynchronously through a
 * ResultListener carrying an OperationResult.
 */
package com.sollavia.blebase;

import com.sollavia.stdresult.Result;
import com.sollavia.stdresult.ResultListener;
import com.sollavia.stdresult.VoidResult;

import java.io.Closeable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

public abstract class BleConnector implements Closeable {

    public abstract static class CloseException extends Exception {
    }

    /**
     * The no-argument form passes no exception and is used for a requested close. The other form
     * carries the reason the connection ended.
     */
    public static class CloseResult extends VoidResult<CloseException> {

        public CloseResult() {
            super();
        }

        public CloseResult(final CloseException exception) {
            super(exception);
        }
    }

    public abstract static class OperationException extends Exception {
    }

    /**
     * Carries either the bytes an operation returned or its exception. The no-argument form passes
     * null for both, for operations that return no data.
     */
    public static class OperationResult extends Result<byte[],OperationException> {

        public OperationResult() {
            super(null, null);
        }

        public OperationResult(final byte[] data) {
            super(data, null);
        }

        public OperationResult(final OperationException exception) {
            super(null, exception);
        }
    }

    /**
     * There is one slot per listener type: setting a listener replaces the previous one, and null
     * clears it, so the call helpers then do nothing.
     */
    private OnClosedListener mOnClosedListener;

    public void setOnClosedListener(final OnClosedListener onClosedListener) {
        mOnClosedListener = onClosedListener;
    }

    protected void callOnClosedListener(final CloseResult cr) {
        if (mOnClosedListener != null)
            mOnClosedListener.onClosed(cr);
    }

    private OnConnectedListener mOnConnectedListener;

    public void setOnConnectedListener(final OnConnectedListener onConnectedListener) {
        mOnConnectedListener = onConnectedListener;
    }

    protected void callOnConnectedListener() {
        if (mOnConnectedListener != null)
            mOnConnectedListener.onConnected();
    }

    /**
     * Pairs a characteristic with the listener attached to it. Attaching the same pair twice makes
     * two entries, so that listener is called twice per value.
     */
    private static class CharValueAttachment {

        public final BleCharacteristic characteristic;
        public final OnCharValueListener listener;

        public CharValueAttachment(final BleCharacteristic characteristic, final OnCharValueListener listener) {
            this.characteristic = characteristic;
            this.listener = listener;
        }
    }

    private List<CharValueAttachment> mCharValueAttachmentList;

    {
        mCharValueAttachmentList = new LinkedList<CharValueAttachment>();
    }

    public void attachCharValueListener(final BleCharacteristic characteristic, final OnCharValueListener listener) {
        mCharValueAttachmentList.add(new CharValueAttachment(characteristic, listener));
    }

    /**
     * Removes every attachment of this listener, across all characteristics. Matching is by
     * identity, not equals.
     */
    public void detachCharValueListener(final OnCharValueListener listener) {

        Iterator<CharValueAttachment> it = mCharValueAttachmentList.iterator();

        while (it.hasNext()) {

            CharValueAttachment cva = it.next();

            if (cva.listener == listener)
                it.remove();
        }
    }

    protected void callCharValueListeners(final BleCharacteristic characteristic, final byte[] value) {

        // Iterates a snapshot so a listener may attach or detach during dispatch without a
        // ConcurrentModificationException. Such changes take effect on the next value.
        for (CharValueAttachment cva : mCharValueAttachmentList.toArray(new CharValueAttachment[0])) {

            if (cva.characteristic.equals(characteristic))
                cva.listener.onCharValue(cva.characteristic, value);
        }

    }

    protected void callCharValueListeners(final UUID serviceCharacteristicUUID, final byte[] value) {

        for (CharValueAttachment cva : mCharValueAttachmentList.toArray(new CharValueAttachment[0])) {

            // Matches on UUID only, so attachments to same-UUID characteristics in different
            // services all fire. The listener gets the attached characteristic, not the key.
            if (cva.characteristic.getUUID().equals(serviceCharacteristicUUID))
                cva.listener.onCharValue(cva.characteristic, value);
        }
    }

    protected void callCharValueListeners(final int valueAttrHandle, final byte[] value) {

        for (CharValueAttachment cva : mCharValueAttachmentList.toArray(new CharValueAttachment[0])) {

            // Matches by value attribute handle, for subclasses whose notifications identify the
            // characteristic only by handle.
            if (cva.characteristic.getValueAttrHandle() == valueAttrHandle)
                cva.listener.onCharValue(cva.characteristic, value);
        }
    }

    public interface OnClosedListener {

        void onClosed(CloseResult cr);
    }

    public interface OnConnectedListener {

        void onConnected();
    }

    public interface OnCharValueListener {

        void onCharValue(BleCharacteristic characteristic, byte[] data);
    }

    public abstract void open(final byte[] bdAddr);

    public abstract void dummy(final ResultListener<OperationResult> resultListener);

    public abstract void close();

    public abstract BleService findService(UUID uuid);

    public abstract void read(final BleCharacteristic characteristic, final ResultListener<OperationResult> resultListener);

    public abstract void read(final BleDescriptor descriptor, final ResultListener<OperationResult> resultListener);

    public abstract void write(final BleCharacteristic characteristic, final byte[] data, final ResultListener<OperationResult> resultListener);

    public abstract void write(final BleDescriptor descriptor, final byte[] data, final ResultListener<OperationResult> resultListener);

    public abstract void writeCommand(final BleCharacteristic characteristic, final byte[] command, final ResultListener<OperationResult> resultListener);

    public abstract void writeCommand(final BleDescriptor descriptor, final byte[] command, final ResultListener<OperationResult> resultListener);
}
