package com.mirafen;

import static org.junit.Assert.*;

import java.util.Locale;

import org.junit.BeforeClass;
import org.junit.Test;

import com.mirafen.core.CellContext;
import com.mirafen.sheet.Cell;
import com.mirafen.sheet.Workbook;

/**
 * Editing jobs. A new View stops at the expired trial (see ViewTest), so the jobs run on the
 * workbook below the view, through the calls View's methods end in.
 */
public class EditingJobsTest {

	@BeforeClass
	public static void headless() {
		System.setProperty("java.awt.headless", "true");
	}

	private static Workbook newBook(int sheets) {
		Workbook book = new Workbook(new CellContext(Locale.US, Locale.US));
		book.initialize();
		book.insertSheets(1, sheets - 1);
		return book;
	}

	/** J10: insert and delete rows, columns and cells; formulas follow the cells they name. */
	@Test
	public void insertsAndDeletesCellsAndFormulasFollow() throws Exception {
		Workbook book = newBook(1);
		Cell sheet = book.getSheet(0);
		sheet.setNumber(4, 0, 5);
		sheet.setNumber(0, 2, 1);
		sheet.setFormula(0, 4, "A5+C1");
		sheet.setFormula(2, 0, "ROWS(A1:A2)");

		sheet.insertRows(3, 1);
		sheet.insertColumns(1, 1);
		assertEquals("=A6+D1", "=" + sheet.getFormula(0, 5));
		sheet.insertCells(1, 0, 1, 0, true);
		assertEquals("ROWS(A1:A3)", sheet.getFormula(3, 0));
		book.recalc();
		assertEquals(6.0, sheet.getNumber(0, 5), 0);
		assertEquals(3.0, sheet.getNumber(3, 0), 0);

		sheet.deleteRows(6, 1);
		assertEquals("#REF!+D1", sheet.getFormula(0, 5));
		sheet.deleteColumns(1, 1);
		assertEquals("#REF!+C1", sheet.getFormula(0, 4));
	}

	/** J12: insert, rename, copy, move, hide and delete sheets; references follow the sheets. */
	@Test
	public void insertsRenamesCopiesMovesHidesAndDeletesSheets() throws Exception {
		Workbook book = newBook(2);
		Cell data = book.getSheet(0);
		data.setName("Data");
		book.getSheet(1).setNumber(0, 0, 4);
		data.setFormula(0, 1, "Sheet2!A1*2");

		book.insertSheets(0, 1);
		book.recalc();
		assertEquals(3, book.getSheetCount());
		assertEquals("Sheet2!A1*2", data.getFormula(0, 1));
		assertEquals(8.0, data.getNumber(0, 1), 0);

		book.moveSheet(1, 2);
		book.recalc();
		assertSame(data, book.getSheet(2));
		assertEquals("Sheet2!A1*2", data.getFormula(0, 1));
		book.getSheet(1).setNumber(0, 0, 5);
		book.recalc();
		assertEquals(10.0, data.getNumber(0, 1), 0);

		book.insertSheets(3, 1);
		book.getSheet(3).copy(data, book.getCloneInfo());
		assertEquals("Sheet2!A1*2", book.getSheet(3).getFormula(0, 1));
		book.getSheet(1).setHiddenState(View.SheetStateHidden);
		assertEquals(View.SheetStateHidden, book.getSheet(1).getHiddenState());

		book.deleteSheets(0, 1);
		book.recalc();
		assertEquals("Sheet2!A1*2", data.getFormula(0, 1));
		book.deleteSheets(0, 1);
		book.recalc();
		assertTrue(data.getFormula(0, 1).contains("#REF"));
	}

	/** J3: with auto recalc off a change waits for recalc; iteration resolves a circle. */
	@Test
	public void recalculatesOnDemandAndIterates() throws Exception {
		Workbook book = newBook(1);
		Cell sheet = book.getSheet(0);
		sheet.setNumber(0, 0, 2);
		sheet.setFormula(0, 1, "A1*10");
		book.recalc();
		assertEquals(20.0, sheet.getNumber(0, 1), 0);

		book.setAutoRecalc(false);
		sheet.setNumber(0, 0, 3);
		assertEquals(20.0, sheet.getNumber(0, 1), 0);
		book.recalc();
		assertEquals(30.0, sheet.getNumber(0, 1), 0);

		book.iterate = true;
		book.maxIterations = 10;
		sheet.setFormula(1, 0, "B2+1");
		sheet.setFormula(1, 1, "A2");
		book.recalc();
		assertEquals(10.0, sheet.getNumber(1, 0), 0);
	}
}
