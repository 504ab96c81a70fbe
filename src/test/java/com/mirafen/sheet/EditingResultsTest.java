package com.mirafen.sheet;

import static org.junit.Assert.*;

import java.util.Locale;

import org.junit.BeforeClass;
import org.junit.Test;

import com.mirafen.core.CellContext;

/**
 * Editing results that came out wrong (issue 22), on the workbook below the view: volatile
 * functions, whole-row references, deleted names.
 */
public class EditingResultsTest {

	@BeforeClass
	public static void headless() {
		System.setProperty("java.awt.headless", "true");
	}

	private static Workbook newBook() {
		Workbook book = new Workbook(new CellContext(Locale.US, Locale.US));
		book.initialize();
		return book;
	}

	/** RAND, NOW, TODAY and RANDBETWEEN give fresh values on every calculation; none is zeroed. */
	@Test
	public void volatileFunctionsKeepTheirValues() {
		Workbook book = newBook();
		Cell sheet = book.getSheet(0);
		sheet.setFormula(0, 0, "RAND()");
		sheet.setFormula(1, 0, "NOW()");
		sheet.setFormula(2, 0, "TODAY()");
		for (int r = 0; r < 5; r++)
			sheet.setFormula(r, 1, "RANDBETWEEN(1,1000)");
		sheet.setFormula(0, 2, "A1*2");
		sheet.setFormula(0, 3, "E1*3");
		sheet.setFormula(0, 4, "RAND()");
		book.recalc();
		double rand = sheet.getNumber(0, 0);
		sheet.setNumber(5, 5, 1);
		book.recalc();
		assertTrue(rand > 0 && rand < 1);
		assertNotEquals(rand, sheet.getNumber(0, 0), 0);
		assertEquals(sheet.getNumber(0, 0) * 2, sheet.getNumber(0, 2), 1e-12);
		assertEquals(sheet.getNumber(0, 4) * 3, sheet.getNumber(0, 3), 1e-12);
		// serial days since 30 December 1899, in local time
		java.time.LocalDateTime now = java.time.LocalDateTime.now();
		double today = java.time.temporal.ChronoUnit.DAYS.between(java.time.LocalDate.of(1899, 12, 30), now.toLocalDate());
		assertEquals(today, sheet.getNumber(2, 0), 0);
		assertEquals(today + now.toLocalTime().toSecondOfDay() / 86400.0, sheet.getNumber(1, 0), 0.01);
		double lowest = 1000, highest = 1;
		for (int r = 0; r < 5; r++) {
			double n = sheet.getNumber(r, 1);
			assertEquals(Math.rint(n), n, 0);
			lowest = Math.min(lowest, n);
			highest = Math.max(highest, n);
		}
		assertTrue(lowest >= 1 && highest <= 1000 && highest > lowest);
	}

	/** $1:$1 is a whole absolute row, as 1:1 is. */
	@Test
	public void absoluteWholeRowsCompile() throws Exception {
		Workbook book = newBook();
		Cell sheet = book.getSheet(0);
		sheet.setNumber(0, 0, 2);
		sheet.setNumber(0, 5, 5);
		sheet.setNumber(1, 0, 7);
		sheet.setFormula(3, 0, "SUM($1:$1)+SUM($2:2)");
		book.recalc();
		assertEquals("SUM($1:$1)+SUM($2:2)", sheet.getFormula(3, 0));
		assertEquals(14.0, sheet.getNumber(3, 0), 0);
	}

	/** A formula that uses a deleted name shows #NAME? instead of the old value. */
	@Test
	public void deletedNameGivesNameError() throws Exception {
		Workbook book = newBook();
		Cell sheet = book.getSheet(0);
		book.setName("Rate", "0.21", null);
		sheet.setNumber(0, 0, 20);
		sheet.setFormula(0, 1, "A1*Rate");
		book.recalc();
		assertEquals(4.2, sheet.getNumber(0, 1), 1e-12);
		book.deleteName(book.getGlobalName("Rate"));
		book.recalc();
		assertEquals("A1*Rate", sheet.getFormula(0, 1));
		assertTrue(sheet.getCellData(0, 1).hasError());
		assertEquals(5, sheet.getCellData(0, 1).getErrorCode());
	}
}
