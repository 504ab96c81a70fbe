package com.mirafen.chart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mirafen.core.CellContext;
import com.mirafen.sheet.BookContext;
import com.mirafen.sheet.Cell;
import com.mirafen.sheet.DrawingLayer;
import com.mirafen.sheet.Workbook;
import com.mirafen.ui.GraphicsCanvas;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.junit.BeforeClass;
import org.junit.Test;

/** The plot's axis parts (CellSplitter with its category and value bands) as GridSheet lays them out. */
public class ChartAxisTreeTest {

	private static final int WIDTH = 400, HEIGHT = 300;

	@BeforeClass
	public static void headless() {
		System.setProperty("java.awt.headless", "true");
	}

	/** A column chart over Data!A1:An, its chart group on the axis position given. */
	private static BookContext chart(int axis, double... values) throws Exception {
		Workbook book = new Workbook(new CellContext());
		book.insertSheets(0, 1);
		Cell sheet = book.getSheet(0);
		sheet.setName("Data");
		for (int i = 0; i < values.length; i++)
			sheet.setNumber(i, 0, values[i]);
		book.recalc();
		DrawingLayer layer = new DrawingLayer(sheet.getObjects());
		BookContext chart = layer.createChart(layer.createPlacement(2, 1, 8, 16));
		PlotArea plot = chart.getOptions();
		CellRows series = plot.createSeries();
		plot.getSeriesFor(0).createChartGroup((short) 0).addSeries(series);
		chart.getWorksheet().setSeriesFormula(series.getSeriesIndex(), 1, "Data!$A$1:$A$" + values.length);
		plot.update();
		chart.getWorksheet().updateSeries();
		plot.assignGroup(plot.getSeriesFor(0), axis);
		chart.getChart().setChartType((short) 0, false, true);
		chart.getChart().getLegend().setVisible(false);
		return chart;
	}

	private static GridSheet draw(BookContext chart, BufferedImage image) {
		CellEnvironment env = chart.getChart();
		GridSheet sheet = new GridSheet(env, null);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, WIDTH, HEIGHT);
		GraphicsCanvas canvas = new GraphicsCanvas();
		canvas.init(null, null, null, false, new CellContext());
		canvas.setScale(96, 96);
		canvas.attach(g, null, env.getPalette());
		sheet.setSize(WIDTH, HEIGHT);
		sheet.draw(canvas);
		g.dispose();
		return sheet;
	}

	/** The height of the column of fill pixels at x. */
	private static int height(BufferedImage image, int x, int rgb) {
		int count = 0;
		for (int y = 0; y < HEIGHT; y++)
			if ((image.getRGB(x, y) & 0xFFFFFF) == rgb)
				count++;
		return count;
	}

	@Test
	public void axesFindTheSeriesOfTheirAxisGroupWhereverItsChartGroupIsAssigned() throws Exception {
		// a chart read from a file may put its only chart group on axis position 1
		BookContext chart = chart(1, 10, 40);
		BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
		SeriesCollection plot = (SeriesCollection) draw(chart, image).getFirst();
		CellSplitter pane = plot.getFirst();
		assertEquals(2, pane.primary.getCount());
		assertEquals(0, plot.valueMin, 0);
		assertTrue(plot.valueMax >= 40);
		int fill = chart.getChart().getPalette().resolve(24);
		int first = height(image, plot.categoryPixel(0.5), fill);
		int second = height(image, plot.categoryPixel(1.5), fill);
		assertTrue(first > 10);
		assertEquals(4 * first, second, 4);
	}

	@Test
	public void categoryLabelsThatWouldRunIntoEachOtherShowEveryNthOne() throws Exception {
		double[] values = new double[60];
		for (int i = 0; i < values.length; i++)
			values[i] = i % 7 + 1;
		BookContext chart = chart(0, values);
		BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
		SeriesCollection plot = (SeriesCollection) draw(chart, image).getFirst();
		SeriesGroup labels = plot.getFirst().primary.getFirstCell();
		assertEquals(60, labels.getCount());
		int shown = 0;
		BandItem previous = null;
		for (int i = 0; i < labels.getCount(); i++) {
			BandItem item = labels.getItem(i);
			if (item.content == null)
				continue;
			shown++;
			if (previous != null)
				assertTrue(item.originX > previous.getRight());
			previous = item;
		}
		assertTrue(shown > 1 && shown < 60);
		// the value axis keeps all its labels: 0 to 8 by 1 or by 2
		assertTrue(plot.getFirst().secondary.getFirstCell().getItem(1).content != null);
	}

	@Test
	public void theCategoryAxisLiesWhereTheValueAxisCrossesItAtZero() throws Exception {
		BookContext chart = chart(0, -10, 20);
		BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
		SeriesCollection plot = (SeriesCollection) draw(chart, image).getFirst();
		CellSplitter pane = plot.getFirst();
		int zero = plot.valuePixel(0);
		assertTrue(zero > pane.extent.originY + 10 && zero < pane.extent.getBottom() - 10);
		assertEquals(zero, pane.primary.bounds.y1);
		assertEquals(pane.extent.originX, pane.secondary.bounds.x1);
	}
}
