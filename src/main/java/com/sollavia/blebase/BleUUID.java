/*
 * Each UUID is built from two 64-bit halves with UUID(long, long). All three share the same low
 * half and differ only in the high half.
 */
package com.sollavia.blebase;

import java.util.UUID;

public class BleUUID {

    public static final UUID UUID_PRIMARY_SERVICE_DECL = new UUID(0x0000280000001000L, 0x800000805f9b34fbL);
    public static final UUID UUID_CHARACTERISTIC_DECL = new UUID(0x0000280300001000L, 0x800000805f9b34fbL);
    public static final UUID UUID_DESCRIPTOR_CCFG = new UUID(0x0000290200001000L, 0x800000805f9b34fbL);
}
