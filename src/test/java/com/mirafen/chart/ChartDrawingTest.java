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
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A chart over cells of a workbook drawn through GridSheet into an image, read back from its pixels,
 * and the plot's axis parts (CellSplitter with its category and value bands) as GridSheet lays them out.
 */
public class ChartDrawingTest {

	private static final int WIDTH = 400, HEIGHT = 300;

	@BeforeClass
	public static void headless() {
		System.setProperty("java.awt.headless", "true");
	}

	/** A chart of the given type over Data!A1:A5 holding values, as ChartReader builds one. */
	private static BookContext chart(short type, double... values) throws Exception {
		return chartOnAxis(type, 0, values);
	}

	/** The same, its chart group on the axis position given. */
	private static BookContext chartOnAxis(short type, int axis, double... values) throws Exception {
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
		plot.getSeriesFor(0).createChartGroup(type).addSeries(series);
		chart.getWorksheet().setSeriesFormula(series.getSeriesIndex(), 1, "Data!$A$1:$A$" + values.length);
		plot.update();
		chart.getWorksheet().updateSeries();
		plot.assignGroup(plot.getSeriesFor(0), axis);
		chart.getChart().setChartType(type, false, true);
		// the legend's sample would add a run of the series' colour
		chart.getChart().getLegend().setVisible(false);
		return chart;
	}

	private static BufferedImage draw(GridSheet sheet, CellEnvironment env) {
		BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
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
		return image;
	}

	/** The heights of the runs of columns of the image that hold pixels of rgb, left to right. */
	private static List<Integer> columnHeights(BufferedImage image, int rgb) {
		List<Integer> heights = new ArrayList<Integer>();
		boolean inside = false;
		for (int x = 0; x < image.getWidth(); x++) {
			int count = 0;
			for (int y = 0; y < image.getHeight(); y++)
				if ((image.getRGB(x, y) & 0xFFFFFF) == rgb)
					count++;
			if (count > 0 && !inside)
				heights.add(count);
			inside = count > 0;
		}
		return heights;
	}

	@Test
	public void columnChartStandsItsColumnsInProportionToTheCells() throws Exception {
		BookContext chart = chart((short) 0, 2, 6, 12, 20, 30);
		CellEnvironment env = chart.getChart();
		GridSheet sheet = new GridSheet(env, null);
		int fill = env.getPalette().resolve(24);
		List<Integer> heights = columnHeights(draw(sheet, env), fill);
		assertEquals(5, heights.size());
		double unit = heights.get(4) / 30.0;
		assertTrue(heights.get(4) > 100);
		assertEquals(2 * unit, heights.get(0), 2);
		assertEquals(6 * unit, heights.get(1), 2);
		assertEquals(12 * unit, heights.get(2), 2);
		assertEquals(20 * unit, heights.get(3), 2);
		// the automatic scale runs from 0 to a round number at or above 30
		ValueAxis scale = chart.getOptions().getValueScale(0);
		assertEquals(0, scale.getScaleMinimum(), 0);
		assertTrue(scale.getScaleMaximum() >= 30);

		// a changed cell changes its column when the chart is drawn again
		chart.getSheet().setNumber(4, 0, 10);
		chart.getSheet().getWorkbook().recalc();
		heights = columnHeights(draw(sheet, env), fill);
		assertEquals(heights.get(3) / 2.0, heights.get(4), 2);
	}

	@Test
	public void lineChartDrawsALineThroughItsPoints() throws Exception {
		BookContext chart = chart((short) 1, 2, 6, 12, 20, 30);
		CellEnvironment env = chart.getChart();
		BufferedImage image = draw(new GridSheet(env, null), env);
		int line = env.getPalette().resolve(24);
		// the line's topmost pixel in each column of the image, where it has one
		int[] top = new int[WIDTH];
		int first = -1, last = -1;
		for (int x = 0; x < WIDTH; x++) {
			top[x] = -1;
			for (int y = 0; y < HEIGHT && top[x] < 0; y++)
				if ((image.getRGB(x, y) & 0xFFFFFF) == line)
					top[x] = y;
			if (top[x] >= 0) {
				if (first < 0)
					first = x;
				last = x;
			}
		}
		assertTrue(last - first > WIDTH / 2);
		// the five points stand evenly across, at heights in proportion to the values
		double step = (last - first) / 4.0;
		double rise = top[first] - top[last];
		assertTrue(rise > 100);
		double[] values = {2, 6, 12, 20, 30};
		for (int i = 1; i < 4; i++) {
			int x = (int) Math.round(first + i * step);
			assertEquals((values[i] - 2) / 28 * rise, top[first] - top[x], 3);
		}
	}

