package com.mirafen.formula;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** AGGREGATE's function numbers, calculated by a workbook's engine on A1:A6 and B1:B6. */
public class AggregateTest extends FormulaSheet {

    @Test
    public void eachFunctionNumberTakesItsFunctionsAccumulator() throws Exception {
        sheet.setText(0, 2, "apple");
        assertEquals(23.0 / 6, value("AGGREGATE(1,6,A1:A6)"), 1e-12);
        assertEquals(13.0, value("AGGREGATE(3,6,A1:C6)"), 0);
        assertEquals(9.0, value("AGGREGATE(4,6,A1:A6)"), 0);
        assertEquals(1.0, value("AGGREGATE(5,6,A1:A6)"), 0);
        assertEquals(540.0, value("AGGREGATE(6,6,A1:A6)"), 0);
        assertEquals(2.99443929086343, value("AGGREGATE(7,6,A1:A6)"), 1e-12);
        assertEquals(2.73353657780945, value("AGGREGATE(8,6,A1:A6)"), 1e-12);
        assertEquals(8.96666666666667, value("AGGREGATE(10,6,A1:A6)"), 1e-12);
    }

    @Test
    public void largeAndSmallTakeAKAboveOne() throws Exception {
        assertEquals(5.0, value("AGGREGATE(14,6,A1:A6,2)"), 0);
        assertEquals(3.0, value("AGGREGATE(15,6,A1:A6,3)"), 0);
    }
}
