package com.mirafen.sheet;

import static com.mirafen.sheet.TestBooks.numberFormat;
import static org.junit.Assert.*;

import com.mirafen.border.PaletteColor;
import com.mirafen.border.TextStyle;
import com.mirafen.core.FormatBuffer;
import com.mirafen.ui.GraphicsCanvas;

import java.awt.image.BufferedImage;

import org.junit.Test;

/**
 * The sheet view's painting below the view (a View stops at the trial check): the grid painter
 * that SheetHost.draw goes through draws a sheet into an image, read back by its pixels.
 */
public class SheetPaintJobsTest {

	private final Workbook book = TestBooks.newBook();
	private final Cell sheet = book.getSheet(0);
	/** A column's width and a row's height in pixels at 100%. */
	private final int W = SheetHost.columnPixels(sheet, 0), H = SheetHost.rowPixels(sheet, 0);
	private boolean showZeroValues = true;
	private String entry;
	/** The texts the painter drew, in order. */
	private final java.util.List<String> drawn = new java.util.ArrayList<String>();

	/** Draws the sheet from row, col (frozen rows 0..frozenRows-1 first) as the view does, on white. */
	private BufferedImage paint(int zoom, boolean formulas, int row, int frozenRows) {
		BufferedImage image = new BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB);
		GraphicsCanvas canvas = new GraphicsCanvas() {
			@Override
			public void drawWrappedText(com.mirafen.core.TextBuffer text, com.mirafen.border.Rect box, long flags) {
				drawn.add(text.toString());
				super.drawWrappedText(text, box, flags);
			}
		};
		canvas.init(null, null, null, false, book.getContext());
		canvas.setScale(96, 96);
		canvas.attach(image.createGraphics(), null, book.getPalette());
		canvas.setColorPen(0xFFFFFF);
		canvas.fillRect(0, 0, 400, 200);
		GridPainter painter = new GridPainter(sheet, book.getPalette(), zoom, formulas);
		painter.showZeroValues = showZeroValues;
		painter.entry = entry; // typed into A1
		painter.layout(0, 0, 400, 200, 0, 0, row, 0, null, null, 0, frozenRows, 0, 0, frozenRows > 0);
		painter.drawCells(canvas);
		painter.drawObjects(canvas);
		return image;
	}

	private static int rgb(BufferedImage image, int x, int y) {
		return image.getRGB(x, y) & 0xFFFFFF;
	}

	/** How many pixels of the box have the colour (-1: any colour but white). */
	private static int count(BufferedImage image, int x, int y, int w, int h, int color) {
		int n = 0;
		for (int i = x; i < x + w; i++)
			for (int j = y; j < y + h; j++)
				if (color < 0 ? rgb(image, i, j) != 0xFFFFFF : rgb(image, i, j) == color)
					n++;
		return n;
	}

	/** The first and last column of the box with a pixel of the colour (-1 any but white), or null. */
	private static int[] span(BufferedImage image, int x, int y, int w, int h, int color) {
		int first = -1, last = -1;
		for (int i = x; i < x + w; i++)
			if (count(image, i, y, 1, h, color) > 0) {
				if (first < 0)
					first = i;
				last = i;
			}
		return first < 0 ? null : new int[] { first, last };
	}

	private void format(int row, int col, ShapeRecord format) {
		sheet.getOrCreateCell(row, col, false, false, true).format = book.register(format);
	}

	private String shown(int row, int col) {
		FormatBuffer text = new FormatBuffer();
		sheet.readCell(row, col, false, text);
		return text.toString();
	}

	/** An underlined text has its line low, a struck one higher, and the same font's plain text after the underlined one none. */
	@Test
	public void underlineAndStrikethroughAreDrawnAsSet() {
		for (int r = 0; r < 3; r++) {
			sheet.setText(r, 0, "Under");
			ShapeRecord f = new ShapeRecord();
			f.font = new TextStyle("Arial", 200, false, false);
			f.font.setUnderline(r == 0);
			f.font.strikethrough = r == 2;
			format(r, 0, f);
		}
		BufferedImage image = paint(100, false, 0, 0);
		int[] under = fullestRow(image, 0), plain = fullestRow(image, H), struck = fullestRow(image, 2 * H);
		assertTrue(under[0] > plain[0] + 10 && struck[0] > plain[0] + 10);
		assertTrue(under[1] > struck[1] + 2);
	}

	/** In the first cell of a row from y: the most non-white pixels in one pixel row and that row's offset. */
	private int[] fullestRow(BufferedImage image, int y) {
		int[] best = {0, 0};
		for (int j = 0; j < H - 1; j++)
			if (count(image, 0, y + j, W, 1, -1) > best[0])
				best = new int[] {count(image, 0, y + j, W, 1, -1), j};
		return best;
	}

	/** A bold red "Total" in a yellow cell with a bottom border; the plain cell below is black on white. */
	@Test
	public void aCellIsDrawnWithItsFontColourFillAndBorder() {
		sheet.setText(0, 0, "Total");
		ShapeRecord total = new ShapeRecord();
		total.font = new TextStyle("Arial", 200, true, false);
		total.font.setShadowColor(new PaletteColor(0xFF0000, false));
		total.fillPattern = 1;
		total.fillColor = new PaletteColor(0xFFFF00, false);
		total.border.bottomStyle = 2; // medium: two pixels on the grid line
		total.border.bottomEdge = new PaletteColor(0x0000FF, false);
		format(0, 0, total);
		sheet.setText(1, 0, "Total");
		BufferedImage image = paint(100, false, 0, 0);

		assertEquals(0xFFFF00, rgb(image, W - 4, 2));
		assertTrue(count(image, 0, 0, W, H - 2, 0xFF0000) > 10);
		assertEquals(W, count(image, 0, H - 1, W, 1, 0x0000FF));
		assertEquals(W, count(image, 0, H, W, 1, 0x0000FF));
		assertEquals(0, count(image, 0, H - 2, W, 1, 0x0000FF));
		assertEquals(0, count(image, 0, H + 1, W, 1, 0x0000FF));
		// the colour changes back from red for the next cell, and bold is wider
		assertTrue(count(image, 0, H + 1, W, H - 1, 0x000000) > 10);
		int[] bold = span(image, 0, 0, W, H - 2, 0xFF0000), normal = span(image, 0, H + 1, W, H - 1, 0x000000);
		assertTrue(bold[1] - bold[0] > normal[1] - normal[0]);
	}

	/** The number formats give the text shown; numbers, typed or computed, stand at the right. */
	@Test
	public void numbersAreDrawnThroughTheirFormatAtTheRight() {
		sheet.setNumber(0, 0, 3.14159);
		format(0, 0, numberFormat(book, "0.00"));
		sheet.setNumber(1, 0, 0.256);
		format(1, 0, numberFormat(book, "0%"));
		sheet.setNumber(2, 0, 1234567.891);
		format(2, 0, numberFormat(book, "#,##0.00"));
		sheet.setFormula(3, 0, "2+3");
		sheet.setNumber(4, 0, 3.14159);
		book.recalc();

		assertEquals("3.14", shown(0, 0));
		assertEquals("26%", shown(1, 0));
		assertEquals("1,234,567.89", shown(2, 0));
		assertEquals("3.14159", shown(4, 0));

		BufferedImage image = paint(100, false, 0, 0);
		int[] formatted = span(image, 0, 0, W, H, -1), plain = span(image, 0, 4 * H, W, H, -1);
		assertTrue(formatted[1] >= W - 5);
		assertTrue(formatted[1] - formatted[0] < plain[1] - plain[0]);
		assertTrue(span(image, 0, 3 * H, W, H, -1)[1] >= W - 5);
		assertTrue(span(image, 0, 3 * H, W, H, -1)[0] > W / 2);
	}

	/**
	 * A number too wide for its column: a General one drops decimals to fit, else # signs fill the
	 * cell, as they do for an infinite result (LN(0)), and the cells after it are drawn.
	 */
	@Test
	public void aNumberTooWideForItsColumnIsNeverCut() throws Exception {
		sheet.setNumber(0, 0, 1234.56789012);
		sheet.setNumber(1, 0, 123456789012d);
		sheet.setNumber(2, 0, 16140000);
		format(2, 0, numberFormat(book, "$#,##0.00"));
		sheet.setFormula(3, 0, "LN(0)");
		sheet.setNumber(4, 0, 5);
		book.recalc();
		paint(100, false, 0, 0);
		assertTrue(drawn.get(0), drawn.get(0).startsWith("1234.5") && drawn.get(0).length() < 13);
		assertTrue(drawn.get(1), drawn.get(1).matches("#+"));
		assertEquals(drawn.get(1), drawn.get(2));
		assertEquals(drawn.get(1), drawn.get(3));
		assertEquals("5", drawn.get(4));
	}

	/** A number in a column narrower than five pixels does not hold the painting up: the cells after it are drawn. */
	@Test(timeout = 20000)
	public void aNumberInAVeryNarrowColumnIsPainted() {
		sheet.setColumnWidth(0, 0, 100);
		sheet.setNumber(0, 0, 5);
		sheet.setNumber(0, 1, 7);
		paint(100, false, 0, 0);
		assertTrue(drawn.toString(), drawn.contains("7"));
	}

	/**
	 * A centred text stands in the middle of its cells merged into one; a wrapped long text takes
	 * several lines in its cell.
	 */
	@Test
	public void alignmentAndWrapPlaceTheText() {
		sheet.setText(0, 0, "mid");
		ShapeRecord centred = new ShapeRecord();
		centred.setAlignment(2);
		format(0, 0, centred);
		sheet.merge(0, 0, 0, 2);
		sheet.setText(1, 0, "a long text that wraps over lines");
		ShapeRecord wrapped = new ShapeRecord();
		wrapped.font = new TextStyle("Arial", 200, false, false);
		wrapped.font.wrapped = true;
		format(1, 0, wrapped);
		sheet.setRowHeight(1, 1, 1200); // 80 pixels
		BufferedImage image = paint(100, false, 0, 0);

		int[] mid = span(image, 0, 0, 3 * W, H, -1);
		assertEquals(3 * W / 2, (mid[0] + mid[1]) / 2, 3);
		assertEquals(0, count(image, W, H, W, 80, -1)); // nothing runs over into B2
		int lines = 0;
		for (int y = H, inked = 0; y < H + 80; y++) {
			int now = count(image, 0, y, W, 1, -1) > 0 ? 1 : 0;
			if (now == 1 && inked == 0)
				lines++;
			inked = now;
		}
		assertTrue("lines " + lines, lines >= 3);
	}

	/** A row's fitting height is its tallest cell's: an 18 pt text and a wrapped text need more than the default, a plain text not. */
	@Test
	public void aRowFitsItsTallestCell() {
		ShapeRecord big = new ShapeRecord(), wrapped = new ShapeRecord();
		big.font = new TextStyle("Arial", 360, false, false);
		wrapped.font = new TextStyle("Arial", 200, false, false);
		wrapped.font.wrapped = true;
		for (int r = 0; r < 3; r++)
			sheet.setText(r, 1, r == 1 ? "a long text that wraps over lines" : "text");
		format(0, 1, big);
		format(1, 1, wrapped);
		int plain = sheet.getRowHeight(2);
		assertEquals(plain, GridPainter.rowHeightToFit(sheet, 2, 0, 3));
		assertTrue(GridPainter.rowHeightToFit(sheet, 0, 0, 3) > plain * 3 / 2);
		assertTrue(GridPainter.rowHeightToFit(sheet, 1, 0, 3) > plain * 3);
		assertEquals(plain, GridPainter.rowHeightToFit(sheet, 1, 2, 3));
	}

	/** A rule "greater than 10" turns the cells above 10 green and leaves the others. */
	@Test
	public void aConditionalFormatIsDrawnWhereItsRuleHolds() throws Exception {
		for (int r = 0; r < 4; r++)
			sheet.setNumber(r, 0, r * 6); // 0, 6, 12, 18
		ShapeRecord green = new ShapeRecord();
		green.fillPattern = 1;
		green.fillColor = new PaletteColor(0x00FF00, false);
		TestBooks.conditionalFormat(sheet, new CellArea(0, 0, 3, 0), 1, 5, "10", green);
		BufferedImage image = paint(100, false, 0, 0);

		assertEquals(0xFFFFFF, rgb(image, 2, H + 2));
		assertEquals(0x00FF00, rgb(image, 2, 2 * H + 2));
		assertEquals(0x00FF00, rgb(image, 2, 3 * H + 2));
	}

	/** Zoom 200 doubles the cells, shown formulas stand at the left, frozen rows stay at the top. */
	@Test
	public void zoomFormulasAndFrozenRowsChangeWhatIsDrawn() {
		ShapeRecord fill = new ShapeRecord();
		fill.fillPattern = 1;
		fill.fillColor = new PaletteColor(0x0000FF, false);
		format(1, 1, fill);
		format(8, 0, fill);
		sheet.setNumber(0, 0, 2);
		sheet.setFormula(0, 2, "A1*2");
		book.recalc();

		BufferedImage image = paint(200, false, 0, 0);
		assertEquals(0xFFFFFF, rgb(image, 2 * W - 2, 2 * H + 2));
		assertEquals(0x0000FF, rgb(image, 2 * W + 2, 2 * H + 2));
		assertEquals(0x0000FF, rgb(image, 4 * W - 2, 4 * H - 2));

		assertTrue(span(paint(100, false, 0, 0), 2 * W, 0, W, H, -1)[0] > 2 * W + W / 2);
		assertTrue(span(paint(100, true, 0, 0), 2 * W, 0, W, H, -1)[0] < 2 * W + 5);

		image = paint(100, false, 8, 2); // rows 1 and 2, then from row 9
		assertEquals(0xFFFFFF, rgb(image, 2, 2));
		assertEquals(0x0000FF, rgb(image, W + 2, H + 2));
		assertEquals(0x0000FF, rgb(image, 2, 2 * H + 2));
		assertTrue(count(image, 0, 0, W, H, -1) > 0);
		assertEquals(0x000000, rgb(image, 3 * W, 2 * H - 1)); // the line under the frozen rows
	}

	/** A picture, a rectangle, an oval, a comment marker and the AutoFilter buttons stand where they are placed. */
	@Test
	public void objectsAreDrawnInTheirAnchors() throws Exception {
		DrawingLayer layer = new DrawingLayer(sheet.getObjects());
		layer.insertPicture(TestBooks.png(20, 10, 0x3366CC), layer.createPlacement(1, 1, 2, 3));
		layer.createShape(DrawingLayer.RECTANGLE, layer.createPlacement(3, 1, 5, 4));
		layer.createShape(DrawingLayer.OVAL, layer.createPlacement(3, 5, 5, 8));
		TestBooks.viewMarkers(sheet, layer, layer.createPlacement(5, 6, 6, 8));
		BufferedImage image = paint(100, false, 0, 0);

		assertEquals(0x3366CC, rgb(image, W + W / 2, 2 * H));
		assertEquals(0xFFFFFF, rgb(image, 2 * W + 4, 2 * H));
		assertEquals(0xFFFFFF, rgb(image, 4 * W, 2 * H)); // the rectangle's white inside
		assertTrue(count(image, 3 * W - 1, 2 * H, 3, 1, 0x000000) > 0); // its left edge
		assertEquals(0, count(image, 3 * W - 1, 5 * H - 1, 4, 4, 0x000000)); // the oval's box corner stays empty
		assertTrue(count(image, 3 * W - 1, 13 * H / 2 - 1, 3, 3, 0x000000) > 0); // its left end
		assertEquals(0xFF0000, rgb(image, W - 2, 6 * H + 1));
		assertTrue(count(image, W - 17, 0, 16, H, 0x808080) > 10); // the button in A1
		assertEquals(0, count(image, W - 17, H, 16, H, 0x808080));
	}

	/** The text of a text box and of an oval whose text is set is drawn inside the shape. */
	@Test
	public void theTextOfATextBoxAndOfAnOvalIsDrawnInsideThem() {
		DrawingLayer layer = new DrawingLayer(sheet.getObjects());
		layer.createShape(DrawingLayer.TEXT_BOX, layer.createPlacement(1, 1, 3, 4)).setText("Total");
		layer.createShape(DrawingLayer.OVAL, layer.createPlacement(4, 1, 6, 5)).setText("Oval");
		layer.createShape(DrawingLayer.OVAL, layer.createPlacement(4, 6, 6, 10));
		BufferedImage image = paint(100, false, 0, 0);

		assertTrue(count(image, W + 3, H + 3, 2 * W - 6, 3 * H - 6, -1) > 10); // "Total" inside the text box's frame
		// "Oval" inside the oval, as much as the same oval without text shows there without it
		int withText = count(image, 4 * W + W / 2, H + H, W, 2 * H, -1), none = count(image, 4 * W + W / 2, 6 * H + H, W, 2 * H, -1);
		assertTrue(withText > none + 10);
	}

	/** With zero values off a 0, typed or computed, is blank while the 7 beside it shows. */
	@Test
	public void zeroValuesOffLeaveTheZerosBlank() {
		sheet.setNumber(0, 0, 0);
		sheet.setNumber(0, 1, 7);
		sheet.setFormula(0, 2, "A1*2");
		book.recalc();
		showZeroValues = false;
		BufferedImage image = paint(100, false, 0, 0);
		assertEquals(0, count(image, 0, 0, W - 1, H - 1, -1));
		assertTrue(count(image, W, 0, W - 1, H - 1, -1) > 0);
		assertEquals(0, count(image, 2 * W, 0, W - 1, H - 1, -1));
	}

	/** The text being typed into an empty cell is drawn in it, at its left. */
	@Test
	public void theTextTypedIsDrawnInItsCell() {
		entry = "888";
		int[] ink = span(paint(100, false, 0, 0), 0, 0, W, H, -1);
		assertTrue(ink != null && ink[0] < W / 3);
	}

	/** The resize line (invertRect) turns white to black after something was drawn in another colour. */
	@Test
	public void anInvertedLineIsTheInverseWhateverColourWasDrawnLast() {
		BufferedImage image = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
		GraphicsCanvas canvas = new GraphicsCanvas();
		canvas.init(null, null, null, false, book.getContext());
		canvas.attach(image.createGraphics(), null, book.getPalette());
		canvas.setColorPen(0xFFFFFF);
		canvas.fillRect(0, 0, 4, 4);
		canvas.setColorPen(0xFF0000);
		canvas.fillRect(0, 0, 1, 1);
		canvas.invertRect(2, 0, 1, 4);
		assertEquals(0, rgb(image, 2, 1));
	}
}
