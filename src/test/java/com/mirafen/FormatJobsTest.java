package com.mirafen;

import static org.junit.Assert.*;

import java.util.Locale;

import org.junit.BeforeClass;
import org.junit.Test;

import com.mirafen.core.CellContext;
import com.mirafen.core.TextBuffer;
import com.mirafen.formula.ExprCompiler;
import com.mirafen.sheet.Cell;
import com.mirafen.sheet.FormulaHandle;
import com.mirafen.sheet.ShapeRecord;
import com.mirafen.sheet.Workbook;

/**
 * Defined names, protection and localized formulas. A new View stops at the expired trial (see
 * ViewTest), so these jobs are done on the workbook below the view, as View's book model does
 * them.
 */
public class FormatJobsTest {

	@BeforeClass
	public static void headless() {
		System.setProperty("java.awt.headless", "true");
	}

	private static Workbook newBook(Locale locale) {
		Workbook book = new Workbook(new CellContext(locale, locale));
		book.initialize();
		return book;
	}

	/** J27: a name for a range is summed as the whole range; in B2, Total*2 takes the row's cell A2. */
	@Test
	public void aDefinedRangeNameIsUsedByFormulas() throws Exception {
		Workbook book = newBook(Locale.US);
		Cell sheet = book.getSheet(0);
		sheet.setNumber(0, 0, 2);
		sheet.setNumber(1, 0, 3);
		book.setName("Total", "Sheet1!$A$1:$A$2", null);
		sheet.setFormula(0, 1, "SUM(Total)");
		sheet.setFormula(1, 1, "Total*2");
		book.recalc();

		assertEquals(1, book.getNameCount());
		assertEquals(5.0, sheet.getNumber(0, 1), 0);
		assertEquals(6.0, sheet.getNumber(1, 1), 0);
	}

	/** J29: on a protected sheet a locked cell refuses an entry, an unlocked one takes it. */
	@Test
	public void aProtectedLockedCellRefusesAnEntry() throws Exception {
		Workbook book = newBook(Locale.US);
		Cell sheet = book.getSheet(0);
		ShapeRecord unlocked = (ShapeRecord) book.getDefaultFormat().clone(null);
		unlocked.setLocked(false);
		sheet.getOrCreateCell(1, 0, false, false, true).format = book.register(unlocked);
		sheet.setProtected(true, View.sheetProtectionAllowDefault);

		sheet.applyEntry(null, book.getSettings(), 1, 0, new TextBuffer().setString("7"));
		assertEquals(7.0, sheet.getNumber(1, 0), 0);
		try {
			sheet.applyEntry(null, book.getSettings(), 0, 0, new TextBuffer().setString("7"));
			fail("a locked cell on a protected sheet took an entry");
		} catch (CellException expected) {
		}
		assertNull(sheet.getCellData(0, 0));
	}

	/** J35: a formula typed with the locale's separators reads as the book's own formula. */
	@Test
	public void aLocalFormulaTakesTheLocaleSeparators() throws Exception {
		Workbook book = newBook(Locale.GERMANY);
		Cell sheet = book.getSheet(0);
		sheet.setNumber(0, 0, 4);
		FormulaHandle local = book.getFormulaManager().parse("=SUM(A1;6,5)", book, sheet, 0, 1,
				ExprCompiler.LOCAL, null, book.getSettings());
		sheet.setFormula(0, 1, local);
		book.recalc();

		assertEquals(10.5, sheet.getNumber(0, 1), 0);
		assertEquals("SUM(A1,6.5)", sheet.getFormula(0, 1));
	}
}
