package com.mirafen.sheet;

import static com.mirafen.sheet.TestBooks.numberFormat;
import static org.junit.Assert.*;

import com.mirafen.border.PaletteColor;
import com.mirafen.core.FormatBuffer;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.junit.Test;

/**
 * The printed page below the view (a View, and so a ViewPrinter, stops at the trial check): a
 * page's cells and objects drawn by RangePrinter, in points, into an image at two pixels a point, read back by
 * their pixels.
 */
public class PrintedPageJobsTest {

	private final Workbook book = TestBooks.newBook();
	private final Cell sheet = book.getSheet(0);
	private final RangePrinter printer = new RangePrinter(null, sheet, null);
	/** A column's width and a row's height in image pixels. */
	private final int W = (int) (2 * printer.columnWidth(0)), H = (int) (2 * printer.rowHeight(0));

	/** Rows 0..9 and columns 0..3 drawn as a page block at (0, 0), on white. */
	private BufferedImage print() {
		BufferedImage image = new BufferedImage(4 * W, 10 * H, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(java.awt.Color.WHITE);
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		g.scale(2, 2);
		printer.drawBlock(g, new int[] { 0, 9 }, new int[] { 0, 3 }, 0, 0, true);
		g.dispose();
		return image;
	}

	private static int rgb(BufferedImage image, int x, int y) {
		return image.getRGB(x, y) & 0xFFFFFF;
	}

	/** The first and last column of the box with a pixel other than white. */
	private static int[] ink(BufferedImage image, int x, int y, int w, int h) {
		int first = -1, last = -1;
		for (int i = x; i < x + w; i++)
			for (int j = y; j < y + h; j++)
				if (rgb(image, i, j) != 0xFFFFFF) {
					if (first < 0)
						first = i;
					last = i;
				}
		return new int[] { first, last };
	}

	private void format(int row, int col, ShapeRecord format) {
		sheet.getOrCreateCell(row, col, false, false, true).format = book.register(format);
	}

	/** A yellow cell prints yellow; 3.14159 with "0.00" prints as 3.14 at the cell's right, narrower than the plain number. */
	@Test
	public void cellsPrintWithTheirFillAndNumberFormat() {
		sheet.setText(0, 0, "Total");
		ShapeRecord total = new ShapeRecord();
		total.fillPattern = 1;
		total.fillColor = new PaletteColor(0xFFFF00, false);
		format(0, 0, total);
		sheet.setNumber(1, 0, 3.14159);
		format(1, 0, numberFormat(book, "0.00"));
		sheet.setNumber(2, 0, 3.14159);
		BufferedImage image = print();

		assertEquals(0xFFFF00, rgb(image, W - 4, 3));
		assertEquals(0xFFFFFF, rgb(image, W + 4, 3));
		int[] formatted = ink(image, 0, H + 2, W, H - 4), plain = ink(image, 0, 2 * H + 2, W, H - 4);
		assertTrue(formatted[1] >= W - 10 && plain[1] >= W - 10);
		assertTrue(formatted[1] - formatted[0] < (plain[1] - plain[0]) * 3 / 4);
	}

	/** A text under a format code that shows a value as General (as files from other programs give every cell) shows the text. */
	@Test
	public void aTextUnderTheCodeGeneralIsItsText() {
		sheet.setText(0, 0, "Total");
		format(0, 0, numberFormat(book, "General"));
		FormatBuffer text = new FormatBuffer();
		sheet.readCell(0, 0, false, text);
		assertEquals("Total", text.toString());
	}

	/** A picture prints in its cells; a comment's marker and the AutoFilter's buttons do not. */
	@Test
	public void picturesPrintButNotTheMarkersOfTheView() throws Exception {
		DrawingLayer layer = new DrawingLayer(sheet.getObjects());
		layer.insertPicture(TestBooks.png(20, 10, 0x3366CC), layer.createPlacement(1, 3, 2, 5));
		TestBooks.viewMarkers(sheet, layer, layer.createPlacement(2, 6, 3, 8));
		BufferedImage image = print();
		assertEquals(0x3366CC, rgb(image, W + W / 2, 4 * H));
		assertArrayEquals(new int[] { -1, -1 }, ink(image, W - 12, 6 * H - 2, 12, 12));
		assertArrayEquals(new int[] { -1, -1 }, ink(image, W / 2, 0, W / 2, H));
	}

	/** The text of a rectangle prints inside it at its point size. */
	@Test
	public void theTextOfARectanglePrintsInsideItAtItsPointSize() {
		DrawingLayer layer = new DrawingLayer(sheet.getObjects());
		layer.createShape(DrawingLayer.RECTANGLE, layer.createPlacement(1, 2, 3, 5)).setText("HH");
		BufferedImage image = print();
		// the capitals of the 10 point text stand about 7 points high, 14 pixels at two a point
		int rows = 0;
		for (int y = 2 * H + 4; y < 5 * H - 4; y++)
			if (ink(image, W + 4, y, 2 * W - 8, 1)[0] >= 0)
				rows++;
		assertTrue("" + rows, rows >= 13 && rows <= 16);
	}

	/** A shape whose print flag is off is left off the page; the one beside it, flag unset, prints. */
	@Test
	public void aShapeSetNotToPrintIsLeftOffThePage() {
		DrawingLayer layer = new DrawingLayer(sheet.getObjects());
		layer.createShape(DrawingLayer.RECTANGLE, layer.createPlacement(0, 1, 1, 4));
		layer.createShape(DrawingLayer.RECTANGLE, layer.createPlacement(2, 1, 3, 4)).setFlag((short) 959, false);
		BufferedImage image = print();
		assertTrue(ink(image, 0, H - 2, W + 2, 3 * H + 4)[0] >= 0);
		assertArrayEquals(new int[] { -1, -1 }, ink(image, 2 * W - 2, H - 2, W + 4, 3 * H + 4));
	}
}
