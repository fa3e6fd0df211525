/*
 * Wraps an Android BluetoothGattDescriptor as a BleDescriptor; equality and hash use only the
 * UUID, and asking for an attribute handle throws.
 */
package com.sollavia.androidbledrv;

import android.bluetooth.BluetoothGattDescriptor;

import com.sollavia.blebase.BleDescriptor;

import java.util.UUID;

public class ABleDescriptor implements BleDescriptor {
    /**
     * Public so ABleConnector can pass the platform descriptor to BluetoothGatt read and write
     * calls.
     */
    public final BluetoothGattDescriptor gattDescriptor;

    public ABleDescriptor(BluetoothGattDescriptor d) {
        gattDescriptor = d;
    }

    @Override
    public UUID getUUID() {
        return gattDescriptor.getUuid();
    }

    @Override
    public int getValueAttrHandle() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean equals(Object obj) {
        return obj != null &&
                obj instanceof BleDescriptor &&
                getUUID().equals(((BleDescriptor)obj).getUUID());
    }

    @Override
    public int hashCode() {
        return getUUID().hashCode();
    }
}
