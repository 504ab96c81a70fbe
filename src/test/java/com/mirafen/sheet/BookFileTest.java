/*
 * Round-trip tests of whole workbooks. sample builds a two-sheet book with values, formats, a
 * merge, sizes, a hyperlink and a name, and reopen saves it and reads it into a new Workbook.
 * assertSample then checks that each feature survived the trip. Other tests build small books
 * through TestBooks, and several inspect the saved zip's XML before reading it back.
 */
package com.mirafen.sheet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.mirafen.border.PaletteColor;
import com.mirafen.border.TextStyle;
import com.mirafen.core.CellContext;
import com.mirafen.core.Criteria;
import com.mirafen.core.TextBuffer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.Test;

/** Saving and reopening workbooks through the xlsx and xls formats that BookModel's read and write use. */
public class BookFileTest {

	/** Two sheets, numbers, text, a formula, a bold red percent cell, a wrapped top-aligned cell, a merged range, a wide column, a tall row, a name. */
	private static Workbook sample() throws Exception {
		Workbook book = new Workbook(new CellContext());
		// assertSample expects exactly two sheets after the round trip.
		book.insertSheets(0, 2);
		book.getSheet(0).setName("Data");
		book.getSheet(1).setName("More Data");
		Cell s = book.getSheet(0);
		s.setNumber(0, 0, 1.5);
		s.setNumber(1, 0, 2);
		s.setText(0, 1, "total");
		// After recalc this evaluates to (1.5 + 2) * 2 = 7; assertSample checks both the text and
		// the value.
		s.setFormula(2, 0, "SUM(A1:A2)*2");
		book.getSheet(1).setText(3, 2, "other sheet");
		// Text shaped like an xlsx _xHHHH_ escape must come back literally.
		book.getSheet(1).setText(4, 2, "_x0041_ stays");
		book.getSheet(1).setBoolean(0, 0, true);
		// Width 5000 for column 1 only (first and last both 1), and height 600 for row 3 only.
		s.setColumnWidth(1, 1, 5000);
		s.setRowHeight(3, 3, 600);
		book.setName("Inputs", "Data!$A$1:$A$2", null);
		ShapeRecord bold = new ShapeRecord();
		bold.font = new TextStyle("Arial", 240, true, false);
		bold.font.setShadowColor(new PaletteColor(0xFF0000, false));
		bold.criteria = new Criteria();
		TextBuffer code = new TextBuffer();
		code.appendString("0.00%");
		// Parses the number format code 0.00% into the format's criteria.
		bold.criteria.parse(book.getContext(), code, null, book.getSettings());
		// The registered format goes to row 0, column 1, the cell holding "total".
		s.getOrCreateCell(0, 1, false, false, true).format = book.register(bold);
		// Rows 4 to 5, columns 0 to 2; assertSample checks end row 5 and end column 2.
		s.merge(4, 0, 5, 2);
		ShapeRecord wrapped = new ShapeRecord();
		wrapped.font = new TextStyle("Arial", 200, false, false);
		wrapped.font.wrapped = true;
		// An explicit 0, while the bold format sets none and reads back as 2, so the round trip
		// must keep the two apart.
		wrapped.font.verticalAlignment = 0;
		s.getOrCreateCell(6, 0, false, false, true).format = book.register(wrapped);
		HyperlinkRecord link = new HyperlinkRecord(1, 0, 1, 1);
		// The & and ? in the address must survive both formats.
		link.setAddress("mailto:team?subject=a&b");
		link.setType(1);
		link.setToolTip("tip");
		s.addHyperlink(link);
		// Computes the formula before saving, so the files carry its value.
		book.recalc();
		return book;
	}

