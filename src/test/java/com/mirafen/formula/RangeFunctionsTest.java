package com.mirafen.formula;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Functions over ranges and arrays, calculated by a workbook's engine on A1:A6 and B1:B6. */
public class RangeFunctionsTest extends FormulaSheet {

    @Test
    public void rangeAndArrayArgumentsGiveTheirValues() throws Exception {
        // the pairwise functions read their ranges
        assertEquals(319.0, value("SUMX2PY2(A1:A6,B1:B6)"), 0);
        assertEquals(107.0, value("SUMPRODUCT(A1:A6,B1:B6)"), 0);
        // an array constant is not changed by the functions that calculate in their grid
        sheet.setFormula(9, 9, "SUMPRODUCT({1,2},{3,4})+MDETERM({1,2;3,4})");
        book.recalcAll();
        book.recalcAll();
        assertEquals(9.0, sheet.getNumber(9, 9), 0);
        // a grid grows when its size is set larger; INDEX picks from an array
        assertEquals(7.0, value("INDEX(MMULT({1,2;3,4},{1;1}),2,1)"), 0);
        assertEquals(2.0, value("AREAS((A1:A2,B1:B2))"), 0);
        // the collected values come from the range, and an array constant holds no stale number
        assertEquals(3.5, value("MEDIAN(A1:A6)"), 0);
        assertEquals(2.5, value("MEDIAN({4,1,3,2})"), 0);
        assertEquals(3.0, value("RANK(4,A1:A6)"), 0);
        assertEquals(4.0, value("COUNTIF(A1:A6,\">2\")"), 0);
        // the x range of the regression is used; INDEX of a one-row array takes the column
        assertEquals(-0.00743494, value("INDEX(LINEST(B1:B6,A1:A6),1)"), 1e-8);
        assertEquals(4.62081784, value("INDEX(TREND(B1:B6,A1:A6,{10}),1)"), 1e-8);
        assertEquals(2.0, value("INDEX(FREQUENCY(A1:A6,{4,2}),1)"), 0);
        assertEquals(1.0, value("OFFSET(A1,2,1)"), 0);
        assertEquals(0.09815669, value("MIRR({-1000,300,400,500},0.1,0.12)"), 1e-8);
    }

    @Test
    public void sumProductTakesArraysInAPlainFormula() throws Exception {
        assertEquals(13.0, value("SUMPRODUCT((A1:A6>2)*B1:B6)"), 0);
        assertEquals(4.0, value("SUMPRODUCT(--(A1:A6>2))"), 0);
        assertEquals("SUMPRODUCT(--(A1:A6>2))", sheet.getFormula(9, 9));
        // a function over an array keeps it under the operators above it
        assertEquals(2.0, value("SUMPRODUCT(--NOT(A1:A6>2))"), 0);
        // COUNTIF's counts, not its criteria, are divided and multiplied
        assertEquals(5.0, value("SUMPRODUCT(1/COUNTIF(A1:A6,A1:A6))"), 1e-12);
        // elsewhere a range still gives the value of its cell in the formula's row
        assertEquals(8.0, value(2, "A1:A6*2"), 0);
    }

    /**
     * In an argument taken whole, an operator or a function of one value runs over the elements of
     * the array or range that a call gives; a function that takes its range whole stays one value.
     */
    @Test
    public void operatorsInAnArgumentTakenWholeRunOverTheArrayOfACall() throws Exception {
        assertEquals(15.0, value("SUMPRODUCT(ROW(A1:A6)-1)"), 0);
        assertEquals(4.0, value("SUMPRODUCT(ABS(TRANSPOSE(A1:A3)-2))"), 0);
        assertEquals(22.0, value("SUMPRODUCT(INDEX(A1:B6,0,2)-1)"), 0);
        assertEquals(4.0, value("MATCH(3,ROW(A1:A6)-1,0)"), 0);
        assertEquals(-2.0, value("SUMPRODUCT(SUM(A1:A3)-10)"), 0);
        // SUBTOTAL counts each cell that OFFSET gives for one element
        assertEquals(3.0, value("SUMPRODUCT((B1:B6>5)*SUBTOTAL(3,OFFSET(A1,ROW(A1:A6)-1,0)))"), 0);
    }

    @Test
    public void subtotalOfAnUnknownFunctionNumberIsAValueError() throws Exception {
        assertEquals(3.0, value("ERROR.TYPE(SUBTOTAL(12,A1:A6))"), 0);
    }

    @Test
    public void maxifsAndMinifsWithoutACriteriaRangeAreAValueError() throws Exception {
        assertEquals(3.0, value("ERROR.TYPE(MAXIFS(A1:A6,5,\">5\"))"), 0);
        assertEquals(3.0, value("ERROR.TYPE(MINIFS(A1:A6,5,\">5\"))"), 0);
    }

