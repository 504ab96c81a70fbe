package com.mirafen.sheet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mirafen.core.CellContext;

import org.junit.Test;

/** What a sheet keeps through an Excel 97 (xls) round trip besides its cells. */
public class XlsSheetSettingsTest {

	private static Workbook book() {
		Workbook book = new Workbook(new CellContext());
		book.insertSheets(0, 2);
		for (int r = 0; r < 30; r++)
			book.getSheet(0).setNumber(r, 0, r);
		return book;
	}

	private static Workbook reopen(Workbook from) throws Exception {
		Workbook book = new Workbook(new CellContext());
		BookReader.readWorkbook(book, RecordWriter.writeWorkbook(from));
		return book;
	}

	@Test
	public void pageSetupIsKept() throws Exception {
		Workbook book = book();
		SheetPageSetup setup = book.getSheet(0).getPageSetup();
		setup.setLeftMargin(0.3);
		setup.setRightMargin(0.4);
		setup.setTopMargin(1.25);
		setup.setBottomMargin(1.5);
		setup.setHeaderMargin(0.1);
		setup.setFooterMargin(0.2);
		setup.setLandscape(true);
		setup.setScalePercent(80);
		setup.fitToPage = true;
		setup.setHorizontalPages(2);
		setup.setVerticalPages(0);
		setup.setUseFirstPageNumber(true);
		setup.setFirstPageNumber(5);
		setup.leftToRight = true;
		setup.header = "&LSales & Co&C&P of &N";
		setup.footer = "&R&A";
		setup.rowBreaks.add(10);
		setup.rowBreaks.add(20);
		setup.colBreaks.add(2);
		SheetPageSetup second = book.getSheet(1).getPageSetup();
		second.header = second.footer = "&P";

		Workbook back = reopen(book);
		SheetPageSetup p = back.getSheet(0).getPageSetup();
		assertEquals(0.3, p.getLeftMargin(), 0);
		assertEquals(0.4, p.getRightMargin(), 0);
		assertEquals(1.25, p.getTopMargin(), 0);
		assertEquals(1.5, p.getBottomMargin(), 0);
		assertEquals(0.1, p.getHeaderMargin(), 0);
		assertEquals(0.2, p.getFooterMargin(), 0);
		assertTrue(p.isLandscape());
		assertEquals(80, p.getScalePercent());
		assertTrue(p.fitToPage);
		assertEquals(2, p.getHorizontalPages());
		assertEquals(0, p.getVerticalPages());
		assertFalse(p.isAutoFirstPageNumber());
		assertEquals(5, p.getFirstPageNumber());
		assertTrue(p.leftToRight);
		assertEquals("&LSales & Co&C&P of &N", p.header);
		assertEquals("&R&A", p.footer);
		assertEquals("[10, 20]", p.rowBreaks.toString());
		assertEquals("[2]", p.colBreaks.toString());

		// the other sheet keeps the defaults (portrait, scaled, pages numbered from 1) and its own header and footer
		SheetPageSetup other = back.getSheet(1).getPageSetup();
		assertFalse(other.isLandscape());
		assertFalse(other.fitToPage);
		assertTrue(other.isAutoFirstPageNumber());
		assertEquals("&P", other.header);
		assertEquals("&P", other.footer);
		assertTrue(other.rowBreaks.isEmpty());
	}

	private static String builtin(Workbook book, Cell sheet, int id) {
		DefinedName n = book.findName("_xlnm." + id, sheet);
		return n == null ? null : book.getFormulaManager().evaluateRef(n.getDefinition(), book, sheet, 0, 0, book.getSettings()).toString();
	}

	@Test
	public void printNamesProtectionAndHiddenStateAreKept() throws Exception {
		Workbook book = book();
		book.setName("Inputs", "Sheet1!$A$1:$A$2", null);
		Cell sheet = book.getSheet(0);
		Cell second = book.getSheet(1);
		second.setHiddenState((short) 1);
		sheet.setDefinedName(6, "A1:C20");
		sheet.setDefinedName(7, "$A$1:$XFD$2");
		second.setDefinedName(7, "$A$1:$B$" + Cell.MAX_ROWS);
		sheet.setFormula(0, 3, "SUM(Inputs)");
		sheet.setProtected(true, 0x400 | 0x4000);
		sheet.protectionPassword = "password";

		// read back twice: the second time the protection has only the hash the file kept
		Workbook back = reopen(reopen(book));
		Cell s = back.getSheet(0);
		assertEquals(0, s.getHiddenState());
		assertEquals(1, back.getSheet(1).getHiddenState());

		assertEquals(builtin(book, sheet, 6), builtin(back, s, 6));
		assertEquals(builtin(book, sheet, 7), builtin(back, s, 7));
		assertEquals(builtin(book, second, 7), builtin(back, back.getSheet(1), 7));
		assertNull(builtin(back, back.getSheet(1), 6));
		// the print titles as the printer reads them: rows 1 and 2; columns A and B on the other sheet
		assertEquals("[0, 0, 1]", java.util.Arrays.toString(RangePrinter.parseTitles(builtin(back, s, 7))));
		assertEquals("[1, 0, 1]", java.util.Arrays.toString(RangePrinter.parseTitles(builtin(back, back.getSheet(1), 7))));
		// the built-in names do not shift the book's names that formulas use
		assertEquals("SUM(Inputs)", s.getFormula(0, 3));

		assertTrue(s.isProtected());
		assertTrue(s.isAllowed(0x4000));
		assertFalse(s.isAllowed(0x4));
		assertEquals(0x83AF, s.passwordHash());
		assertTrue(s.matchesPassword("password"));
		assertFalse(s.matchesPassword(""));
		assertFalse(back.getSheet(1).isProtected());
	}
}