	/** The share of each slice's colour (palette 24 on) on the circle at ratio of the disc's radius. */
	private static double[] sliceShares(short type, int hole, double ratio, int slices) throws Exception {
		BookContext chart = chart(type, 2, 6, 12, 20, 30);
		chart.getOptions().getMainGroup().setVaryColors(true);
		chart.getOptions().getMainGroup().setHoleSize(hole);
		CellEnvironment env = chart.getChart();
		GridSheet sheet = new GridSheet(env, null);
		BufferedImage image = draw(sheet, env);
		ReferenceObject disc = ((SeriesCollection) sheet.getFirst()).getAxisGroup(0).getShapeData();
		assertTrue(disc.radiusX > 100);
		double[] shares = new double[slices + 1];
		for (int k = 0; k < 3600; k++) {
			double a = Math.toRadians(k / 10.0 - 90);
			int rgb = image.getRGB(disc.centerX + (int) (ratio * disc.radiusX * Math.cos(a)),
				disc.centerY + (int) (ratio * disc.radiusY * Math.sin(a))) & 0xFFFFFF;
			for (int i = 0; i < slices; i++)
				if (rgb == env.getPalette().resolve(24 + i))
					shares[k < 50 ? slices : i] += 1 / 3600.0;
		}
		return shares;
	}

	@Test
	public void pieChartCutsItsDiscInSlicesInProportionToTheCellsFromTheTop() throws Exception {
		double[] shares = sliceShares((short) 6, 10, 0.6, 5);
		double[] values = {2, 6, 12, 20, 30};
		for (int i = 1; i < 5; i++)
			assertEquals(values[i] / 70, shares[i], 0.005);
		// the first slice starts at the top: the first 5 degrees clockwise are its
		assertEquals(2 / 70.0, shares[0] + shares[5], 0.005);
		assertEquals(5 / 360.0, shares[5], 0.002);
	}

	@Test
	public void doughnutChartIsARingOfSlicesAroundItsHole() throws Exception {
		double[] ring = sliceShares((short) 7, 50, 0.75, 5);
		assertEquals(30 / 70.0, ring[4], 0.005);
		assertEquals(12 / 70.0, ring[2], 0.005);
		double[] hole = sliceShares((short) 7, 50, 0.4, 5);
		for (double share : hole)
			assertEquals(0, share, 0);
	}

	@Test
	public void errorBarsThatAreOnAndTrendLinesStandOverThePoints() throws Exception {
		BookContext chart = chart((short) 0, 2, 6, 12, 20, 30);
		chart.getOptions().getSeriesAt(0).getTrendline();
		ErrorBars plus = chart.getOptions().getSeriesAt(0).getErrorBars(3);
		plus.setHidden(true);
		plus.setBarType((short) 1);
		plus.setAmount(20);
		plus.setEndCap(true);
		CellEnvironment env = chart.getChart();
		GridSheet sheet = new GridSheet(env, null);
		BufferedImage image = draw(sheet, env);
		SeriesCollection plot = (SeriesCollection) sheet.getFirst();
		int bar = env.getPalette().resolve(8), x = plot.categoryPixel(4.5);
		// 20% of 30 above the column's top, with a cap across its end; none under the minus side
		assertEquals(bar, image.getRGB(x, plot.valuePixel(33)) & 0xFFFFFF);
		assertEquals(bar, image.getRGB(x + 2, plot.valuePixel(36)) & 0xFFFFFF);
		assertEquals(bar, image.getRGB(plot.categoryPixel(3.5), plot.valuePixel(22)) & 0xFFFFFF);
		assertTrue(bar != (image.getRGB(x, plot.valuePixel(38)) & 0xFFFFFF));
		// the linear trend 7x - 7 of the categories 1 to 5 passes 10.5 between the second and third
		boolean onTrend = false;
		for (int d = -1; d <= 1; d++)
			onTrend |= (image.getRGB(plot.categoryPixel(2), plot.valuePixel(10.5) + d) & 0xFFFFFF) == bar;
		assertTrue(onTrend);
	}

