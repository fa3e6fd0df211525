/*
 * Wraps an Android BluetoothGattCharacteristic as the platform-neutral BleCharacteristic, passing
 * UUID and permissions through and wrapping descriptors in ABleDescriptor on demand. Identity
 * rests on the UUID alone, so equals and hashCode agree across wrappers and across other
 * BleCharacteristic implementations.
 */
package com.sollavia.androidbledrv;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.sollavia.blebase.BleCharacteristic;
import com.sollavia.blebase.BleDescriptor;

import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

public class ABleCharacteristic implements BleCharacteristic {
    /**
     * Public so ABleConnector can hand the platform object to BluetoothGatt read, write and
     * notification calls.
     */
    public final BluetoothGattCharacteristic gattCharacteristic;

    public ABleCharacteristic(BluetoothGattCharacteristic c) {
        gattCharacteristic = c;
    }

    @Override
    public UUID getUUID() {
        return gattCharacteristic.getUuid();
    }

    @Override
    public int getValueAttrHandle() {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getPermissions() {
        return gattCharacteristic.getPermissions();
    }

    @Override
    public BleDescriptor findDescriptor(UUID uuid) {
        // A null platform lookup, when no descriptor has that UUID, stays null; otherwise each
        // call builds a fresh wrapper.
        BluetoothGattDescriptor d = gattCharacteristic.getDescriptor(uuid);
        if (d == null) {
            return null;
        }
        return new ABleDescriptor(d);
    }

    @Override
    public List<BleDescriptor> getDescriptors() {
        // A new list of new wrappers on every call; changing it leaves the characteristic
        // untouched.
        List<BleDescriptor> list = new LinkedList<>();
        for (BluetoothGattDescriptor d : gattCharacteristic.getDescriptors()) {
            list.add(new ABleDescriptor(d));
        }
        return list;
    }

    @Override
    public boolean equals(Object obj) {
        return obj != null &&
                obj instanceof BleCharacteristic &&
                getUUID().equals(((BleCharacteristic)obj).getUUID());
    }

    @Override
    public int hashCode() {
        return getUUID().hashCode();
    }
}
