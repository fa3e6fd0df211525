/*
 * Gives a client a handle on one manager Container. OxistarManager links it through setContainer
 * on attach and unlinks it through clearContainer on detach. While it is detached, the getters
 * return null or false; otherwise they forward to the container. Subclasses override the empty
 * hooks, which the container calls on connection, on closure and for each oximeter data or view
 * sample.
 */
package com.sollavia.sleep.devices;

import com.sollavia.bledevices2.BaseBleDevice;

public class OxistarAttachment {
    private OxistarManager.Container mContainer;

    /**
     * Throws when already linked, so an attachment can belong to only one container at a time and
     * must be detached before it joins another address.
     */
    void setContainer(OxistarManager.Container container) {
        if (mContainer != null) {
            throw new RuntimeException("Already attached to container " + mContainer.getBdAddr());
        }
        mContainer = container;
    }

    void clearContainer() {
        if (mContainer != null) {
            mContainer = null;
        }
    }

    public String getBdAddr() {
        if (mContainer == null) {
            return null;
        }
        return mContainer.getBdAddr();
    }

    public boolean isConnected() {
        if (mContainer == null) {
            return false;
        }
        return mContainer.isConnected();
    }

    /**
     * Null both while detached and while the container's device is not connected.
     */
    public IOxistarDevice getDevice() {
        if (mContainer == null) {
            return null;
        }
        return mContainer.getDevice();
    }

    protected void onConnected() {
    }

    /**
     * Also called with a fresh CloseResult when this attachment is removed while the device is
     * still connected.
     */
    protected void onClosed(BaseBleDevice.CloseResult result) {
    }

    protected void onOximeterData(byte[] data, int spo2, int hr, double pi, int status, int sqi, int battery)
    {
    }

    protected void onOximeterView(byte[] data, int droppedSamples,
                               float[] viewSignalsA,
                               float[] viewSignalsB,
                               float viewXa,
                               float viewYa,
                               float viewZa
    )
    {
    }
}
