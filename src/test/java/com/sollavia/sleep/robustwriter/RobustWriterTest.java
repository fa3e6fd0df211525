/*
 * Writes packets through RobustWriter across a close and reopen, then reads the file back
 * little-endian to check its layout: each opening adds an 8-byte mark, and each packet a 16-byte
 * header of type, CRC, length and time, followed by its data.
 */
package com.sollavia.sleep.robustwriter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.Test;

public class RobustWriterTest {

    @Test
    public void packetsReadBackWithTheirCrcAcrossReopens() throws Exception {
        // Pins crc16 to a fixed check value before the packet CRCs below rely on it.
        assertEquals(0x29B1, CRC.crc16("123456789".getBytes(StandardCharsets.US_ASCII)));
        File f = File.createTempFile("robust", ".bin");
        byte[] a = {1, 2, 3}, b = {4, 5};
        RobustWriter w = new RobustWriter(f);
        w.writePacket((short) 7, a, b);
        w.close();
        w = new RobustWriter(f);
        w.writePacket((short) 9);
        // size counts the whole file: two marks, two headers and the 5 data bytes, 53 in all.
        assertEquals(8 + 16 + 5 + 8 + 16, w.size());
        w.close();

        ByteBuffer in = ByteBuffer.wrap(Files.readAllBytes(f.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(5034146477008489022L, in.getLong());
        assertEquals(7, in.getShort());
        assertEquals((short) CRC.crc16(new byte[]{1, 2, 3, 4, 5}), in.getShort());
        assertEquals(5, in.getInt());
        assertEquals(System.currentTimeMillis(), in.getLong(), 60000);
        byte[] data = new byte[5];
        in.get(data);
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5}, data);
        assertEquals(5034146477008489022L, in.getLong());
        assertEquals(9, in.getShort());
        assertEquals((short) CRC.CRC16_INITIALIZER, in.getShort());
        assertEquals(0, in.getInt());
        in.getLong();
        assertEquals(0, in.remaining());
    }
}
