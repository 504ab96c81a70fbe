/*
 * Runs formulas through the workbook's engine via FormulaSheet and through explicit recalc calls,
 * covering operator precedence, common functions, TEXT formatting, dependants that sit later in
 * the sheet, volatile inputs, errors, circular references and the text a parsed formula renders
 * back to. Tests that set cells directly must call book.recalc or book.recalcAll before reading a
 * formula cell.
 */
package com.mirafen.formula;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mirafen.core.CellValue;
import org.junit.Test;

/**
 * Formulas entered as text on a workbook's sheet, calculated by the book's engine
 * (ExprCompiler, the tokens, EvalContext and the functions), and read back as text.
 */
public class FormulaEngineTest extends FormulaSheet {

    @Test
    public void arithmeticFollowsPrecedence() throws Exception {
        assertEquals(7.0, value("1+2*3"), 0);
        assertEquals(9.0, value("(1+2)*3"), 0);
        // Unary minus binds tighter than ^, so this is (-2)^2.
        assertEquals(4.0, value("-2^2"), 0);
        assertEquals(0.5, value("50%"), 0);
    }

    @Test
    public void sumIfTextPmtAndStdevEvaluate() throws Exception {
        // These overwrite A1:A3 of the shared data with 2, 4, 9 for this test only.
        sheet.setNumber(0, 0, 2);
        sheet.setNumber(1, 0, 4);
        sheet.setNumber(2, 0, 9);
        assertEquals(15.0, value("SUM(A1:A3)"), 0);
        assertEquals(1.0, value("IF(A1>1,1,2)"), 0);
        assertEquals(3.0, value("LEN(\"abc\")"), 0);
        assertEquals(-1037.03, value("PMT(0.08/12,10,10000)"), 0.01);
        // Sample deviation of 2, 4, 9: mean 5, squares 9 + 1 + 16 = 26, 26 / 2 = 13, and the
        // square root of 13 is 3.6056.
        assertEquals(3.6056, value("STDEV(A1:A3)"), 0.0001);
    }

    @Test
    public void textFormatsWithItsCode() throws Exception {
        // The first code gives 1,234.50, serial 45000 formats as 2023-03-15, and & joins the two
        // texts.
        sheet.setFormula(9, 9, "TEXT(1234.5,\"#,##0.00\")&TEXT(45000,\"yyyy-mm-dd\")");
        book.recalc();
        assertEquals("1,234.502023-03-15", sheet.getText(9, 9));
    }

    @Test
    public void changedInputRecalculatesDependants() throws Exception {
        // A1 depends on A2, which comes later in the sheet and depends on A3.
        sheet.setFormula(0, 0, "A2*2");
        // A1 reads A2, so A2 must be calculated first even though it lies below: A3 = 1 gives A2 =
        // 5 and A1 = 10, and A3 = 10 gives 14 and 28.
        sheet.setFormula(1, 0, "A3+4");
        sheet.setNumber(2, 0, 1);
        book.recalc();
        assertEquals(10.0, sheet.getNumber(0, 0), 0);
        sheet.setNumber(2, 0, 10);
        book.recalc();
        assertEquals(28.0, sheet.getNumber(0, 0), 0);
    }

    @Test
    public void readerOfALaterVolatileCellFollowsItsNewValue() throws Exception {
        // C1 reads C6, which comes later in the sheet and gets a new value on every calculation.
        sheet.setFormula(0, 2, "C6*2");
        sheet.setFormula(5, 2, "RAND()");
        book.recalc();
        // Changing an unrelated cell triggers a recalc in which RAND draws again; C1 must follow
        // C6's new value and not keep double the old one, both after recalc and after recalcAll.
        sheet.setNumber(9, 9, 1);
        book.recalc();
        assertEquals(sheet.getNumber(5, 2) * 2, sheet.getNumber(0, 2), 0);
        book.recalcAll();
        assertEquals(sheet.getNumber(5, 2) * 2, sheet.getNumber(0, 2), 0);
    }

    @Test
    public void evaluatingAValueCellLeavesRecalculationRunning() throws Exception {
        try {
            // A1 holds a number, so evaluating it as a formula throws; the next formula (A1 = 3,
            // giving 6) shows the engine is not left mid-calculation.
            book.getFormulaManager().evaluateAt(sheet, 0, 0);
        } catch (ClassCastException e) {
            // A1 holds a value, not a formula
        }
        assertEquals(6.0, value("A1*2"), 0);
    }

    @Test
    public void divisionByZeroIsAnError() throws Exception {
        sheet.setFormula(0, 0, "1/0");
        book.recalc();
        CellValue quotient = new CellValue();
        sheet.getContents(0, 0, quotient);
        // A division by zero leaves an error value in the cell, not a number.
        assertTrue(quotient.isError());
        assertEquals(2, quotient.errorCode());
    }

    @Test
    public void circularReferenceShowsZeroUnlessIterated() throws Exception {
        // A2 refers to itself, and A3 reads it.
        sheet.setFormula(1, 0, "A2+1");
        sheet.setFormula(2, 0, "A2*10");
        book.recalc();
        // Without iteration the circular cell shows 0.
        assertEquals(0.0, sheet.getNumber(1, 0), 0);
        book.iterate = true;
        book.recalcAll();
        // A2 adds one to itself on each pass, so the expected 100 fixes how far iteration runs; A3
        // follows as ten times that.
        assertEquals(100.0, sheet.getNumber(1, 0), 0);
        assertEquals(1000.0, sheet.getNumber(2, 0), 0);
    }

    @Test
    public void parsedFormulaRendersAsWritten() throws Exception {
        // Absolute markers, a range, parentheses, & and a quoted string must all survive parsing
        // and rendering unchanged.
        String text = "SUM($A$1:B3)*(2+C4)&\"x\"";
        sheet.setFormula(5, 5, text);
        assertEquals(text, sheet.getFormula(5, 5));
        // The escaped quotes of the criterion and a function with no arguments must render as
        // typed.
        sheet.setFormula(5, 6, "SUMIFS(A1:A3,B1:B3,\">0\")+ROW()");
        assertEquals("SUMIFS(A1:A3,B1:B3,\">0\")+ROW()", sheet.getFormula(5, 6));
    }
}
