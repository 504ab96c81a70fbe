/*
 * Evaluates functions that take ranges, array constants or lists of areas through FormulaSheet.
 * Cells are set as (row, column), and results are read back from the result cell. Several cases
 * also check that a formula's array constant stays as typed in the text read back from (9, 9).
 */
package com.mirafen.formula;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Ranges, arrays and lists of areas where a function takes them, on A1:A6 and B1:B6. */
public class ArrayArgumentsTest extends FormulaSheet {

    @Test
    public void valuesDatesAndHolidaysComeFromRanges() throws Exception {
        // Column E gets cash flows -100, 50 and 60, column F their dates, and G1:G2 two holiday
        // serials.
        double[] values = {-100, 50, 60}, dates = {45292, 45475, 45658};
        for (int i = 0; i < 3; i++) {
            sheet.setNumber(i, 4, values[i]);
            sheet.setNumber(i, 5, dates[i]);
        }
        sheet.setNumber(0, 6, 45293);
        sheet.setNumber(1, 6, 45300);
        // a column of values and dates, as a row of constants gives it
        assertEquals(0.131587194604297, value("XIRR(E1:E3,F1:F3)"), 1e-9);
        // Weekend code 1 is Saturday and Sunday, and the G1:G2 dates count as holidays.
        assertEquals(21.0, value("NETWORKDAYS.INTL(45292,45322,1,G1:G2)"), 0);
        assertEquals(45301.0, value("WORKDAY.INTL(45292,5,1,G1:G2)"), 0);
        // coefficients 3, 1, 4 on 2^0, 2^1, 2^2
        assertEquals(21.0, value("SERIESSUM(2,0,1,A1:A3)"), 0);
    }

    @Test
    public void indexTakesTheAreaOfItsNumber() throws Exception {
        // The fourth argument picks the second area, B1:B2, whose first cell is 2.
        assertEquals(2.0, value("INDEX((A1:A2,B1:B2),1,1,2)"), 0);
    }

    @Test
    public void sumProductLeavesBooleansOut() throws Exception {
        // Booleans inside an array are not numbers, so each product counts as 0.
        assertEquals(0.0, value("SUMPRODUCT({TRUE,TRUE},{1,2})"), 0);
    }

    @Test
    public void averageIfGivesAnAverageForEachCriterionAndKeepsItsConstant() throws Exception {
        // An array criterion gives one average per criterion, and SUM adds them.
        assertEquals(9.5, value("SUM(AVERAGEIF(A1:A6,{1,3},B1:B6))"), 0);
        // The formula text keeps the constant {1,3} as typed.
        assertEquals("SUM(AVERAGEIF(A1:A6,{1,3},B1:B6))", sheet.getFormula(9, 9));
        assertEquals(9.5, value("SUM(AVERAGEIFS(B1:B6,A1:A6,{1,3}))"), 0);
        assertEquals("SUM(AVERAGEIFS(B1:B6,A1:A6,{1,3}))", sheet.getFormula(9, 9));
    }

    /** A matched average cell that holds an error gives that error, after numbers or before them. */
    @Test
    public void averageIfGivesTheErrorOfAMatchedCell() throws Exception {
        // D1 is 10, D3 is 20 and D5 is #N/A; E1 is #N/A.
        sheet.setNumber(0, 3, 10);
        sheet.setNumber(2, 3, 20);
        sheet.setFormula(4, 3, "NA()");
        sheet.setFormula(0, 4, "NA()");
        // ">2" matches rows 1, 3, 5 and 6, so D5's error follows matched numbers while E1's error
        // comes before them.
        assertEquals(7.0, value("ERROR.TYPE(AVERAGEIF(A1:A6,\">2\",D1:D6))"), 0);
        assertEquals(7.0, value("ERROR.TYPE(AVERAGEIFS(D1:D6,A1:A6,\">2\"))"), 0);
        assertEquals(7.0, value("ERROR.TYPE(AVERAGEIFS(E1:E6,A1:A6,\">2\"))"), 0);
    }

    @Test
    public void countIfsAndSumIfsGiveACountAndATotalForEachCriterion() throws Exception {
        // Each criterion gives its own count: two cells equal 1 and one equals 3.
        assertEquals(2.0, value("INDEX(COUNTIFS(A1:A6,{1,3}),1)"), 0);
        assertEquals(1.0, value("INDEX(COUNTIFS(A1:A6,{1,3}),2)"), 0);
        // The two per-criterion totals add up to 17, and the total for 3 is 2.
        assertEquals(17.0, value("SUM(SUMIFS(B1:B6,A1:A6,{1,3}))"), 0);
        assertEquals(2.0, value("INDEX(SUMIFS(B1:B6,A1:A6,{1,3}),2)"), 0);
    }

    /** PERCENTRANK and RANK rank each number of a range or array, and the formula's constant stays as typed. */
    @Test
    public void percentRankAndRankRankEachNumberAndKeepTheirConstant() throws Exception {
        assertEquals(1.0, value("SUM(PERCENTRANK(A1:A6,A1:A3))"), 1e-12);
        // In descending order, 3 ranks fourth and 1 ranks fifth, so the sum is 9.
        assertEquals(9.0, value("SUM(RANK({3,1},A1:A6))"), 0);
        assertEquals("SUM(RANK({3,1},A1:A6))", sheet.getFormula(9, 9));
    }

    @Test
    public void percentRankExcTakesAnArrayConstant() throws Exception {
        // The result is kept to three significant digits: 4/7 shows as 0.571.
        assertEquals(0.571, value("PERCENTRANK.EXC({1,1,3,4,5,9},4)"), 0);
    }

    @Test
    public void percentRankExcRanksTheSmallestValue() throws Exception {
        // The smallest value ranks 1 / (n + 1): 1/5 for four values and 1/7 (0.143) for six.
        assertEquals(0.2, value("PERCENTRANK.EXC({1,2,3,4},1)"), 0);
        assertEquals(0.143, value("PERCENTRANK.EXC(A1:A6,1)"), 0);
    }
}
