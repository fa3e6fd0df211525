/*
 * Declares the command surface for an oximeter device. Every command reports back through a
 * ResultListener callback instead of a return value; only the serial number and firmware revision
 * getters return directly. MyOxistarDevice meets this contract entirely through methods inherited
 * from OxistarDevice. OxistarManager hands an instance out through Container.getDevice only while
 * the link is connected.
 */
package com.sollavia.sleep.devices;

import com.sollavia.bledevices2.BaseOxistarDevice;
import com.sollavia.bledevices2.BaseTransmitDevice;
import com.sollavia.bledevices2.FlashData;
import com.sollavia.stdresult.ResultListener;

public interface IOxistarDevice {
    void postCmdStartTransmit(int requestId, ResultListener<BaseTransmitDevice.CommandResult<BaseOxistarDevice.StartTransmitResponse>> resultListener);
    void postCmdReadInfo(int requestId, ResultListener<BaseTransmitDevice.CommandResult<BaseOxistarDevice.ReadInfoResponse>> resultListener);
    void postCmdSetLog(boolean on, byte[] bdAddr, ResultListener<BaseTransmitDevice.CommandResult<BaseOxistarDevice.SetLogResponse>> resultListener);
    void postCmdGetDeviceState(ResultListener<BaseTransmitDevice.CommandResult<BaseOxistarDevice.GetDeviceStateResponse>> resultListener);
    /**
     * The linear size fetch has two overloads: one starts from a packet index plus an offset, the
     * other from a single start value.
     */
    void fetchFlashDataSizeLinear(int startingPacket, int startingOffset, ResultListener<BaseOxistarDevice.FlashPacketCountResult> resultListener);
    void fetchFlashDataSizeLinear(int startingAt, ResultListener<BaseOxistarDevice.FlashPacketCountResult> resultListener);
    void fetchFlashDataSizeBisection(ResultListener<BaseOxistarDevice.FlashPacketCountResult> resultListener);

    public void readPacket(int packetIndex, ResultListener<BaseTransmitDevice.CommandResult<BaseOxistarDevice.ReadGroupResponse>> result);

    public String getSerialNumber();

    public String getFwRevision();

    void readFlash(final FlashData flashData, final int pageOffset, final int pageCount, final BaseOxistarDevice.ReadFlashListener listener);
    void writeFlash(FlashData flashData, BaseOxistarDevice.WriteFlashListener listener);
}
