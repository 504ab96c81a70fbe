package com.mirafen.sheet;

import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Locale;

import javax.imageio.ImageIO;

import com.mirafen.core.CellContext;
import com.mirafen.core.Criteria;
import com.mirafen.core.TextBuffer;
import com.mirafen.drawing.CommentModel;

/** The workbooks the sheet tests start from below the view, their xls and xlsx round trips, and what the tests read back of them. */
final class TestBooks {

	private TestBooks() {
	}

	/** A new US English book with its first sheet. */
	static Workbook newBook() {
		return newBook(Locale.US);
	}

	/** A new book of the locale with its first sheet. */
	static Workbook newBook(Locale locale) {
		Workbook book = new Workbook(new CellContext(locale, locale));
		book.initialize();
		return book;
	}

	/** Writes the book as xlsx or xls with the view options given (or null) and reads it back into the other options. */
	static Workbook reopen(Workbook from, ViewOptions written, ViewOptions read, boolean xlsx) throws Exception {
		if (!xlsx) {
			Workbook book = new Workbook(new CellContext());
			BookReader.readWorkbook(book, RecordWriter.writeWorkbook(from, null, written), null, read);
			return book;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new PackageContext(written).writeWorkbook(from, out);
		return readXlsx(out.toByteArray(), read);
	}

	/** Reads an xlsx file into a new book and its view options into read (or none). */
	static Workbook readXlsx(byte[] data, ViewOptions read) throws Exception {
		Workbook book = new Workbook(new CellContext());
		com.mirafen.opc.OpcPackage pkg = com.mirafen.opc.OpcPackage.open(new ByteArrayInputStream(data));
		new PackageContext(read).readWorkbook(book, pkg);
		pkg.close();
		return book;
	}

	/** Writes the book as xlsx or xls and reads it into a new one. */
	static Workbook reopen(Workbook from, boolean xlsx) throws Exception {
		return reopen(from, null, null, xlsx);
	}

	/** The text of a sheet's built-in name (6 print area, 7 print titles), as getPrintArea and getPrintTitles give it, or null. */
	static String builtin(Workbook book, Cell sheet, int id) {
		DefinedName n = book.findName("_xlnm." + id, sheet);
		return n == null ? null : book.getFormulaManager().evaluateRef(n.getDefinition(), book, sheet, 0, 0, book.getSettings()).toString();
	}

	/** A cell format showing numbers by the format code. */
	static ShapeRecord numberFormat(Workbook book, String code) {
		ShapeRecord format = new ShapeRecord();
		format.criteria = new Criteria();
		TextBuffer text = new TextBuffer();
		text.appendString(code);
		assertTrue(format.criteria.parse(book.getContext(), text, null, book.getSettings()));
		return format;
	}

	/**
	 * Adds a conditional format over the area: one rule of the type (1 a cell value comparison by the
	 * operator, 2 a formula) whose first formula, read at the area's first cell, is the text; the
	 * cells it holds for show the format.
	 */
	static FormatRule conditionalFormat(Cell sheet, CellArea area, int type, int operator, String formula, ShapeRecord format) throws Exception {
		Workbook book = sheet.getWorkbook();
		FormatGroup group = FormatGroup.create(sheet);
		FormatRule rule = new FormatRule();
		rule.type = (short) type;
		rule.operator = (short) operator;
		rule.format = book.register(format);
		rule.condition1.formula = book.getFormulaManager().parse(formula, book, sheet, area.getRow1(), area.getCol1(), 0, null, book.getSettings());
		group.getRules().add(rule);
		group.addArea(area);
		sheet.addFormatGroup(group);
		return rule;
	}

	/** The view's markers: a comment on A7 with its box at the placement, and an AutoFilter's button in A1 over "N" in A1 and "x" in A2. */
	static void viewMarkers(Cell sheet, DrawingLayer layer, Placement commentBox) throws Exception {
		CommentModel note = (CommentModel) layer.createShape(DrawingLayer.COMMENT, commentBox);
		note.setRow((short) 6);
		note.setCol((short) 0);
		sheet.setText(0, 0, "N");
		sheet.setText(1, 0, "x");
		CellRange region = new CellRange(0, 0, 0, 0);
		sheet.fillRange(region, 0);
		sheet.getPivotTable().setRange(region);
	}

	/** A PNG picture all of one colour, to insert into a sheet. */
	static byte[] png(int width, int height, int rgb) throws IOException {
		BufferedImage picture = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < width; x++)
			for (int y = 0; y < height; y++)
				picture.setRGB(x, y, rgb);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(picture, "png", png);
		return png.toByteArray();
	}
}
