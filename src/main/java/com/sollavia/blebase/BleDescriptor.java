/*
 * Identifies a GATT descriptor by UUID and value attribute handle.
 */
package com.sollavia.blebase;

import java.util.UUID;

public interface BleDescriptor {

    UUID getUUID();
    int getValueAttrHandle();
}
