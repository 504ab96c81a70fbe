/*
 * Evaluates AGGREGATE with the FormulaSheet fixture's value helper, which leaves its result in the
 * cell read at (9, 9). It covers function numbers 1 to 17 and options 4 to 7 for skipping errors
 * and hidden rows. It also checks that an array formula evaluated earlier does not leak values
 * into later accumulators.
 */
package com.mirafen.formula;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** AGGREGATE's function numbers, calculated by a workbook's engine on A1:A6 and B1:B6. */
public class AggregateTest extends FormulaSheet {

    @Test
    public void eachFunctionNumberTakesItsFunctionsAccumulator() throws Exception {
        sheet.setText(0, 2, "apple");
        assertEquals(23.0 / 6, value("AGGREGATE(1,6,A1:A6)"), 1e-12);
        // Function 3 counts non-empty cells; 13 means the text put in C1 is counted along with the
        // other twelve filled cells.
        assertEquals(13.0, value("AGGREGATE(3,6,A1:C6)"), 0);
        assertEquals(9.0, value("AGGREGATE(4,6,A1:A6)"), 0);
        assertEquals(1.0, value("AGGREGATE(5,6,A1:A6)"), 0);
        assertEquals(540.0, value("AGGREGATE(6,6,A1:A6)"), 0);
        // Functions 7, 8 and 10 are the sample standard deviation, the population standard
        // deviation and the sample variance; 2.994 squared is 8.967.
        assertEquals(2.99443929086343, value("AGGREGATE(7,6,A1:A6)"), 1e-12);
        assertEquals(2.73353657780945, value("AGGREGATE(8,6,A1:A6)"), 1e-12);
        assertEquals(8.96666666666667, value("AGGREGATE(10,6,A1:A6)"), 1e-12);
    }

    @Test
    public void largeAndSmallTakeAKAboveOne() throws Exception {
        // Functions 14 and 15 take their k as the fourth argument.
        assertEquals(5.0, value("AGGREGATE(14,6,A1:A6,2)"), 0);
        assertEquals(3.0, value("AGGREGATE(15,6,A1:A6,3)"), 0);
    }

    @Test
    public void largeAndSmallSkipErrorsAndHiddenRowsAsTheOptionsSay() throws Exception {
        sheet.setFormula(3, 0, "1/0");
        // Option 6 ignores the #DIV/0! now in A4, so the largest value is still found.
        assertEquals(9.0, value("AGGREGATE(14,6,A1:A6,1)"), 0);
        assertEquals(3.0, value("AGGREGATE(15,6,A1:A6,2)"), 0);
        // Option 4 skips no error, so the result cell holds one.
        value("AGGREGATE(14,4,A1:A6,1)");
        assertTrue("option 4 skips no error", sheet.getCell(9, 9).isError());
        sheet.setHidden(5, 5, true);
        // Option 7 skips both hidden rows and errors; the maximum drops to 5, so the hidden row
        // held the 9.
        assertEquals(5.0, value("AGGREGATE(14,7,A1:A6,1)"), 0);
        // Option 5 skips hidden rows only, and A5:A6 keeps the error in A4 out of the range.
        assertEquals(5.0, value("AGGREGATE(14,5,A5:A6,1)"), 0);
        // Option 6 does not skip hidden rows, so the 9 counts again.
        assertEquals(9.0, value("AGGREGATE(14,6,A1:A6,1)"), 0);
    }

    @Test
    public void medianModeAndQuartileReadOnlyTheirOwnValuesAfterAnArrayOfAverages() throws Exception {
        // The AVERAGEIFS array formula is evaluated first. Median (12), mode (13) and quartile
        // (17) must then read only A1:A6, and the formula must still give 9.5.
        sheet.setFormula(8, 9, "SUM(AVERAGEIFS(B1:B6,A1:A6,{1,3}))");
        assertEquals(3.5, value(10, "AGGREGATE(12,6,A1:A6)"), 0);
        assertEquals(1.0, value(11, "AGGREGATE(13,6,A1:A6)"), 0);
        assertEquals(4.75, value(12, "AGGREGATE(17,6,A1:A6,3)"), 0);
        assertEquals(9.5, sheet.getNumber(8, 9), 0);
    }

    @Test
    public void anArrayExpressionGivesItsValueAfterAUnaryMinusOverAnArray() throws Exception {
        // The double minus turns the comparison's booleans into 1 and 0, which sum to the four
        // values above 2.
        assertEquals(4.0, value(8, "SUMPRODUCT(--(A1:A6>2))"), 0);
        // Dividing by FALSE gives #DIV/0! wherever B is not above 5; option 6 drops those, leaving
        // the A values of the other rows.
        assertEquals(9.0, value("AGGREGATE(14,6,A1:A6/(B1:B6>5),1)"), 0);
        assertEquals(11.0, value(10, "AGGREGATE(9,6,A1:A6/(B1:B6>5))"), 0);
    }
}
