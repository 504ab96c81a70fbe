/*
 * Checks DoubleCodec's spreadsheet-style rounding on awkward halves and negative digit counts. It
 * also checks that a double is written and read back low byte first at an offset in a record
 * buffer.
 */
package com.mirafen.distribution;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DoubleCodecTest {

    @Test
    public void roundingFollowsTheSheetRulesOnThePrintedValue() {
        // 2.675 is stored as 2.67499999..., yet ROUND gives 2.68 as in the sheet
        assertEquals(2.68, DoubleCodec.round(2.675, 2), 0);
        // Halves go away from zero: -2.5 becomes -3, not -2.
        assertEquals(-3, DoubleCodec.round(-2.5, 0), 0);
        assertEquals(1200, DoubleCodec.round(1249.9, -2), 0);
        // With true, -1.21 rounds away from zero to -1.3; with false, -1.29 is cut toward zero to
        // -1.2.
        assertEquals(-1.3, DoubleCodec.roundMode(-1.21, 1, true), 0);
        assertEquals(-1.2, DoubleCodec.roundMode(-1.29, 1, false), 0);
        assertEquals(-4, DoubleCodec.awayFromZero(-3 * 0.5) * 2, 0);
    }

    @Test
    public void recordBytesHoldTheDoubleLowByteFirst() {
        byte[] data = new byte[10];
        DoubleCodec.write(1.0, data, 1);
        // The double 1.0 has bits 0x3FF0000000000000, so its two top bytes land at offsets 1+6 and
        // 1+7.
        assertEquals((byte) 0xf0, data[7]);
        assertEquals((byte) 0x3f, data[8]);
        assertEquals(1.0, DoubleCodec.read(data, 1), 0);
    }
}
