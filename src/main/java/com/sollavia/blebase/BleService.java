/*
 * Describes a GATT service: its UUID and its characteristics, which can be looked up by UUID.
 */
package com.sollavia.blebase;

import java.util.List;
import java.util.UUID;

public interface BleService {

    UUID getUUID();
    BleCharacteristic findCharacteristic(final UUID uuid);
    List<BleCharacteristic> getCharacteristics();
}