	/** The pixels of rgb inside box. */
	private static int count(BufferedImage image, com.mirafen.border.Box box, int rgb) {
		int count = 0;
		for (int x = box.originX; x < box.getRight(); x++)
			for (int y = box.originY; y < box.getBottom(); y++)
				count += (image.getRGB(x, y) & 0xFFFFFF) == rgb ? 1 : 0;
		return count;
	}

	@Test
	public void theLegendStandsAtItsPositionBesideThePlotWithASampleOfEachPointsColourAndItsName() throws Exception {
		BookContext chart = chart((short) 6, 2, 6, 12, 20, 30);
		chart.getOptions().getMainGroup().setVaryColors(true);
		CellEnvironment env = chart.getChart();
		env.getLegend().setVisible(true);
		GridSheet sheet = new GridSheet(env, null);
		for (short position : new short[] {3, 0}) {
			env.getLegend().setPosition(position);
			BufferedImage image = draw(sheet, env);
			PageStack legend = sheet.getPageStack();
			SeriesCollection plot = (SeriesCollection) sheet.getFirst();
			// the plot is laid out in what the legend leaves
			if (position == 3)
				assertTrue(legend.originX > plot.getRight());
			else
				assertTrue(legend.originY > plot.getBottom());
			for (int i = 0; i < 5; i++)
				assertTrue(count(image, legend, env.getPalette().resolve(24 + i)) > 20);
			assertTrue(count(image, legend, 0) > 50);
		}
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
		BookContext chart = chartOnAxis((short) 0, 1, 10, 40);
		GridSheet sheet = new GridSheet(chart.getChart(), null);
		BufferedImage image = draw(sheet, chart.getChart());
		SeriesCollection plot = (SeriesCollection) sheet.getFirst();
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
		BookContext chart = chart((short) 0, values);
		GridSheet sheet = new GridSheet(chart.getChart(), null);
		BufferedImage image = draw(sheet, chart.getChart());
		SeriesCollection plot = (SeriesCollection) sheet.getFirst();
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
		BookContext chart = chart((short) 0, -10, 20);
		GridSheet sheet = new GridSheet(chart.getChart(), null);
		BufferedImage image = draw(sheet, chart.getChart());
		SeriesCollection plot = (SeriesCollection) sheet.getFirst();
		CellSplitter pane = plot.getFirst();
		int zero = plot.valuePixel(0);
		assertTrue(zero > pane.extent.originY + 10 && zero < pane.extent.getBottom() - 10);
		assertEquals(zero, pane.primary.bounds.y1);
		assertEquals(pane.extent.originX, pane.secondary.bounds.x1);
	}

	@Test
	public void theValueAxisTakesTheMinimumMaximumAndMajorUnitReadAndColumnsRiseFromItsBase() throws Exception {
		BookContext chart = chart((short) 0, 10, 40);
		ValueAxis read = chart.getOptions().getValueScale(0);
		read.setMinimum(5);
		read.setMaximum(50);
		read.setMajorUnit(15);
		GridSheet sheet = new GridSheet(chart.getChart(), null);
		BufferedImage image = draw(sheet, chart.getChart());
		SeriesCollection plot = (SeriesCollection) sheet.getFirst();
		BandMetrics values = plot.getFirst().secondary.metrics;
		assertEquals(4, values.count());
		assertEquals(20, values.getEntry(1), 0);
		assertEquals(50, values.getEntry(3), 0);
		int fill = chart.getChart().getPalette().resolve(24);
		int bottom = plot.valuePixel(5);
		assertEquals(bottom - plot.valuePixel(10), height(image, plot.categoryPixel(0.5), fill), 2);
		assertEquals(bottom - plot.valuePixel(40), height(image, plot.categoryPixel(1.5), fill), 2);
	}

	@Test
	public void aLogScaleRunsBetweenPowersOfTen() throws Exception {
		BookContext chart = chart((short) 0, 10, 40);
		chart.getOptions().getValueScale(0).setLogScale(true);
		GridSheet sheet = new GridSheet(chart.getChart(), null);
		draw(sheet, chart.getChart());
		SeriesCollection plot = (SeriesCollection) sheet.getFirst();
		BandMetrics values = plot.getFirst().secondary.metrics;
		assertEquals(3, values.count());
		assertEquals(1, values.getEntry(0), 0);
		assertEquals(100, values.getEntry(2), 0);
		assertEquals((plot.valuePixel(1) + plot.valuePixel(100)) / 2.0, plot.valuePixel(10), 1);
	}