	/** Writes the book as xlsx (15) or xls (11), encrypted with a password, and reads it back with another. */
	private static Workbook reopen(Workbook from, short type, String password, String readPassword) throws Exception {
		byte[] data;
		if (type == 15) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			new PackageContext().writeWorkbook(from, out);
			// For xlsx the finished zip is encrypted as a whole, and it is decrypted before the
			// package is opened.
			data = password != null ? BookModel.encrypt(out.toByteArray(), password) : out.toByteArray();
		} else {
			// For xls the password is handed to RecordWriter itself.
			data = RecordWriter.writeWorkbook(from, password);
		}
		Workbook book = new Workbook(new CellContext());
		if (type == 15) {
			com.mirafen.opc.OpcPackage pkg = com.mirafen.opc.OpcPackage.open(
					new ByteArrayInputStream(password != null ? BookModel.decrypt(data, readPassword) : data));
			new PackageContext().readWorkbook(book, pkg);
			pkg.close();
		} else {
			BookReader.readWorkbook(book, data, readPassword);
		}
		return book;
	}

	private static void assertSample(Workbook book) {
		assertEquals(2, book.getSheetCount());
		assertEquals("More Data", book.getSheet(1).getName());
		Cell s = book.getSheet(0);
		assertEquals(1.5, s.getNumber(0, 0), 0);
		assertEquals("total", s.getText(0, 1));
		assertEquals("other sheet", book.getSheet(1).getText(3, 2));
		assertEquals("_x0041_ stays", book.getSheet(1).getText(4, 2));
		assertTrue(book.getSheet(1).getCell(0, 0).isBool());
		assertEquals("SUM(A1:A2)*2", s.getFormula(2, 0));
		assertEquals(7, s.getNumber(2, 0), 0);
		ShapeRecord f = s.getCell(0, 1).format;
		assertTrue(f.font.bold);
		assertEquals(240, f.font.fontSize);
		// Masked to 24 bits so only the RGB part is compared.
		assertEquals(0xFF0000, f.font.getShadowColorValue().getRgb() & 0xFFFFFF);
		TextBuffer code = new TextBuffer();
		f.criteria.format(book.getContext(), book.getSettings(), code);
		assertEquals("0.00%", code.toString());
		// The plain A1 must come back without a format.
		assertNull(s.getCell(0, 0).format);
		assertTrue(s.getCell(6, 0).format.font.wrapped);
		assertEquals(0, s.getCell(6, 0).format.font.verticalAlignment);
		assertEquals(2, f.font.verticalAlignment);
		assertEquals(1, s.getMergeCount());
		assertEquals(5, s.getMerge(0).getEndRow());
		assertEquals(2, s.getMerge(0).getEndCol());
		assertEquals(5000, s.getColumnWidth(1));
		assertEquals(600, s.getRowHeight(3));
		// The query over row 1, column 1 finds the link, whose first column must read back as 0.
		HyperlinkRecord link = s.getHyperlinks(1, 1, 1, 1).get(0);
		assertEquals(0, link.getCol1());
		assertEquals("mailto:team?subject=a&b", link.getAddress());
		assertEquals("tip", link.getToolTip());
		assertEquals(1, book.getNameCount());
		assertEquals("Inputs", book.getDefinedNameRecord(0).getName());
	}

	/** Opening an xlsx or xls file without objects over a book with a chart, a picture and a filter leaves none, in the next save too. */
	@Test
	public void anOpenedBookHoldsOnlyTheFilesObjects() throws Exception {
		Workbook plain = TestBooks.newBook();
		plain.getSheet(0).setText(0, 0, "plain");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new PackageContext().writeWorkbook(plain, out);
		byte[] xlsx = out.toByteArray();
		// An xlsx save and an xls save of the same plain book are each read in turn.
		for (byte[] file : new byte[][] {xlsx, RecordWriter.writeWorkbook(plain, null)}) {
			// A fresh book each pass gets a chart, a picture and a filter range, all of which
			// reading the file must discard.
			Workbook book = TestBooks.newBook();
			DrawingLayer layer = new DrawingLayer(book.getSheet(0).getObjects());
			layer.createChart(layer.createPlacement(2, 1, 8, 16));
			layer.insertPicture(TestBooks.png(20, 10, 0x3366CC), layer.createPlacement(1, 3, 2, 5));
			book.getSheet(0).getPivotTable().setRange(new CellRange(0, 0, 4, 1));
			if (file == xlsx)
				new PackageContext().readWorkbook(book, com.mirafen.opc.OpcPackage.open(new ByteArrayInputStream(file)));
			else
				BookReader.readWorkbook(book, file);
			assertEquals(0, book.getSheet(0).getObjects().size());
			assertNull(book.getSheet(0).getRefreshable());
			out.reset();
			new PackageContext().writeWorkbook(book, out);
			// the zip names its parts in plain text
			assertFalse(new String(out.toByteArray(), "ISO-8859-1").contains("xl/charts/"));
		}
	}

	@Test
	public void xlsxKeepsTheWorkbook() throws Exception {
		assertSample(reopen(sample(), (short) 15, null, null));
	}

	@Test
	public void xlsKeepsTheWorkbook() throws Exception {
		assertSample(reopen(sample(), (short) 11, null, null));
	}

	/** Two patterned fills that differ only in their pattern colour keep each its own colour in xlsx. */
	@Test
	public void patternColoursOfLikeFillsAreKept() throws Exception {
		Workbook book = TestBooks.newBook();
		for (int i = 0; i < 2; i++) {
			ShapeRecord format = new ShapeRecord();
			format.fillPattern = 2;
			// Red for row 0, blue for row 1; the formats are otherwise equal, yet each cell must
			// keep its own colour.
			format.patternColor = new PaletteColor(i == 0 ? 0xFF0000 : 0x0000FF, false);
			book.getSheet(0).getOrCreateCell(i, 0, false, false, true).format = book.register(format);
		}
		Cell back = reopen(book, (short) 15, null, null).getSheet(0);
		assertEquals(0xFF0000, back.getCell(0, 0).format.patternColor.getRgb() & 0xFFFFFF);
		assertEquals(0x0000FF, back.getCell(1, 0).format.patternColor.getRgb() & 0xFFFFFF);
	}

	@Test
	public void passwordFilesOpenOnlyWithTheirPassword() throws Exception {
		for (short type : new short[] {15, 11}) {
			Workbook book = sample();
			assertSample(reopen(book, type, "s3cret", "s3cret"));
			try {
				reopen(book, type, "s3cret", "wrong");
				fail("type " + type + " took a wrong password");
			} catch (IOException expected) {
				// Both formats must fail with this exact message.
				assertEquals("Incorrect password.", expected.getMessage());
			}
		}
	}

	@Test
	public void commentsGoThroughTheDrawingParts() throws Exception {
		Workbook book = sample();
		DrawingLayer layer = new DrawingLayer(book.getSheet(0).getObjects());
		com.mirafen.drawing.CommentModel note = (com.mirafen.drawing.CommentModel) layer.createShape(DrawingLayer.COMMENT,
				layer.createPlacement(2.5, 1.5, 5.0, 6.0));
		note.setNote("a note");
		note.setRow((short) 1);
		note.setCol((short) 1);
		note.setAuthor("me");
		// After an xlsx round trip the comment must be the sheet's only object.
		ObjectModel objects = reopen(book, (short) 15, null, null).getSheet(0).getObjects();
		assertEquals(1, objects.size());
		com.mirafen.drawing.CommentModel read = (com.mirafen.drawing.CommentModel) objects.get(0);
		assertEquals(1, read.getRow());
		assertEquals("me", read.getAuthor());
		assertEquals("a note", read.getNoteText());
	}

	/** Newer functions are written to xlsx with "_xlfn." before their names, older ones as they are; the formula text keeps them bare. */
	@Test
	public void newerFunctionsAreSavedWithTheirPrefix() throws Exception {
		String[] formulas = {"CONCAT(\"a\",\"b\")", "PERCENTILE.INC(A1:A3,0.5)", "MAXIFS(A1:A3,A1:A3,\"<3\")", "SUM(A1:A3)"};
		Workbook book = TestBooks.newBook();
		Cell s = book.getSheet(0);
		for (int i = 0; i < 3; i++)
			s.setNumber(i, 0, 1 << i);
		for (int i = 0; i < formulas.length; i++)
			s.setFormula(i, 1, formulas[i]);
		book.recalc();
		assertEquals(formulas[0], s.getFormula(0, 1));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new PackageContext().writeWorkbook(book, out);
		java.util.zip.ZipInputStream zip = new java.util.zip.ZipInputStream(new ByteArrayInputStream(out.toByteArray()));
		// Skips entries until the first sheet's part, leaving the stream at its content.
		while (!zip.getNextEntry().getName().equals("xl/worksheets/sheet1.xml"))
			;
		String xml = new String(zip.readAllBytes(), "UTF-8");
		assertTrue(xml, xml.contains("<f>_xlfn.CONCAT(") && xml.contains("<f>_xlfn.PERCENTILE.INC(")
				&& xml.contains("<f>_xlfn.MAXIFS(") && xml.contains("<f>SUM(A1:A3)</f>"));
		Cell back = TestBooks.readXlsx(out.toByteArray(), null).getSheet(0);
		for (int i = 0; i < formulas.length; i++)
			assertEquals(formulas[i], back.getFormula(i, 1));
		// CONCAT gives ab; PERCENTILE.INC of 1, 2, 4 at 0.5 is the middle value 2; MAXIFS over
		// values below 3 is 2; SUM is 1 + 2 + 4 = 7.
		assertEquals("ab", back.getText(0, 1));
		assertEquals(2, back.getNumber(1, 1), 0);
		assertEquals(2, back.getNumber(2, 1), 0);
		assertEquals(7, back.getNumber(3, 1), 0);
	}

	/** An array formula is written once, over its block, and read back as an array formula over the block. */
	@Test
	public void arrayFormulasKeepTheirBlock() throws Exception {
		Workbook book = TestBooks.newBook();
		Cell s = book.getSheet(0);
		// Column A holds 1, 2, 3 and column B holds 2 in every row.
		for (int i = 0; i < 3; i++) {
			s.setNumber(i, 0, i + 1);
			s.setNumber(i, 1, 2);
		}
		// C1:C3 (rows 0 to 2 of column 2) share one array formula, and the next call puts one over
		// the single cell D1.
		BookModel.enterArrayFormula(s, 0, 2, 2, 2, "A1:A3*B1:B3");
		BookModel.enterArrayFormula(s, 0, 3, 0, 3, "SUM(A1:A3*B1:B3)");
		book.recalc();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new PackageContext().writeWorkbook(book, out);
		java.util.zip.ZipInputStream zip = new java.util.zip.ZipInputStream(new ByteArrayInputStream(out.toByteArray()));
		while (!zip.getNextEntry().getName().equals("xl/worksheets/sheet1.xml"))
			;
		String xml = new String(zip.readAllBytes(), "UTF-8");
		// C2 carries only its value, 2 * 2 = 4, because the formula is written once at C1 with a
		// ref covering the block.
		assertTrue(xml, xml.contains("<c r=\"C1\"><f t=\"array\" ref=\"C1:C3\">A1:A3*B1:B3</f>") && xml.contains("<c r=\"C2\"><v>4</v></c>")
				&& xml.contains("<f t=\"array\" ref=\"D1\">SUM(A1:A3*B1:B3)</f>"));
		Cell back = TestBooks.readXlsx(out.toByteArray(), null).getSheet(0);
		// Setting A2 to 6 after reading checks that the block recalculates: C2 = 6 * 2 = 12 and D1
		// = 1*2 + 6*2 + 3*2 = 20.
		back.setNumber(1, 0, 6);
		back.getWorkbook().recalc();
		for (int r = 0; r < 3; r++)
			assertEquals("A1:A3*B1:B3", back.getFormula(r, 2));
		// The cell in the middle of the block still knows the block ends at row 2.
		assertEquals(2, back.getCell(1, 2).formula.getRow2());
		assertEquals(12, back.getNumber(1, 2), 0);
		assertEquals(20, back.getNumber(0, 3), 0);
	}

	/** A file's shared string with an escaped underscore before escape-like text reads as that text, beside a decoded escape. */
	@Test
	public void anEscapedUnderscoreKeepsTheTextAfterIt() throws Exception {
		Workbook book = TestBooks.newBook();
		book.getSheet(0).setText(0, 0, "S");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new PackageContext().writeWorkbook(book, out);
		java.util.zip.ZipInputStream zip = new java.util.zip.ZipInputStream(new ByteArrayInputStream(out.toByteArray()));
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		java.util.zip.ZipOutputStream copy = new java.util.zip.ZipOutputStream(file);
		// Copies every entry unchanged except the shared strings part, where the string S is
		// replaced.
		for (java.util.zip.ZipEntry e; (e = zip.getNextEntry()) != null;) {
			String xml = new String(zip.readAllBytes(), "UTF-8");
			copy.putNextEntry(new java.util.zip.ZipEntry(e.getName()));
			// _x005F_ encodes an underscore, so _x005F_x0041_ reads as the literal _x0041_, while
			// _x0042_ decodes to B.
			copy.write((e.getName().equals("xl/sharedStrings.xml") ? xml.replace(">S<", ">_x005F_x0041_ and _x0042_<") : xml).getBytes("UTF-8"));
		}
		copy.close();
		assertEquals("_x0041_ and B", TestBooks.readXlsx(file.toByteArray(), null).getSheet(0).getText(0, 0));
	}
}
