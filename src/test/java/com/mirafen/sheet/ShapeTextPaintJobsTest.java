package com.mirafen.sheet;

import static org.junit.Assert.*;

import com.mirafen.core.CellContext;
import com.mirafen.core2.CellModel;
import com.mirafen.ui.GraphicsCanvas;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.junit.Test;

/**
 * The text of a text box and of a shape whose text is set, drawn inside the shape by the grid
 * painter on the sheet view and by RangePrinter on the printed page, read back by its pixels.
 */
public class ShapeTextPaintJobsTest {

	private final Workbook book = TestBooks.newBook(new CellContext());
	private final Cell sheet = book.getSheet(0);
	private final DrawingLayer layer = new DrawingLayer(sheet.getObjects());

	/** How many pixels of the box are not white. */
	private static int ink(BufferedImage image, int x, int y, int w, int h) {
		int n = 0;
		for (int i = x; i < x + w; i++)
			for (int j = y; j < y + h; j++)
				if ((image.getRGB(i, j) & 0xFFFFFF) != 0xFFFFFF)
					n++;
		return n;
	}

	@Test
	public void theTextOfATextBoxAndOfAnOvalIsDrawnInsideThemOnTheView() throws Exception {
		layer.createShape(DrawingLayer.TEXT_BOX, layer.createPlacement(1, 1, 3, 4)).setText("Total");
		layer.createShape(DrawingLayer.OVAL, layer.createPlacement(4, 1, 6, 5)).setText("Oval");
		layer.createShape(DrawingLayer.OVAL, layer.createPlacement(4, 6, 6, 10));
		BufferedImage image = new BufferedImage(400, 250, BufferedImage.TYPE_INT_RGB);
		GraphicsCanvas canvas = new GraphicsCanvas();
		canvas.init(null, null, null, false, book.getContext());
		canvas.setScale(96, 96);
		canvas.attach(image.createGraphics(), null, book.getPalette());
		canvas.setColorPen(0xFFFFFF);
		canvas.fillRect(0, 0, 400, 250);
		GridPainter painter = new GridPainter(sheet, book.getPalette(), 100, false);
		painter.layout(0, 0, 400, 250, 0, 0, 0, 0, null, null, 0, 0, 0, 0, false);
		painter.drawObjects(canvas);
		int W = SheetHost.columnPixels(sheet, 0), H = SheetHost.rowPixels(sheet, 0);

		assertTrue(ink(image, W + 3, H + 3, 2 * W - 6, 3 * H - 6) > 10); // "Total" inside the text box's frame
		// "Oval" inside the oval, as much as the same oval without text shows there without it
		int withText = ink(image, 4 * W + W / 2, H + H, W, 2 * H), none = ink(image, 4 * W + W / 2, 6 * H + H, W, 2 * H);
		assertTrue(withText > none + 10);
		assertEquals(0, ink(image, 0, 0, W / 2, H / 2)); // nothing at the canvas origin
	}

	@Test
	public void theTextOfARectanglePrintsInsideItAtItsPointSize() {
		layer.createShape(DrawingLayer.RECTANGLE, layer.createPlacement(1, 2, 3, 5)).setText("HH");
		RangePrinter printer = new RangePrinter(null, sheet, null);
		int W = (int) (2 * printer.columnWidth(0)), H = (int) (2 * printer.rowHeight(0));
		BufferedImage image = new BufferedImage(4 * W, 6 * H, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(java.awt.Color.WHITE);
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		g.scale(2, 2);
		printer.drawBlock(g, new int[] { 0, 5 }, new int[] { 0, 3 }, 0, 0, true);
		g.dispose();

		assertTrue(ink(image, W + 4, 2 * H + 4, 2 * W - 8, 3 * H - 8) > 10);
		// the capitals of the 10 point text stand about 7 points high, 14 pixels at two a point
		int rows = 0;
		for (int y = 2 * H + 4; y < 5 * H - 4; y++)
			if (ink(image, W + 4, y, 2 * W - 8, 1) > 0)
				rows++;
		assertTrue("" + rows, rows >= 13 && rows <= 16);
	}
}