	@Test
	public void aReversedValueAxisRunsFromTheTopDown() throws Exception {
		BookContext chart = chart((short) 0, 10, 40);
		chart.getOptions().getValueScale(0).setReversed(true);
		GridSheet sheet = new GridSheet(chart.getChart(), null);
		draw(sheet, chart.getChart());
		SeriesCollection plot = (SeriesCollection) sheet.getFirst();
		assertTrue(plot.valuePixel(40) > plot.valuePixel(0) + 100);
	}

	@Test
	public void aPercentStackedGroupFillsTheAxisFromZeroTo100() throws Exception {
		BookContext chart = chart((short) 0, 10, 40);
		chart.getOptions().getMainGroup().setPercentStacked(true);
		GridSheet sheet = new GridSheet(chart.getChart(), null);
		BufferedImage image = draw(sheet, chart.getChart());
		SeriesCollection plot = (SeriesCollection) sheet.getFirst();
		assertEquals(0, plot.valueMin, 0);
		assertEquals(100, plot.valueMax, 0);
		int fill = chart.getChart().getPalette().resolve(24);
		assertEquals(plot.valuePixel(0) - plot.valuePixel(100), height(image, plot.categoryPixel(0.5), fill), 2);
	}

	@Test
	public void gridLinesAreDrawnInTheirLineColourOnlyWhereTheAxisHasThem() throws Exception {
		BookContext chart = chart((short) 0, 10, 40);
		FormattedCell grid = chart.getOptions().getAxisGroup(0).getValueAxis().getMajorGridlines();
		grid.getFormat().getShapeLine().setColor(new com.mirafen.border.PaletteColor(0xFF0000, false));
		GridSheet sheet = new GridSheet(chart.getChart(), null);
		BufferedImage image = draw(sheet, chart.getChart());
		SeriesCollection plot = (SeriesCollection) sheet.getFirst();
		assertTrue(count(image, plot.getFirst().extent, 0xFF0000) > 200);
		grid.setVisible(false);
		assertEquals(0, count(draw(sheet, chart.getChart()), plot.getFirst().extent, 0xFF0000));
	}

	@Test
	public void valueLabelsShowTheAxisNumberFormat() throws Exception {
		BookContext chart = chart((short) 0, 0.1, 0.4);
		DrawingObject labels = chart.getOptions().getAxisGroup(0).getValueAxis().getDrawing();
		labels.setNumberFormat(CellEnvironment.createFormat("0%", labels.getPool()));
		GridSheet sheet = new GridSheet(chart.getChart(), null);
		draw(sheet, chart.getChart());
		com.mirafen.core.FormatBuffer text = new com.mirafen.core.FormatBuffer();
		((SeriesCollection) sheet.getFirst()).getFirst().secondary.metrics.fillFormat(0, 1, text);
		assertEquals("10%", text.toString());
	}

	@Test
	public void aLineTakesTheSeriesLineColourAndWidthAndItsMarkersTheirSymbol() throws Exception {
		BookContext chart = chart((short) 1, 10, 40, 20);
		CellRows series = chart.getOptions().getSeriesAt(0);
		GridSheet sheet = new GridSheet(chart.getChart(), null);
		int automatic = chart.getChart().getPalette().resolve(24);
		int thin = count(draw(sheet, chart.getChart()), new com.mirafen.border.Box(0, 0, WIDTH, HEIGHT), automatic);
		assertTrue(thin > 100);
		series.getShapeFormat().getLine().setColor(new com.mirafen.border.PaletteColor(0xFF0000, false));
		series.getShapeFormat().getLine().setWidth(38100);
		series.markerStyle.getPoint(0).setSymbol((short) 1);
		series.markerStyle.getPoint(0).setSize(9);
		BufferedImage image = draw(sheet, chart.getChart());
		assertTrue(count(image, new com.mirafen.border.Box(0, 0, WIDTH, HEIGHT), 0xFF0000) > 3 * thin);
		SeriesCollection plot = (SeriesCollection) sheet.getFirst();
		// a square of 9 points (12 pixels) over the first point, off the line
		assertTrue(image.getRGB(plot.categoryPixel(0.5) + 5, plot.valuePixel(10) - 5) != 0xFFFFFFFF);
		series.getShapeFormat().getLine().setNoLine();
		assertEquals(0, count(draw(sheet, chart.getChart()), new com.mirafen.border.Box(0, plot.valuePixel(30), WIDTH, 20), 0xFF0000));
	}
}
