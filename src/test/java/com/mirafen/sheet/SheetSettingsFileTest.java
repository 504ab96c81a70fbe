package com.mirafen.sheet;

import static com.mirafen.sheet.TestBooks.builtin;
import static com.mirafen.sheet.TestBooks.reopen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mirafen.border.PaletteColor;
import com.mirafen.border.TextStyle;
import com.mirafen.core.CellContext;

import org.junit.Test;

/** What a sheet and its view keep through an Excel 97 (xls) and an xlsx round trip besides the cells. */
public class SheetSettingsFileTest {

	/** Two sheets, the numbers 0 to 29 in the first column of the first. */
	private static Workbook book() {
		Workbook book = new Workbook(new CellContext());
		book.insertSheets(0, 2);
		for (int r = 0; r < 30; r++)
			book.getSheet(0).setNumber(r, 0, r);
		return book;
	}

	/** The view's grid lines and zoom, for the active sheet, and each sheet's own frozen panes, in xlsx and xls. */
	@Test
	public void gridLinesZoomAndFrozenPanesOfTheViewAreKept() throws Exception {
		for (boolean xlsx : new boolean[] {true, false}) {
			ViewOptions view = new ViewOptions();
			view.setShowGridLines(false);
			view.setZoom(150);
			ViewOptions read = new ViewOptions();
			Workbook book = book();
			book.getSheet(0).setFrozen(2, 1);
			book.setActiveSheet(1);
			Workbook back = reopen(book, view, read, xlsx);
			assertEquals(1, back.getActiveSheetIndex());
			assertFalse(read.isShowGridLines());
			assertEquals(150, read.getZoom());
			// the pane stays on the inactive sheet it was set on; the active one has none
			assertEquals(2, back.getSheet(0).getFrozenRows());
			assertEquals(1, back.getSheet(0).getFrozenCols());
			assertEquals(0, back.getSheet(1).getFrozenRows() + back.getSheet(1).getFrozenCols());

			// a book written from a view as it starts gives the view its grid lines and 100%
			reopen(book(), new ViewOptions(), read, xlsx);
			assertTrue(read.isShowGridLines());
			assertEquals(100, read.getZoom());
		}
	}

	/** setUnderline's underline and the strikethrough go through xls into xlsx as u and strike, and back. */
	@Test
	public void underlineAndStrikethroughAreSavedAsSet() throws Exception {
		Workbook book = book();
		for (int i = 0; i < 2; i++) {
			ShapeRecord format = new ShapeRecord();
			format.font = new TextStyle("Arial", 200, false, false);
			format.font.setUnderline(i == 0);
			format.font.strikethrough = i == 1;
			book.getSheet(0).getOrCreateCell(i, 1, false, false, true).format = book.register(format);
		}
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		new PackageContext(null).writeWorkbook(reopen(book, false), out);
		java.util.zip.ZipInputStream zip = new java.util.zip.ZipInputStream(new java.io.ByteArrayInputStream(out.toByteArray()));
		while (!zip.getNextEntry().getName().equals("xl/styles.xml"))
			;
		String styles = new String(zip.readAllBytes(), "UTF-8");
		assertTrue(styles.contains("<u/>") && styles.contains("<strike/>") && !styles.contains("vertAlign"));
		Cell back = TestBooks.readXlsx(out.toByteArray(), null).getSheet(0);
		assertTrue(back.getCell(0, 1).format.font.isUnderline() && !back.getCell(0, 1).format.font.strikethrough);
		assertTrue(back.getCell(1, 1).format.font.strikethrough && !back.getCell(1, 1).format.font.isUnderline());
	}

	/** Margins, orientation, scaling, page numbers, header, footer and page breaks, on each sheet its own, in xls and xlsx. */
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

		for (boolean xlsx : new boolean[] {false, true}) {
			Workbook back = reopen(book, xlsx);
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
	}

	/** A B5 sheet (paper size 13, 182 x 257 mm) read back from xls and xlsx is 10318 by 14570 twips, the page's height in portrait. */
	@Test
	public void paperSizeGivesItsPageSize() throws Exception {
		Workbook book = book();
		book.getSheet(0).getPageSetup().setPaperSize((short) 13);
		for (boolean xlsx : new boolean[] {false, true}) {
			SheetPageSetup p = reopen(book, xlsx).getSheet(0).getPageSetup();
			assertEquals(13, p.getPaperSize());
			assertEquals(10318, p.getPaperWidth());
			assertEquals(14570, p.getPaperHeight());
			assertEquals(14570, p.getPageOrder());
		}
	}

	/** The print options grid lines, headings (row and column headings are one flag) and black and white, each on and off, in xls and xlsx. */
	@Test
	public void printOptionsAreKept() throws Exception {
		Workbook book = book();
		book.getSheet(0).getPageSetup().setPrintGridlines(true);
		book.getSheet(0).getPageSetup().setBlackAndWhite(true);
		book.getSheet(1).getPageSetup().setPrintHeadings(true);
		for (boolean xlsx : new boolean[] {false, true}) {
			Workbook back = reopen(book, xlsx);
			for (int i = 0; i < 2; i++) {
				SheetPageSetup p = back.getSheet(i).getPageSetup();
				assertEquals(i == 0, p.isPrintGridlines());
				assertEquals(i == 0, p.isBlackAndWhite());
				assertEquals(i == 1, p.isPrintHeadings());
			}
		}
	}

