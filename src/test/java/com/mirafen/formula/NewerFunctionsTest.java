/*
 * Builds a small database in setUp: labels k and v in G1:H1, k = 1, 2, 1, 2 and v = 10, 20, 30, 40
 * in G2:H5, and a criteria block I1:I2 that selects k = 1. Each test enters formulas through
 * FormulaSheet, which puts them in column J and recalculates, so they read both this database and
 * the shared A1:A6 = 3, 1, 4, 1, 5, 9 and B1:B6 = 2, 7, 1, 8, 2, 8.
 */
package com.mirafen.formula;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

/**
 * The database functions and the newer worksheet functions, calculated by a workbook's engine on
 * numbers in A1:A6 and B1:B6 and a database in G1:H5 with its criteria in I1:I2.
 */
public class NewerFunctionsTest extends FormulaSheet {

    @Before
    public void setUp() throws Exception {
        sheet.setText(0, 6, "k");
        sheet.setText(0, 7, "v");
        for (int i = 0; i < 4; i++) {
            // 1 + i % 2 alternates 1, 2, 1, 2 down the k column.
            sheet.setNumber(i + 1, 6, 1 + i % 2);
            sheet.setNumber(i + 1, 7, 10 * (i + 1));
        }
        // The criteria header must match the database label k, and 1 below it selects the rows
        // with v = 10 and 30.
        sheet.setText(0, 8, "k");
        sheet.setNumber(1, 8, 1);
    }

    @Test
    public void databaseFunctionsAndUnionsReadTheirAreas() throws Exception {
        // The records with k = 1 hold 10 and 30: sum 40, count 2, and population deviation 10
        // about their mean 20.
        assertEquals(40.0, value("DSUM(G1:H5,2,I1:I2)"), 0);
        assertEquals(2.0, value("DCOUNT(G1:H5,2,I1:I2)"), 0);
        assertEquals(10.0, value("DSTDEVP(G1:H5,2,I1:I2)"), 1e-9);
        // The parenthesised union is one argument of two cells: (3 + 2) / 2 = 2.5.
        assertEquals(2.5, value("AVERAGE((A1,B1))"), 0);
    }

    @Test
    public void criteriaJoinAndArrayFunctionsHaveTheirHelpers() throws Exception {
        // B exceeds 5 in rows 2, 4 and 6, whose A values are 1 + 1 + 9 = 11.
        assertEquals(11.0, value("SUMIFS(A1:A6,B1:B6,\">5\")"), 0);
        // Both tests hold only in rows 1, 5 and 6.
        assertEquals(3.0, value("COUNTIFS(A1:A6,\">1\",B1:B6,\">1\")"), 0);
        assertEquals("ab", text("CONCAT(\"a\",\"b\")"));
        // TRUE skips the empty text, so only one delimiter is placed.
        assertEquals("a-b", text("TEXTJOIN(\"-\",TRUE,\"a\",\"\",\"b\")"));
        assertEquals(10.0, value("SUM(SEQUENCE(4))"), 0);
        // The distinct values 3, 1, 4, 5 and 9 sum to 22.
        assertEquals(22.0, value("SUM(UNIQUE(A1:A6))"), 0);
    }

    @Test
    public void romanAndExactGiveTheirResults() throws Exception {
        assertEquals("MCMXCIX", text("ROMAN(1999)"));
        // EXACT compares case, so "a" and "A" differ and IF gives 2.
        assertEquals(2.0, value("IF(EXACT(\"a\",\"A\"),1,2)"), 0);
    }

    @Test
    public void xlookupSearchesASheetRange() throws Exception {
        // 5 is found at A5, and B5 = 2.
        assertEquals(2.0, value("XLOOKUP(5,A1:A6,B1:B6)"), 0);
    }

    @Test
    public void xlookupGivesTheWholeRowOfItsReturnRange() throws Exception {
        // 5 matches row 5, whose return row A5:B5 holds 5 and 2, summing to 7.
        assertEquals(7.0, value("SUM(XLOOKUP(A5,A1:A6,A1:B6))"), 0);
        // in a cell outside the row, the row's first cell
        assertEquals(5.0, value("XLOOKUP(A5,A1:A6,A1:B6)"), 0);
    }

    @Test
    public void xlookupAndXmatchGiveTheMatchOfTheirOwnRanges() throws Exception {
        // 99 is not in A1:A6, so XMATCH gives the error whose type is 7.
        assertEquals(7.0, value("ERROR.TYPE(XMATCH(99,A1:A6))"), 0);
        // the return range is read at the match's offset from its own start
        assertEquals(8.0, value("XLOOKUP(5,A1:A6,B2:B7)"), 0);
        // B1 and B5 both hold 2; the first, B1, is taken, and A1 * 2 = 6.
        assertEquals(6.0, value("XLOOKUP(2,B1:B6,A1:A6*2)"), 0);
        // binary search mode finds a match in the first half
        assertEquals(2.0, value("XMATCH(2,{1;2;3;4;5;6;7},1,2)"), 0);
    }

    /**
     * The timeout stops the run if the backward search does not get past the empty and text
     * entries; 4 is absent, so the result is the type-7 error.
     */
    @Test(timeout = 10000)
    public void aSearchFromTheEndPassesEmptyAndTextCells() throws Exception {
        assertEquals(7.0, value("ERROR.TYPE(XMATCH(4,{1;\"\";\"x\";5},0,-1))"), 0);
    }

