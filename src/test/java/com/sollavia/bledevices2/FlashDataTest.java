/*
 * Checks that FlashData written to a file can be read back by a new FlashData on the same file.
 * Only index 1 of three slots holds a packet, so the test can see that empty slots are written too
 * and stay empty after loading.
 */
package com.sollavia.bledevices2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** FlashData keeps each packet behind a 4-byte token: PACK and 16 bytes, or NULL alone. */
@RunWith(RobolectricTestRunner.class)
public class FlashDataTest
{
    @Test
    public void packetsSurviveSaveAndLoad() throws Exception
    {
        File file = File.createTempFile("flash", ".data");
        FlashData data = new FlashData(16, 3, file);
        byte[] packet = new byte[16];
        Arrays.fill(packet, (byte)0x5a);
        data.setPacket(1, packet);
        data.save();

        byte[] saved = Files.readAllBytes(file.toPath());
        // Three slots make 28 bytes: 4 for slot 0's NULL, 4 plus 16 for slot 1's PACK and packet,
        // and 4 for slot 2's NULL.
        assertEquals(4 + 4 + 16 + 4, saved.length);
        assertEquals("NULLPACK", new String(saved, 0, 8, "US-ASCII"));
        FlashData loaded = new FlashData(16, 3, file);
        assertNull(loaded.getPacket(0));
        assertArrayEquals(packet, loaded.getPacket(1));
        // Only slot 1 is counted as non-null after loading.
        assertEquals(1, loaded.getNbNonNullPackets());
    }
}
