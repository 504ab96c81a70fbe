/*
 * Evaluates single formulas through FormulaSheet and checks how arguments are read. A number or
 * boolean may be typed as text, an empty argument reads as FALSE, and cell arguments are read in
 * their order. A failing argument's own error wins over #VALUE!. ERROR.TYPE turns that error into
 * a number: 7 for #N/A and 4 for #REF!.
 */
package com.mirafen.formula;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Arguments typed as text or left empty, read as the functions that take them want: a number from
 * text, a boolean from text, FALSE for an argument left empty; arguments from cells read as their
 * literals are, in their order; a failed argument gives its own error, else #VALUE!.
 */
public class ArgumentReadingTest extends FormulaSheet {

    /**
     * Reports whether the cell holding the formula's result, (9, 9), ends up as an error.
     */
    private boolean error(String formula) throws Exception {
        value(formula);
        return sheet.getCell(9, 9).isError();
    }

    @Test
    public void countCountsTextThatIsANumber() throws Exception {
        // Text that is not a number is left uncounted without an error, while "3" is counted.
        assertEquals(1.0, value("COUNT(1,\"abc\")"), 0);
        assertEquals(2.0, value("COUNT(1,\"3\")"), 0);
    }

    @Test
    public void indexAndKReadANumberFromText() throws Exception {
        assertEquals("b", text("CHOOSE(\"2\",\"a\",\"b\")"));
        // "0.5" is read as k = 0.5, the median of 1 to 4, which is 2.5.
        assertEquals(2.5, value("PERCENTILE.INC({1,2,3,4},\"0.5\")"), 1e-9);
        assertEquals(3.0, value("SMALL(A1:A6,\"3\")"), 0);
    }

    @Test
    public void conditionsReadABooleanFromText() throws Exception {
        // "abc" cannot be read as a boolean, so IF fails; "TRUE" takes the first branch.
        assertTrue(error("IF(\"abc\",1,2)"));
        assertEquals(1.0, value("IF(\"TRUE\",1,2)"), 0);
        assertTrue(error("AND(TRUE,\"abc\")"));
    }

    @Test
    public void valuesOfTheAFunctionsReadTextAsANumber() throws Exception {
        // Both read "3" as 3: the mean of 1 and 3 is 2, and so is their sample variance, (1 + 1) /
        // 1.
        assertEquals(2.0, value("AVERAGEA(1,\"3\")"), 0);
        assertEquals(2.0, value("VARA(1,\"3\")"), 0);
        assertTrue(error("MAXA(1,\"abc\")"));
    }

    @Test
    public void leftbTakesACountOfZero() throws Exception {
        assertEquals("", text("LEFTB(\"abc\",0)"));
        // A count of 0 gives an empty text, not a number or an error.
        assertTrue(sheet.getCell(9, 9).isText());
    }

    @Test
    public void anArgumentLeftEmptyIsFalse() throws Exception {
        // G1:G3 holds 1, 2, 2 and H1:H3 holds 10, 20, 40.
        sheet.setNumber(0, 6, 1);
        sheet.setNumber(1, 6, 2);
        sheet.setNumber(2, 6, 2);
        sheet.setNumber(0, 7, 10);
        sheet.setNumber(1, 7, 20);
        sheet.setNumber(2, 7, 40);
        // The empty fourth argument reads as FALSE, an exact match, so the first 2 gives 20; an
        // approximate match would reach the last 2 and give 40.
        assertEquals(20.0, value("VLOOKUP(2,G1:H3,2,)"), 0);
    }

    @Test
    public void datedifReadsItsDatesFromCells() throws Exception {
        sheet.setNumber(0, 3, 45322);
        // 400 days after serial 45322 is 13 whole months.
        assertEquals(13.0, value("DATEDIF(D1,D1+400,\"m\")"), 0);
    }

    @Test
    public void findbAndSearchbReadTheirArgumentsAsTexts() throws Exception {
        sheet.setText(0, 2, "apple");
        assertEquals(2.0, value("FINDB(\"p\",C1)"), 0);
        assertEquals(1.0, value("SEARCHB(\"a\",C1)"), 0);
    }

    @Test
    public void midbAndReplacebTakeTheirArgumentsInOrder() throws Exception {
        sheet.setText(0, 2, "apple");
        // The start comes from A2 and the length from A1; "app" is start 1 and length 3 taken in
        // that order.
        assertEquals("app", text("MIDB(C1,A2,A1)"));
        // Two bytes from position B1 (2), "pp", are replaced by "x".
        assertEquals("axle", text("REPLACEB(C1,B1,2,\"x\")"));
    }

    @Test
    public void aFailedArgumentGivesItsOwnError() throws Exception {
        assertEquals(7.0, value("ERROR.TYPE(PV(NA(),A1,100))"), 0);
        // Column 3 of the two-column A1:B6 gives #REF!, type 4.
        assertEquals(4.0, value("ERROR.TYPE(INDEX(A1:B6,1,3))"), 0);
        assertEquals(7.0, value("ERROR.TYPE(RANK(A1,A1:A6,NA()))"), 0);
        assertEquals(7.0, value("ERROR.TYPE(SMALL(A1:A6,NA()))"), 0);
        assertEquals(7.0, value("ERROR.TYPE(RIGHTB(\"ab\",NA()))"), 0);
        assertEquals(7.0, value("ERROR.TYPE(QUARTILE.INC(A1:A6,NA()))"), 0);
    }

    @Test
    public void substituteOfAnEmptyTextGivesARefError() throws Exception {
        // An empty text to replace gives #REF! here, type 4.
        assertEquals(4.0, value("ERROR.TYPE(SUBSTITUTE(\"abc\",\"\",\"x\"))"), 0);
    }
}