    @Test
    public void sequenceAndRandArrayReadTheirSizesAsNumbers() throws Exception {
        // A1 = 3 gives 1 + 2 + 3 = 6; A2 + 1 = 2 by B1 = 2 gives 1 to 4, summing to 10;
        // RANDARRAY(A1) has 3 rows.
        assertEquals(6.0, value("SUM(SEQUENCE(A1))"), 0);
        assertEquals(10.0, value("SUM(SEQUENCE(A2+1,B1))"), 0);
        assertEquals(3.0, value("ROWS(RANDARRAY(A1))"), 0);
    }

    @Test
    public void cotangentsAndCosecantsReadTheirArgumentAsANumber() throws Exception {
        // J1 holds TRUE and is read as 1; formulas go into J10, so J1 is not overwritten.
        sheet.setBoolean(0, 9, true);
        assertEquals(0.642092615934331, value("COT(\"1\")"), 1e-12);
        assertEquals(1.18839510577812, value("CSC(J1)"), 1e-12);
        // Text that is not a number gives the type-3 error.
        assertEquals(3.0, value("ERROR.TYPE(COT(\"apple\"))"), 0);
    }

    @Test
    public void covarianceAndBetaDistributionTakeTheirArguments() throws Exception {
        // Sum of products 107 minus 6 × (23/6) × (28/6) leaves -1/3, and dividing by n - 1 = 5
        // gives -1/15.
        assertEquals(-1.0 / 15, value("COVARIANCE.S(A1:A6,B1:B6)"), 1e-9);
        // Beta(2, 2) is symmetric, so half its mass lies below 0.5.
        assertEquals(0.5, value("BETA.DIST(0.5,2,2,TRUE)"), 1e-9);
        // the density 6t(1 - t) at the middle of [1, 3], divided by the width
        assertEquals(0.75, value("BETA.DIST(2,2,2,FALSE,1,3)"), 1e-9);
        // bounds read from cells (A3 = 4, B2 = 7)
        assertEquals(7.0 / 27, value("BETA.DIST(5,2,2,TRUE,A3,B2)"), 1e-9);
    }

    @Test
    public void distributionsGiveTheirStandardValues() throws Exception {
        // P(2) + P(3) + P(4) of ten fair trials
        assertEquals(375.0 / 1024, value("BINOM.DIST.RANGE(10,0.5,2,4)"), 1e-12);
        // A count above the 10 trials, or a lower bound above the upper, gives the type-6 error.
        assertEquals(6.0, value("ERROR.TYPE(BINOM.DIST.RANGE(10,0.5,11))"), 0);
        assertEquals(6.0, value("ERROR.TYPE(BINOM.DIST.RANGE(10,0.5,4,2))"), 0);
        // the upper count read from a cell (B2 = 7)
        assertEquals(957.0 / 1024, value("BINOM.DIST.RANGE(10,0.5,2,B2)"), 1e-12);
        assertEquals(-0.341344746, value("GAUSS(-1)"), 1e-9);
        assertEquals(-2 * Math.sqrt(Math.PI), value("GAMMA(-0.5)"), 1e-9);
        assertEquals(0.0176175967, value("LOGNORM.DIST(4,3.5,1.2,FALSE)"), 1e-9);
    }

    @Test
    public void percentilesAndRankCollectTheRange() throws Exception {
        // Sorted data 1, 1, 3, 4, 5, 9: INC takes rank 1 + 0.25 × 5 = 2.25, which falls between 1
        // and 3 at 1.5; EXC at 0.5 takes rank 7 × 0.5 = 3.5, between 3 and 4; QUARTILE.EXC 1 takes
        // rank 1.75, between 1 and 1; the two 1s share ranks 5 and 6, so 5.5.
        assertEquals(1.5, value("PERCENTILE.INC(A1:A6,0.25)"), 1e-9);
        assertEquals(3.5, value("PERCENTILE.EXC(A1:A6,0.5)"), 1e-9);
        assertEquals(1.0, value("QUARTILE.EXC(A1:A6,1)"), 1e-9);
        assertEquals(5.5, value("RANK.AVG(1,A1:A6)"), 0);
    }

    @Test
    public void percentileExcBeyondItsRanksIsANumberError() throws Exception {
        // 7 × 0.9 = 6.3 exceeds the six values, giving the type-6 error; for four values, 5 × 0.8
        // = 4 lands exactly on 4.
        assertEquals(6.0, value("ERROR.TYPE(PERCENTILE.EXC(A1:A6,0.9))"), 0);
        assertEquals(4.0, value("PERCENTILE.EXC({1,2,3,4},0.8)"), 1e-9);
    }

    @Test
    public void letNamesTakeTheValueAfterThemAndStayLocal() throws Exception {
        assertEquals(7.0, value("1+LET(x,2,x*3)"), 0);
        // x = A1 = 3 and y = 4 give 12; after A1 becomes 6, the same cell recalculates to 6 × 7 =
        // 42.
        assertEquals(12.0, value(10, "LET(x,A1,y,x+1,x*y)"), 0);
        sheet.setNumber(0, 0, 6);
        book.recalc();
        assertEquals(42.0, sheet.getNumber(10, 9), 0);
        assertEquals(2.0, value(11, "LET(q,2,q)"), 0);
        // q exists only inside the other cell's LET, so here it is an error.
        assertEquals(1.0, value(12, "IF(ISERROR(q),1,2)"), 0);
    }
}
