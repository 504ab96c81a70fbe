package com.mirafen.sheet;

import static org.junit.Assert.*;

import java.util.Locale;

import org.junit.Test;

import com.mirafen.core.CellContext;

/**
 * Cells of array formulas among plain formulas: a formula calculated after an array cell reads
 * that cell's value and goes on with its operator, and an array constant gives each cell of its
 * block its own element, whatever was calculated before it.
 */
public class ArrayFormulaReadTest {

	@Test
	public void arrayCellsAmongPlainFormulas() throws Exception {
		Workbook book = new Workbook(new CellContext(Locale.US, Locale.US));
		book.initialize();
		Cell sheet = book.getSheet(0);
		sheet.setNumber(0, 2, 3);
		sheet.setNumber(1, 2, 4);
		BookModel.enterArrayFormula(sheet, 0, 0, 1, 0, "C1:C2*2");
		sheet.setFormula(0, 1, "A1*10");
		BookModel.enterArrayFormula(sheet, 0, 3, 1, 3, "{7;8}");
		book.recalc();
		assertEquals(6.0, sheet.getNumber(0, 0), 0);
		assertEquals(60.0, sheet.getNumber(0, 1), 0);
		assertEquals(7.0, sheet.getNumber(0, 3), 0);
		assertEquals(8.0, sheet.getNumber(1, 3), 0);
	}
}