	/** Print area and titles, a hidden sheet and the protection with its password hash, in xls and xlsx. */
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
		for (boolean xlsx : new boolean[] {false, true}) {
			Workbook back = reopen(reopen(book, xlsx), xlsx);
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

	/** A sheet's tab colour. */
	@Test
	public void tabColourIsKeptInXlsx() throws Exception {
		Workbook book = book();
		book.getSheet(0).setTabColor(10);
		assertEquals(10, reopen(book, true).getSheet(0).getTabColor());
	}

	/** Validations, and conditional formats with their format and relative formula. */
	@Test
	public void validationsAndConditionalFormatsAreKeptInXlsx() throws Exception {
		Workbook book = book();
		Cell sheet = book.getSheet(0);
		DataValidationRecord v = new DataValidationRecord();
		v.setDataType(1);
		v.setOperator(0);
		v.setErrorStyle(1);
		v.setFormula1("1");
		v.setFormula2("B1");
		v.setErrorBoxText("1 to B1 & no more");
		sheet.addValidation(new ValidationRule(new CellArea(0, 2, 29, 2), v));

		ShapeRecord format = new ShapeRecord();
		format.font = new TextStyle("Arial", 200, true, false);
		format.fillPattern = 1;
		format.fillColor = new PaletteColor(0xFFFF00, false);
		TestBooks.conditionalFormat(sheet, new CellArea(0, 0, 29, 0), 1, 5, "B1*2", format); // greater than

		Workbook back = reopen(book, true);
		Cell s = back.getSheet(0);
		assertEquals(1, s.getValidationCount());
		ValidationRule vr = s.getValidation(0);
		assertTrue(vr.appliesTo(29, 2));
		assertFalse(vr.appliesTo(0, 1));
		assertEquals(1, vr.record.getDataType());
		assertEquals(0, vr.record.getOperator());
		assertEquals(1, vr.record.getErrorStyle());
		assertEquals("B1", vr.record.getFormula2());
		assertEquals("1 to B1 & no more", vr.record.getErrorBoxText());

		assertEquals(1, s.getFormatGroupCount());
		FormatGroup g = s.getFormatGroup(0);
		assertTrue(g.appliesTo(29, 0));
		assertEquals(5, g.getRule(0).operator);
		assertEquals("B6*2", back.getFormulaManager().evaluateRef(g.getRule(0).condition1.formula, back, s, 5, 0, back.getSettings()).toString());
		assertTrue(g.getRule(0).format.font.bold);
		assertEquals(1, g.getRule(0).format.fillPattern);
		assertEquals(0xFFFF00, g.getRule(0).format.fillColor.getRgb() & 0xFFFFFF);
	}

	/** Row and column outline levels, on rows and columns that hold nothing else too, in xls and xlsx. */
	@Test
	public void outlineLevelsAreKept() throws Exception {
		Workbook from = TestBooks.newBook();
		Cell sheet = from.getSheet(0);
		sheet.setNumber(0, 0, 1);
		sheet.setOutlineLevel(true, 0, 1);
		sheet.setOutlineLevel(true, 5, 3);
		sheet.setOutlineLevel(false, 2, 2);
		for (boolean xlsx : new boolean[] {true, false}) {
			Cell read = reopen(from, xlsx).getSheet(0);
			assertEquals(1, read.getOutlineLevel(true, 0));
			assertEquals(3, read.getOutlineLevel(true, 5));
			assertEquals(0, read.getOutlineLevel(true, 4));
			assertEquals(2, read.getOutlineLevel(false, 2));
			assertEquals(0, read.getOutlineLevel(false, 3));
		}
	}

	/** An AutoFilter's range, in xls (its _FilterDatabase name and AUTOFILTERINFO) and xlsx. */
	@Test
	public void autoFilterIsKept() throws Exception {
		Workbook from = TestBooks.newBook();
		Cell sheet = from.getSheet(0);
		for (int r = 0; r < 4; r++)
			sheet.setNumber(r + 2, 1, r);
		sheet.getPivotTable().setRange(new CellRange(2, 1, 5, 1));
		for (boolean xlsx : new boolean[] {true, false}) {
			Cell read = reopen(from, xlsx).getSheet(0);
			// the view finds the filter (removeFilter, the filter buttons) through the sheet's refresh handle
			assertNotNull(read.getRefreshable());
			CellRange filter = read.getPivotTable().getRange();
			assertEquals(2, filter.getFirstRow());
			assertEquals(5, filter.getLastRow());
			assertEquals(1, filter.getFirstCol());
			assertEquals(1, filter.getLastCol());
		}
	}
}
