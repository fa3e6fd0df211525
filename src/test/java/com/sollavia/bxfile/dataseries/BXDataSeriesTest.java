/*
 * Writes .bx files with BXFileWriter and reads them back with BXFileReader. The first test puts an
 * unrelated section before a data series section; the reader skips the first by UID, then checks
 * the series' counts, fields, scaled and invalid values, and a property larger than the reader's
 * buffer. The second test closes a section twice, through a buffered wrapper and then directly,
 * and checks that the next section is still found.
 */
package com.sollavia.bxfile.dataseries;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sollavia.bxfile.container.BXFileReader;
import com.sollavia.bxfile.container.BXFileWriter;
import com.sollavia.bxfile.container.BXSectionInputStream;
import com.sollavia.bxfile.container.BXSectionOutputStream;
import com.sollavia.bxfile.util.FixedLengthBufferedInputStream;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

import org.junit.Test;

/** A .bx file as the results' plot reads it: sections, then a data series of fields, properties and packets. */
public class BXDataSeriesTest
{
    @Test
    public void dataSeriesReadsBackAsWritten() throws Exception
    {
        File f = File.createTempFile("series", ".bx");
        // A series property wider than the reader's 8 KB buffer
        byte[] big = new byte[12000];
        for (int i = 0; i < big.length; i++)
            big[i] = (byte)(i * 7);
        try (BXFileWriter file = new BXFileWriter(f))
        {
            // Section 7 exists only so the reader has a section to skip before the series.
            try (BXSectionOutputStream other = file.beginSection(7))
            {
                other.write(new byte[] {1, 2, 3});
            }
            BXDataSeriesWriter w = new BXDataSeriesWriter(file.beginSection(1));
            // Written before any field declaration, this is the one series-level property counted
            // below.
            w.writeProperty(0x30001, big);
            w.writeFieldDeclaration(Field.UID.SPO2, 1);
            w.writePropertyUInt8(0x10002, DataType.UINT8);
            // With 10 here and 0.5 on the next line, raw 160 gives 10 + 160 × 0.5 = 90 and raw 162
            // gives 91.
            w.writePropertyDouble(0x10003, 10);
            w.writePropertyDouble(0x10004, 0.5);
            // 0xFF is the value that reads back as NaN.
            w.writeProperty(0x10008, new byte[] {(byte)0xFF});
            w.writeFieldDeclaration(Field.UID.HEART_RATE, 2);
            // The heart rate field gets only a data type and no scale properties, so it has no
            // physical value.
            w.writePropertyUInt8(0x10002, DataType.INT16);
            for (int i = 0; i < 3; i++)
            {
                w.writePacketStart();
                // Packet 1 carries 0xFF, the invalid value declared for spo2.
                w.writePacketUInt8(i == 1 ? 0xFF : 160 + i);
                w.writePacketInt16((short)(-60 - i));
                w.writePacketEnd();
            }
        }

        try (BXFileReader file = new BXFileReader(f))
        {
            assertEquals(7, file.getSectionUID());
            file.skipSection();
            assertEquals(1, file.getSectionUID());
            BXDataSeriesReader r = new BXDataSeriesReader(new FixedLengthBufferedInputStream(file.openSection()));
            // The packet count is known before any packet is read.
            assertEquals(3, r.getPacketCount());
            // The field properties belong to the fields, so only one property is seen at series
            // level.
            assertEquals(1, r.getProperties().size());
            assertEquals(2, r.getFields().size());
            Field spo2 = r.findField(Field.UID.SPO2, 0), hr = r.findField(Field.UID.HEART_RATE, 0);
            assertTrue(spo2.hasPhysValue() && !hr.hasPhysValue());
            double[] values = new double[3];
            for (int i = 0; i < 3; i++)
            {
                assertTrue(r.readPacket());
                values[i] = spo2.asPhysValue();
                // The raw value is compared directly, since this field has no physical value.
                assertEquals(-60 - i, hr.getImplValue(), 0);
            }
            // A + raw * B, and NaN for the invalid value
            assertArrayEquals(new double[] {90, Double.NaN, 91}, values, 0);
            // There is no fourth packet after the three that were written.
            assertFalse(r.readPacket());
            // The 12000 bytes come back whole despite being larger than the buffer.
            assertArrayEquals(big, r.findProperty(0x30001, 0).mData);
        }
    }

    @Test
    public void sectionsClosedByTheirWrapperAndThemselvesLeaveTheNextOpen() throws Exception
    {
        File f = File.createTempFile("sections", ".bx");
        try (BXFileWriter file = new BXFileWriter(f))
        {
            // try-with-resources closes the buffered stream first, which closes the section, and
            // then closes the section a second time.
            try (BXSectionOutputStream s = file.beginSection(7); OutputStream out = new BufferedOutputStream(s))
            {
                out.write(5);
            }
            // An empty section, present only to show that it is still found after the double
            // close.
            file.beginSection(8).close();
        }
        try (BXFileReader file = new BXFileReader(f))
        {
            try (BXSectionInputStream s = file.openSection(); InputStream in = new FixedLengthBufferedInputStream(s))
            {
                assertEquals(5, in.read());
            }
            // After the double close on the read side the reader is at section 8.
            assertEquals(8, file.getSectionUID());
        }
    }
}
