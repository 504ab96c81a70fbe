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

/** The workbooks the sheet tests start from below the view, their xls and xlsx round trips, and what the tests read back of them. */
final class TestBooks {

	private TestBooks() {
	}

	/** A new US English book with its first sheet. */
	static Workbook newBook() {
		return newBook(new CellContext(Locale.US, Locale.US));
	}

	/** A new book of the context with its first sheet. */
	static Workbook newBook(CellContext context) {
		Workbook book = new Workbook(context);
		book.initialize();
		return book;
	}

	/** Writes the book as xlsx or xls with the view options given (or null) and reads it back into the other options. */
	static Workbook reopen(Workbook from, ViewOptions written, ViewOptions read, boolean xlsx) throws Exception {
		Workbook book = new Workbook(new CellContext());
		if (!xlsx) {
			BookReader.readWorkbook(book, RecordWriter.writeWorkbook(from, null, written), null, read);
			return book;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new PackageContext(written).writeWorkbook(from, out);
		com.mirafen.opc.OpcPackage pkg = com.mirafen.opc.OpcPackage.open(new ByteArrayInputStream(out.toByteArray()));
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
