/*
 * Exercises the workbook below any view: values and cross-sheet formulas computed by recalc,
 * inserted and deleted rows moving cells and hidden flags, a copied formula shifting its relative
 * references, and names and sheet-qualified references resolved.
 */
package com.mirafen.sheet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.mirafen.core.CellContext;
import com.mirafen.core.TokenScanner;

import java.util.Locale;

import org.junit.Test;

public class WorkbookTest {

	/**
	 * initialize makes the first sheet, so sheets - 1 are inserted after it; newBook(2) yields
	 * Sheet1 and Sheet2.
	 */
	private static Workbook newBook(int sheets) {
		Workbook book = new Workbook(new CellContext(Locale.US, Locale.US));
		book.initialize();
		book.insertSheets(1, sheets - 1);
		return book;
	}

	@Test
	public void valuesAndFormulasOnTwoSheetsReadBack() throws Exception {
		Workbook book = newBook(2);
		Cell first = book.getSheet(0);
		Cell second = book.getSheet(1);
		first.setNumber(0, 0, 2.5);
		first.setText(1, 0, "total");
		second.setNumber(0, 0, 4);
		second.setBoolean(0, 1, true);
		second.setFormula(1, 0, "Sheet1!A1*A1");
		first.setFormula(2, 0, "SUM(A1,Sheet2!A1)");
		book.recalc();

		assertEquals(2.5, first.getNumber(0, 0), 0);
		assertEquals("total", first.getText(1, 0));
		assertTrue(second.getCell(0, 1).isBoolean());
		// the words for TRUE and the error values are blank resources: blank text, no failure
		assertEquals("", second.getText(0, 1));
		// The unqualified A1 in Sheet2's formula is Sheet2's own: 2.5*4 = 10; Sheet1's SUM adds
		// its A1 and Sheet2!A1: 2.5+4 = 6.5.
		assertEquals(10, second.getNumber(1, 0), 0);
		assertEquals(6.5, first.getNumber(2, 0), 0);
		assertEquals("Sheet2", second.getName());
	}

	@Test
	public void insertAndDeleteRowMoveTheCellsBelow() throws Exception {
		Workbook book = newBook(1);
		Cell sheet = book.getSheet(0);
		sheet.setNumber(0, 0, 1);
		sheet.setNumber(1, 0, 2);
		sheet.setText(2, 1, "below");
		sheet.setHidden(2, 2, true);

		// One row inserted at index 1 pushes every row from 1 down by one: 2 lands in row 2, while
		// "below" and row 2's hidden flag land in row 3.
		sheet.insertRows(1, 1);
		assertEquals(1, sheet.getNumber(0, 0), 0);
		assertNull(sheet.getCell(1, 0));
		assertEquals(2, sheet.getNumber(2, 0), 0);
		assertEquals("below", sheet.getText(3, 1));
		assertEquals(3, sheet.getCell(3, 1).getRow());
		assertTrue(sheet.isHidden(3));

		// Deleting rows 0 and 1 moves each later row up by two, so the last used row becomes 1.
		sheet.deleteRows(0, 2);
		assertEquals(2, sheet.getNumber(0, 0), 0);
		assertEquals("below", sheet.getText(1, 1));
		assertTrue(sheet.isHidden(1));
		assertEquals(1, sheet.getLastRow());
	}

	@Test
	public void copiedFormulaMovesItsRelativeReferences() throws Exception {
		Workbook book = newBook(1);
		Cell sheet = book.getSheet(0);
		sheet.setNumber(0, 0, 3);
		sheet.setNumber(1, 0, 5);
		sheet.setNumber(1, 1, 7);
		sheet.setFormula(0, 1, "A1*2+$A$1");
		// View's CopyFormulas (1) | CopyValues (2): B1 to C2
		sheet.copyRange(new CellRange(0, 1, 0, 1), sheet, new CellRange(1, 2, 1, 2), null, (short) 0, false, (short) 3, true);
		book.recalc();

		// Copying B1 to C2 shifts the relative A1 one row and one column to B2, while $A$1 stays:
		// 7*2+3 = 17.
		assertEquals("B2*2+$A$1", sheet.getFormula(1, 2));
		assertEquals(17, sheet.getNumber(1, 2), 0);
		assertEquals("A1*2+$A$1", sheet.getFormula(0, 1));
	}

	@Test
	public void sheetNamesShadowBookNamesAndReferencesResolve() throws Exception {
		Workbook book = newBook(2);
		Cell second = book.getSheet(1);
		DefinedName global = book.setName("Rate", "Sheet1!$A$1", null);
		DefinedName local = book.setName("rate", "Sheet2!$A$1", second);
		// Lookup ignores case: the sheet-level "rate" shadows the book-level "Rate" on Sheet2, and
		// Sheet1 still gets the book-level one.
		assertSame(global, global.resolveFor(book.getSheet(0)));
		assertSame(local, global.resolveFor(second));
		assertFalse(Workbook.isValidName("AB12"));
		assertFalse(Workbook.isValidName("1st"));

		TokenScanner scanner = new TokenScanner(book.getContext());
		scanner.setText("'Sheet2'!B2:C4");
		CellLookup lookup = new CellLookup();
		// The parsed area is zero-based, so B2:C4 gives rows 1 to 3 and last column 2; an unknown
		// sheet makes parsing fail.
		assertTrue(lookup.parseReference(scanner, book.getSheet(0), false));
		assertSame(second, lookup.firstSheet);
		assertEquals(1, lookup.area.getRow1());
		assertEquals(3, lookup.area.getRow2());
		assertEquals(2, lookup.area.getCol2());
		scanner.setText("Nowhere!A1");
		assertFalse(lookup.parseReference(scanner, second, false));
	}
}
