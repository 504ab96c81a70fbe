/*
 * Checks the functions that give arrays through the FormulaSheet helper, where each formula goes
 * into column J, is recalculated and read back as one number or text. Array results are therefore
 * seen through SUM, INDEX, ROWS, COLUMNS or TYPE around them, over A1:A6 = 3, 1, 4, 1, 5, 9 and
 * B1:B6 = 2, 7, 1, 8, 2, 8.
 */
package com.mirafen.formula;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** FILTER, SORT, SORTBY, UNIQUE and XLOOKUP over arrays, and the counts of arrays, on A1:A6 and B1:B6. */
public class DynamicArrayTest extends FormulaSheet {

    @Test
    public void arraysTheFormulaWorksOutAreTakenWhole() throws Exception {
        // FILTER keeps 3, 4, 5 and 9, which sum to 21.
        assertEquals(21.0, value("SUM(FILTER(A1:A6,A1:A6>2))"), 0);
        // The doubled values 6, 2, 8, 2, 10, 18 sum to 46 in any order SORT gives.
        assertEquals(46.0, value("SUM(SORT(A1:A6*2))"), 0);
        // The two 1s double to the same 2, so UNIQUE drops one of them and the sum is 46 - 2 = 44.
        assertEquals(44.0, value("SUM(UNIQUE(A1:A6*2))"), 0);
        // The product of the two tests is 1 only in row 6 (9 > 4 and 8 > 5; row 5 fails on B5 =
        // 2), so the sixth doubled value, 18, is returned.
        assertEquals(18.0, value("XLOOKUP(1,(A1:A6>4)*(B1:B6>5),A1:A6*2)"), 0);
    }

    @Test
    public void sortByOrdersByAnotherRange() throws Exception {
        // B3 = 1 is the smallest key, so A3 = 4 comes first.
        assertEquals(4.0, value("INDEX(SORTBY(A1:A6,B1:B6),1)"), 0);
        // the order is read from its argument; the result keeps the array's own width
        assertEquals(1.0, value("INDEX(SORTBY(A1:A6,B1:B6,-1),1)"), 0);
        // B4 and B6 tie at 8 and the expected first value is A4 = 1, so tied keys keep their sheet
        // order.
        assertEquals(1.0, value("COLUMNS(SORTBY(A1:A6,B1:B6))"), 0);
    }

    @Test
    public void filterKeepsNonzeroEntriesAndGivesItsIfEmptyValue() throws Exception {
        // Only the first two entries are nonzero, so -1 keeps A2 as 1 does A1: 3 + 1 = 4.
        assertEquals(4.0, value("SUM(FILTER(A1:A6,{1;-1;0;0;0;0}))"), 0);
        assertEquals("none", text("FILTER(A1:A6,A1:A6>100,\"none\")"));
    }

    @Test
    public void uniqueByColumnAndSequenceOfFractionsKeepTheirShapeAndValues() throws Exception {
        assertEquals(2.0, value("COLUMNS(UNIQUE({1,2,1},TRUE))"), 0);
        // The rows "ab","c" and "a","bc" join to the same text but differ cell by cell, so both
        // stay.
        assertEquals(2.0, value("ROWS(UNIQUE({\"ab\",\"c\";\"a\",\"bc\"}))"), 0);
        // 1.5, 2, 2.5 and 3 sum to 9.
        assertEquals(9.0, value("SUM(SEQUENCE(1,4,1.5,0.5))"), 0);
    }

    @Test
    public void randArrayDrawsBetweenItsBounds() throws Exception {
        double r = value("RANDARRAY(1,1,5,6)");
        assertTrue(r >= 5 && r < 6);
        // with no arguments, one number from 0 to 1
        r = value("RANDARRAY()+1");
        assertTrue(r >= 1 && r < 2);
    }

    @Test
    public void rowsColumnsAndTypeCountAnArray() throws Exception {
        assertEquals(3.0, value("ROWS({1;2;3})"), 0);
        assertEquals(3.0, value("COLUMNS(SEQUENCE(1,3))"), 0);
        // An array has type 64, as a range does.
        assertEquals(64.0, value("TYPE({1,2,3})"), 0);
    }
}