    /** A criterion worked out over a range or array counts or sums once for each of its elements. */
    @Test
    public void criteriaWorkedOutOverARangeGiveOneResultAnElement() throws Exception {
        assertEquals(14.0, value("SUMPRODUCT(COUNTIF(A1:A6,\">\"&A1:A6))"), 0);
        assertEquals(7.0, value("SUMPRODUCT(COUNTIF(A1:A6,\">\"&{1,3}))"), 0);
        assertEquals(70.0, value("SUMPRODUCT(SUMIF(A1:A6,\"<\"&A1:A6,B1:B6))"), 0);
        assertEquals(11.0, value("SUMPRODUCT(COUNTIFS(A1:A6,\">\"&A1:A6,B1:B6,\">1\"))"), 0);
    }

    @Test
    public void indirectTakesWholeRowsAndColumns() throws Exception {
        assertEquals(3.0, value("ROWS(INDIRECT(\"1:3\"))"), 0);
        assertEquals(6.0, value("SUMPRODUCT(ROW(INDIRECT(\"$1:$3\")))"), 0);
        assertEquals(3.0, value("COLUMNS(INDIRECT(\"A:C\"))"), 0);
        assertEquals(28.0, value("SUM(INDIRECT(\"B:B\"))"), 0);
    }

    @Test
    public void aCountFlagOrCriterionFromACellWorksAsTyped() throws Exception {
        sheet.setNumber(0, 2, 45322);
        sheet.setText(1, 2, "pear");
        sheet.setNumber(2, 2, 0.5);
        // a single cell is one k, fraction or number, not a range of them
        assertEquals(3.0, value("LARGE(A1:A6,A3)"), 0);
        assertEquals(3.5, value("PERCENTILE(A1:A6,C3)"), 0);
        assertEquals(3.0, value("RANK(A3,A1:A6)"), 0);
        assertEquals(1.0, value("QUARTILE.EXC(A1:A6,A2)"), 0);
        // indexes, criteria, a serial date and a flag read from cells
        assertEquals(4.0, value("INDEX(A1:B6,A1,A2)"), 0);
        assertEquals(7.0, value("MINIFS(B1:B6,A1:A6,A2)"), 0);
        // without a sum range SUMIF sums the matching cells themselves
        assertEquals(21.0, value("SUMIF(A1:A6,\">2\")"), 0);
        assertEquals(16.0, value("SUMIF(B1:B6,B4)"), 0);
        assertEquals(4.0, value("WEEKDAY(C1)"), 0);
        assertEquals(0.5, value("NEGBINOM.DIST(B5,A1,0.5,A2)"), 1e-12);
        // TYPE gives the type of a cell's value; a range is 64
        assertEquals(1.0, value("TYPE(A1)"), 0);
        assertEquals(2.0, value("TYPE(C2)"), 0);
        assertEquals(64.0, value("TYPE(A1:A2)"), 0);
    }

    @Test
    public void textJoinAndConcatTakeTheCellsOfRanges() throws Exception {
        sheet.setText(0, 2, "k");
        assertEquals("3,1,4", text("TEXTJOIN(\",\",TRUE,A1:A3)"));
        // empty cells are kept unless skipped
        assertEquals("9,,", text("TEXTJOIN(\",\",FALSE,A6:A8)"));
        assertEquals("9", text("TEXTJOIN(\",\",TRUE,A6:A8)"));
        // delimiter and flag from cells, and the delimiter after a range
        assertEquals("3k1k1", text("TEXTJOIN(C1,A2,A1:A2,B3)"));
        assertEquals("3217k", text("CONCAT(A1:B2,C1)"));
    }

    @Test
    public void severalKGiveAnArrayAndLeaveTheirConstantAndCells() throws Exception {
        // k from an array constant or a range gives a value for each k
        assertEquals(14.0, value("SUM(LARGE(A1:A6,{1,2}))"), 0);
        assertEquals("SUM(LARGE(A1:A6,{1,2}))", sheet.getFormula(9, 9));
        assertEquals(8.0, value("SUM(SMALL(B1:B6,A2:A3))"), 0);
        assertEquals(4.0, sheet.getNumber(2, 0), 0);
        assertEquals(20.0, value("SUM(PERCENTILE(A1:A6,{0,1}),QUARTILE(A1:A6,{0,4}))"), 0);
        assertEquals("SUM(PERCENTILE(A1:A6,{0,1}),QUARTILE(A1:A6,{0,4}))", sheet.getFormula(9, 9));
        // more than ten values kept are sorted in a copy of the data
        assertEquals(2.0, value("LARGE({1,2,3,4,5,6,7,8,9,10,11,12},11)"), 0);
        assertEquals("LARGE({1,2,3,4,5,6,7,8,9,10,11,12},11)", sheet.getFormula(9, 9));
    }

    @Test
    public void aNameOfARangeGoesIntoOperatorsAsTheRange() throws Exception {
        book.setName("data", "Sheet1!$A$1:$A$6", null);
        assertEquals(46.0, value("SUMPRODUCT(data*2)"), 0);
        assertEquals(4.0, value("SUMPRODUCT(--(data>2))"), 0);
        assertEquals(107.0, value("SUMPRODUCT(data*B1:B6)"), 0);
        // elsewhere it gives the value of its cell in the formula's row, as the range does
        assertEquals(8.0, value(2, "data*2"), 0);
    }
}
