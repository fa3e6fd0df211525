/*
 * Describes a GATT characteristic: its UUID, value attribute handle, permission bits and
 * descriptors.
 */
package com.sollavia.blebase;

import java.util.List;
import java.util.UUID;

public interface BleCharacteristic {

    int PERMISSION_BROADCAST = 1;
    /**
     * Each flag is the previous one shifted left one bit, giving 1, 2, 4, 8, 16, 32, 64 and 128.
     * getPermissions can OR several together, and callers test each bit with AND.
     */
    int PERMISSION_READ = PERMISSION_BROADCAST << 1;
    int PERMISSION_WRITE_NO_RESPONSE = PERMISSION_READ << 1;
    int PERMISSION_WRITE = PERMISSION_WRITE_NO_RESPONSE << 1;
    int PERMISSION_NOTIFY = PERMISSION_WRITE << 1;
    int PERMISSION_INDICATE = PERMISSION_NOTIFY << 1;
    int PERMISSION_SIGNED_WRITE = PERMISSION_INDICATE << 1;
    int PERMISSION_EXTENDED_PROPERTIES = PERMISSION_SIGNED_WRITE << 1;

    UUID getUUID();
    int getValueAttrHandle();
    int getPermissions();
    BleDescriptor findDescriptor(final UUID uuid);
    List<BleDescriptor> getDescriptors();
}
