/*
 * Builds a FormatInfo from two byte parts, extra bytes and two short tables, copies it to pick a
 * variant, and checks the bytes written into a FormatRecord property. The order is primary part,
 * secondary part, variant index, then extra bytes.
 */
package com.mirafen.format;

import static org.junit.Assert.*;

import java.nio.ByteBuffer;

import org.junit.Test;

public class FormatInfoTest {
    @Test
    public void writesPartsVariantAndExtraIntoTheRecordProperty() {
        FormatInfo preset = new FormatInfo(new FormatInfo.Part(new byte[] { 1, 2 }), new FormatInfo.Part(new byte[] { 3 }),
                new byte[] { 9 }, new short[] { 10, 11 }, new short[] { 20, 21 }, false);
        // The copy keeps its own current index, so changing it leaves the preset at 0.
        FormatInfo chosen = new FormatInfo(preset);
        chosen.setCurrentIndex(1);
        assertEquals(0, preset.getCurrentIndex());

        FormatRecord record = new FormatRecord();
        ByteBuffer buf = record.allocate((short) 0x186, 5);
        chosen.write(chosen.getCurrentIndex(), buf);
        record.putProperty((short) 0x186, buf);
        // The five allocated bytes are primary 1, 2, secondary 3, variant 1 and extra 9.
        assertArrayEquals(new byte[] { 1, 2, 3, 1, 9 }, record.getProperty((short) 0x186).array());
        assertEquals(11, chosen.getMajor(1));

        FormatInfo plain = new FormatInfo(preset.getPrimary(), null, new byte[0], new short[] { 1 }, new short[] { 0 }, true);
        ByteBuffer small = record.allocate((short) 0x186, 2);
        // With no secondary part, no extra bytes and true as the last argument, variant 0 writes
        // only the two primary bytes.
        plain.write(0, small);
        assertEquals(2, small.position()); // no secondary part and no variant byte for the default
        assertFalse(record.hasProperty((short) 0x187));
        try {
            // The tables have two entries, so index 2 is out of range.
            chosen.setCurrentIndex(2);
            fail("only two variants");
        } catch (IndexOutOfBoundsException expected) {
        }
    }
}
