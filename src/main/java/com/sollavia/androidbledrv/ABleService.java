/*
 * Adapts an Android GATT service to BleService. Characteristics are wrapped in ABleCharacteristic
 * on each lookup, and equality goes only by service UUID.
 */
package com.sollavia.androidbledrv;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.sollavia.blebase.BleCharacteristic;
import com.sollavia.blebase.BleService;

import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

public class ABleService implements BleService {

    public final BluetoothGattService gattService;

    public ABleService(final BluetoothGattService gattService) {
        this.gattService = gattService;
    }

    public UUID getUUID() { return gattService.getUuid(); }

    /**
     * Returns null when the service has no characteristic with this UUID. Otherwise each call
     * creates a new wrapper.
     */
    public BleCharacteristic findCharacteristic(final UUID uuid) {

        BluetoothGattCharacteristic gattChar = gattService.getCharacteristic(uuid);
        if (gattChar == null)
            return null;
        else
            return new ABleCharacteristic(gattChar);
    }

    public List<BleCharacteristic> getCharacteristics() {

        List<BleCharacteristic> characteristics = new LinkedList<BleCharacteristic>();

        for (BluetoothGattCharacteristic gattChar : gattService.getCharacteristics())
            characteristics.add(new ABleCharacteristic(gattChar));

        return characteristics;
    }

    @Override
    public boolean equals(final Object obj) {

        // Compares against any BleService implementation by UUID alone. hashCode uses the same
        // UUID, so hash-based collections stay consistent with equals.
        return obj != null && obj instanceof BleService && getUUID().equals(((BleService)obj).getUUID());
    }

    @Override
    public int hashCode() {

        return getUUID().hashCode();
    }
}
