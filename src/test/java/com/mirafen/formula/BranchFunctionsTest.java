package com.mirafen.formula;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * IF, CHOOSE and SWITCH give the value of the branch they take, a cell or a range as it is, through
 * the block markers the parser puts between their arguments.
 */
public class BranchFunctionsTest extends FormulaSheet {

    @Test
    public void ifGivesTheReferenceOfItsBranch() throws Exception {
        sheet.setText(0, 2, "apple");
        sheet.setText(1, 2, "pear");
        assertEquals(2.0, value("IF(A1>2,B1,B2)"), 0);
        assertEquals(7.0, value("IF(A2>2,B1,B2)"), 0);
        assertEquals("apple", text("IF(A1>2,C1,C2)"));
        assertEquals(5.0, value("SUM(A1,IF(A1>2,B1,B2))"), 0);
        assertEquals(8.0, value("IF(A1>2,B1,B2)*A3"), 0);
        // a branch that is a range is summed whole; a condition that is a value takes the other path
        assertEquals(8.0, value("SUM(IF(A1>2,A1:A3,B1:B3))"), 0);
        assertEquals(4.0, value("MAX(IF(A1>2,A1:A3,B1:B3))"), 0);
        assertEquals(28.0, value("SUM(IF(TRUE,B1:B6,A1:A6))"), 0);
        // an error condition is the result
        assertEquals(5.0, value("IFERROR(IF(A1/0>1,1,2),5)"), 0);
    }

    @Test
    public void ifWithoutElseGivesFalse() throws Exception {
        assertEquals(7.0, value("IF(A1>2,B2)"), 0);
        value("IF(A2>2,B2)");
        assertTrue(sheet.getCell(9, 9).isBool());
        assertEquals(2.0, value("IF(A2>2,1,IF(A3>2,2))"), 0);
        assertEquals("IF(A2>2,1,IF(A3>2,2))", sheet.getFormula(9, 9));
    }

    @Test
    public void chooseAndSwitchGiveTheChosenReference() throws Exception {
        assertEquals(1.0, value("CHOOSE(A2+1,A1,A2,A3)"), 0);
        assertEquals(28.0, value("SUM(CHOOSE(2,A1:A6,B1:B6))"), 0);
        value("CHOOSE(A6,A1,A2)");
        assertEquals(3, sheet.getCell(9, 9).getErrorCode());
        assertEquals(7.0, value("SWITCH(A1,3,B2,0)"), 0);
        // a last argument without a pair is the default
        assertEquals(9.0, value("SWITCH(A2,3,B2,A6)"), 0);
    }

    @Test
    public void notReadsItsArgumentAsABoolean() throws Exception {
        sheet.setBoolean(0, 2, false);
        // a reference is read first, and a false value or an empty cell is negated
        assertEquals(5.0, value("IF(NOT(C1),5,6)"), 0);
        assertEquals(1.0, value("NOT(0)+0"), 0);
        assertEquals(0.0, value("NOT(A2)+0"), 0);
        assertEquals(5.0, value("IF(NOT(A7),5,6)"), 0);
    }
}
