/*
 * Builds charts in two ways and then draws and checks them. One way is in code, through a
 * workbook's series formulas (chart, chartOnAxis). The other writes a workbook as an xlsx package,
 * swaps a hand-written chart part into it and reads the package back (readChart). draw paints onto
 * a white image through a canvas that records each text line in the static texts and its font size
 * in sizes, so a test reads those only after its latest draw. Checks count pixels of palette
 * colours, compare recorded texts, use the plot's categoryPixel and valuePixel mapping, or look
 * into the chart part saved again through xlsx and chartPart.
 */
package com.mirafen.chart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mirafen.core.CellContext;
import com.mirafen.sheet.BookContext;
import com.mirafen.sheet.Cell;
import com.mirafen.sheet.DrawingLayer;
import com.mirafen.sheet.PackageContext;
import com.mirafen.sheet.Workbook;
import com.mirafen.ui.GraphicsCanvas;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A chart over cells of a workbook drawn through GridSheet into an image, read back from its pixels,
 * and the plot's axis parts (CellSplitter with its category and value bands) as GridSheet lays them out.
 */
public class ChartDrawingTest {

	/**
	 * draw gives both the image and the sheet this size, so every pixel scan below runs over
	 * exactly the drawn area.
	 */
	private static final int WIDTH = 400, HEIGHT = 300;

	@BeforeClass
	public static void headless() {
		// Runs before any test so that AWT, if it has not yet read the property, works without a
		// display; the images are drawn off screen into BufferedImage.
		System.setProperty("java.awt.headless", "true");
	}

	/** A chart of the given type over Data!A1:A5 holding values, as ChartReader builds one. */
	private static BookContext chart(short type, double... values) throws Exception {
		// Keeps the chart group on axis position 0, where the other tests expect it.
		return chartOnAxis(type, 0, values);
	}

	/** The same, its chart group on the axis position given. */
	private static BookContext chartOnAxis(short type, int axis, double... values) throws Exception {
		// Builds the workbook from scratch: one sheet named Data, the values down column A from
		// row 0, and a chart whose only series reads Data!$A$1:$A$n, where n is the number of
		// values; three values, for example, give Data!$A$1:$A$3.
		Workbook book = new Workbook(new CellContext());
		book.insertSheets(0, 1);
		Cell sheet = book.getSheet(0);
		sheet.setName("Data");
		for (int i = 0; i < values.length; i++)
			sheet.setNumber(i, 0, values[i]);
		// Recalculates before the chart is made so the cells hold their values when the series
		// comes to read them.
		book.recalc();
		DrawingLayer layer = new DrawingLayer(sheet.getObjects());
		BookContext chart = layer.createChart(layer.createPlacement(2, 1, 8, 16));
		PlotArea plot = chart.getOptions();
		CellRows series = plot.createSeries();
		// The new series goes into a chart group of the given type made from getSeriesFor(0), and
		// only then gets its formula by its series index; update and updateSeries come after both.
		plot.getSeriesFor(0).createChartGroup(type).addSeries(series);
		chart.getWorksheet().setSeriesFormula(series.getSeriesIndex(), 1, "Data!$A$1:$A$" + values.length);
		plot.update();
		chart.getWorksheet().updateSeries();
		// assignGroup puts that group on the axis position given; one test passes 1 here.
		plot.assignGroup(plot.getSeriesFor(0), axis);
		chart.getChart().setChartType(type, false, true);
		// the legend's sample would add a run of the series' colour
		chart.getChart().getLegend().setVisible(false);
		return chart;
	}

	/** The texts the last draw drew, in order. */
	private static final List<String> texts = new ArrayList<String>();

	/** The pixel size of the font each text of the last draw was drawn in. */
	private static final java.util.Map<String, Integer> sizes = new java.util.HashMap<String, Integer>();

	/** The parts of an xlsx file as the project writes it, the chart part given by chart. */
	private static byte[] xlsx(Workbook book, String chart) throws Exception {
		// Writes the workbook through PackageContext into one buffer, then copies it entry by
		// entry into a second zip. When chart is given, every entry whose name starts with
		// xl/charts/chart gets chart's UTF-8 bytes in place of its own; with null the package
		// comes back as written.
		ByteArrayOutputStream written = new ByteArrayOutputStream(), out = new ByteArrayOutputStream();
		new PackageContext().writeWorkbook(book, written);
		ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(written.toByteArray()));
		ZipOutputStream zip = new ZipOutputStream(out);
		for (ZipEntry e; (e = in.getNextEntry()) != null;) {
			// Only the name is carried into a fresh ZipEntry, so the written entries' sizes, times
			// and compression are not copied.
			zip.putNextEntry(new ZipEntry(e.getName()));
			// A replaced entry's own bytes are left unread; the next getNextEntry skips past them.
			zip.write(chart != null && e.getName().startsWith("xl/charts/chart") ? chart.getBytes("UTF-8") : in.readAllBytes());
		}
		zip.close();
		return out.toByteArray();
	}

	/** The chart part of an xlsx file. */
	private static String chartPart(byte[] xlsx) throws Exception {
		// Returns the first chart part found, as a UTF-8 string, or null when the package has
		// none.
		ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(xlsx));
		for (ZipEntry e; (e = in.getNextEntry()) != null;)
			if (e.getName().startsWith("xl/charts/chart"))
				return new String(in.readAllBytes(), "UTF-8");
		return null;
	}

	/** The chart of an xlsx file read as a file's chart is read. */
	private static BookContext readChart(byte[] xlsx) throws Exception {
		// Reads into a new workbook and casts the first object of its first sheet, so the chart
		// has to be that object or the cast fails.
		Workbook read = new Workbook(new CellContext());
		com.mirafen.opc.OpcPackage pkg = com.mirafen.opc.OpcPackage.open(new ByteArrayInputStream(xlsx));
		new PackageContext().readWorkbook(read, pkg);
		pkg.close();
		return (BookContext) read.getSheet(0).getObjects().get(0);
	}

	/**
	 * A chart read from a file over Sheet1!A1:C5 (Region, Sales, Costs; North, South, East, West with
	 * 10, 20, 30, 40 and 5, 10, 15, 20), its c:chart holding body.
	 */
	private static BookContext readChart(String body) throws Exception {
		// Row 0 holds the headers and column A the region names. In rows 1 to 4, column B gets 10
		// times the row and column C 5 times it, so B2:B5 is 10, 20, 30, 40 and C2:C5 is 5, 10,
		// 15, 20.
		Workbook book = new Workbook(new CellContext());
		book.insertSheets(0, 1);
		Cell sheet = book.getSheet(0);
		sheet.setName("Sheet1");
		String[] names = {"Region", "North", "South", "East", "West"};
		sheet.setText(0, 1, "Sales");
		sheet.setText(0, 2, "Costs");
		for (int i = 0; i < 5; i++) {
			sheet.setText(i, 0, names[i]);
			if (i > 0) {
				sheet.setNumber(i, 1, 10 * i);
				sheet.setNumber(i, 2, 5 * i);
			}
		}
		book.recalc();
		DrawingLayer layer = new DrawingLayer(sheet.getObjects());
		// The chart made here is not returned; it only makes the written package carry an
		// xl/charts/chart part for xlsx to replace with body, and without it body would have
		// nowhere to go.
		layer.createChart(layer.createPlacement(4, 1, 10, 16));
		return readChart(xlsx(book, "<c:chartSpace xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\""
			+ " xmlns:a=\"http://schemas.openxmlformats.org/drawingml/2006/main\"><c:chart>" + body + "</c:chart></c:chartSpace>"));
	}

	/** A c:ser of the column (B Sales, C Costs) over the categories A2:A5. */
	private static String ser(int index, char column) {
		// index becomes both c:idx and c:order. column picks the name cell in row 1 and the values
		// in rows 2 to 5, so ser(1, 'C') names the series by Sheet1!$C$1 (Costs) over 5, 10, 15,
		// 20.
		return "<c:ser><c:idx val=\"" + index + "\"/><c:order val=\"" + index + "\"/><c:tx><c:strRef><c:f>Sheet1!$" + column + "$1</c:f></c:strRef></c:tx>"
			+ "<c:cat><c:strRef><c:f>Sheet1!$A$2:$A$5</c:f></c:strRef></c:cat><c:val><c:numRef><c:f>Sheet1!$" + column + "$2:$" + column + "$5</c:f></c:numRef></c:val></c:ser>";
	}

	/** A plot area of a bar chart group (barDir, grouping) of the series and its two axes, with axis parts in cat and val. */
	private static String barPlot(String dir, String grouping, String series, String cat, String val) {
		// Axis 1 is the category axis and axis 2 the value axis, each naming the other in
		// c:crossAx; cat and val go between an axis' c:axId and its c:crossAx.
		return "<c:plotArea><c:barChart><c:barDir val=\"" + dir + "\"/><c:grouping val=\"" + grouping + "\"/>" + series
			+ "<c:axId val=\"1\"/><c:axId val=\"2\"/></c:barChart><c:catAx><c:axId val=\"1\"/>" + cat + "<c:crossAx val=\"2\"/></c:catAx>"
			+ "<c:valAx><c:axId val=\"2\"/>" + val + "<c:crossAx val=\"1\"/></c:valAx></c:plotArea>";
	}

	/** A title of rich text, or linked to a cell when text starts with =. */
	private static String title(String text) {
		// "=Sheet1!$A$1" becomes a c:strRef with the formula Sheet1!$A$1; any other text becomes a
		// single run of rich text.
		return "<c:title><c:tx>" + (text.startsWith("=") ? "<c:strRef><c:f>" + text.substring(1) + "</c:f></c:strRef>"
			: "<c:rich><a:bodyPr/><a:p><a:r><a:t>" + text + "</a:t></a:r></a:p></c:rich>") + "</c:tx></c:title>";
	}

	@Test
	public void axisTitlesReadFromAFileAreDrawnBesideTheirAxesWithTheSeries() throws Exception {
		BookContext chart = readChart(barPlot("col", "clustered", ser(0, 'B'), title("Region"), title("Amount")));
		CellEnvironment env = chart.getChart();
		// Palette entry 24 is the colour these tests look for as the first series' fill; four runs
		// of it mean one column for each category, North to West.
		BufferedImage image = draw(new GridSheet(env, null), env);
		assertEquals(4, columnHeights(image, env.getPalette().resolve(24)).size());
		assertTrue(texts.contains("Region"));
		assertTrue(texts.contains("Amount"));
	}

	@Test
	public void aTitleLinkedToACellShowsTheCellsTextAndIsSavedAsItsReference() throws Exception {
		// A1 holds Region and C1 holds Costs, so both texts can appear only through the links. The
		// saved part must keep both as c:strRef formulas, the second inside c:catAx.
		BookContext chart = readChart(title("=Sheet1!$A$1") + barPlot("col", "clustered", ser(0, 'B'), title("=Sheet1!$C$1"), ""));
		CellEnvironment env = chart.getChart();
		draw(new GridSheet(env, null), env);
		assertTrue(texts.contains("Region"));
		assertTrue(texts.contains("Costs"));
		String part = chartPart(xlsx(chart.getSheet().getWorkbook(), null));
		// (?s) lets .* run across line breaks in the saved XML.
		assertTrue(part.matches("(?s).*<c:title><c:tx><c:strRef><c:f>Sheet1!\\$A\\$1</c:f>.*"));
		assertTrue(part.matches("(?s).*<c:catAx>.*<c:title><c:tx><c:strRef><c:f>Sheet1!\\$C\\$1</c:f>.*"));
	}

	@Test
	public void barDirBarIsReadAsAChartOfHorizontalBars() throws Exception {
		BookContext chart = readChart(barPlot("bar", "clustered", ser(0, 'B'), "", ""));
		CellEnvironment env = chart.getChart();
		// A barDir of bar is read as chart type 4.
		assertEquals(4, env.getChartType());
		BufferedImage image = draw(new GridSheet(env, null), env);
		// the bars of 10 to 40 run across from the value axis, each four times as long as the first
		int fill = env.getPalette().resolve(24);
		List<Integer> widths = new ArrayList<Integer>();
		boolean inside = false;
		// Rows are scanned from the bottom up, and a bar's width is taken from the first row of
		// each run of rows holding the fill. The bottom bar therefore comes first in widths, and
		// the last must be four times it within 4 pixels, as for the values 10 and 40.
		for (int y = HEIGHT; y-- > 0;) {
			int count = 0;
			for (int x = 0; x < WIDTH; x++)
				count += (image.getRGB(x, y) & 0xFFFFFF) == fill ? 1 : 0;
			if (count > 0 && !inside)
				widths.add(count);
			inside = count > 0;
		}
		assertEquals(4, widths.size());
		assertEquals(4 * widths.get(0), widths.get(3), 4);
	}

	@Test
	public void categoryLabelsAreTheCategoriesAsTheirCellsShowThem() throws Exception {
		BookContext chart = readChart(barPlot("col", "clustered", ser(0, 'B'), "", ""));
		CellEnvironment env = chart.getChart();
		draw(new GridSheet(env, null), env);
		assertTrue(texts.containsAll(java.util.Arrays.asList("North", "South", "East", "West")));
		// No label reading "1" shows that the labels are not the categories' positions.
		assertTrue(!texts.contains("1"));
	}

	private static final String LEGEND = "<c:legend><c:legendPos val=\"r\"/></c:legend>";

	@Test
	public void aLegendNamesEachSeriesByItsNameCellAndAPieEachPointByItsCategory() throws Exception {
		// First two series with a legend at the right, then a pie that varies its colours by
		// point, whose legend lists the categories and not the series name.
		BookContext chart = readChart(barPlot("col", "clustered", ser(0, 'B') + ser(1, 'C'), "", "") + LEGEND);
		CellEnvironment env = chart.getChart();
		draw(new GridSheet(env, null), env);
		assertTrue(texts.contains("Sales") && texts.contains("Costs"));
		chart = readChart("<c:plotArea><c:pieChart><c:varyColors val=\"1\"/>" + ser(0, 'B') + "</c:pieChart></c:plotArea>" + LEGEND);
		env = chart.getChart();
		draw(new GridSheet(env, null), env);
		assertTrue(texts.containsAll(java.util.Arrays.asList("North", "South", "East", "West")));
		assertTrue(!texts.contains("Sales"));
	}

	@Test
	public void aLiteralSeriesNameIsShownAndSaved() throws Exception {
		// The series name becomes the literal c:v in place of the reference to B1.
		String literal = ser(0, 'B').replace("<c:strRef><c:f>Sheet1!$B$1</c:f></c:strRef>", "<c:v>Literal</c:v>");
		BookContext chart = readChart(barPlot("col", "clustered", literal, "", "") + LEGEND);
		CellEnvironment env = chart.getChart();
		draw(new GridSheet(env, null), env);
		assertTrue(texts.contains("Literal"));
		assertTrue(chartPart(xlsx(chart.getSheet().getWorkbook(), null)).contains("<c:tx><c:v>Literal</c:v></c:tx>"));
	}

	@Test
	public void anAutomaticTitleShowsTheOnlySeriesNameAndIsSavedWithoutText() throws Exception {
		// The title has no c:tx, only c:overlay. With one series, that series' name, Sales, must
		// be the first text drawn, and the saved title again has no c:tx.
		BookContext chart = readChart("<c:title><c:overlay val=\"0\"/></c:title>" + barPlot("col", "clustered", ser(0, 'B'), "", ""));
		CellEnvironment env = chart.getChart();
		draw(new GridSheet(env, null), env);
		assertEquals("Sales", texts.get(0));
		String part = chartPart(xlsx(chart.getSheet().getWorkbook(), null));
		assertTrue(part.contains("<c:title>") && !part.matches("(?s).*<c:title><c:tx>.*"));
	}

	@Test
	public void aBubbleChartDrawsACircleAPointSizedByItsBubbleSize() throws Exception {
		// No c:xVal is given; yVal reads B (10 to 40) and bubbleSize reads C (5 to 20).
		String ser = "<c:ser><c:idx val=\"0\"/><c:order val=\"0\"/><c:yVal><c:numRef><c:f>Sheet1!$B$2:$B$5</c:f></c:numRef></c:yVal>"
			+ "<c:bubbleSize><c:numRef><c:f>Sheet1!$C$2:$C$5</c:f></c:numRef></c:bubbleSize></c:ser>";
		BookContext chart = readChart("<c:plotArea><c:bubbleChart>" + ser + "<c:axId val=\"1\"/><c:axId val=\"2\"/></c:bubbleChart>"
			+ "<c:valAx><c:axId val=\"1\"/><c:crossAx val=\"2\"/></c:valAx><c:valAx><c:axId val=\"2\"/><c:crossAx val=\"1\"/></c:valAx></c:plotArea>");
		CellEnvironment env = chart.getChart();
		BufferedImage image = draw(new GridSheet(env, null), env);
		// the bubbles of sizes 5 and 20 are circles across, one twice the other (its area four times)
		int fill = env.getPalette().resolve(24);
		List<Integer> across = new ArrayList<Integer>();
		// Image columns are scanned left to right. run counts consecutive columns holding the fill
		// and is stored only when an empty column ends it, so a bubble reaching the right edge
		// would not be counted.
		for (int x = 0, run = 0; x < WIDTH; x++) {
			int count = 0;
			for (int y = 0; y < HEIGHT; y++)
				count += (image.getRGB(x, y) & 0xFFFFFF) == fill ? 1 : 0;
			if (count == 0 && run > 0)
				across.add(run);
			run = count > 0 ? run + 1 : 0;
		}
		assertEquals(4, across.size());
		assertTrue(across.get(0) > 10);
		assertEquals(2 * across.get(0), across.get(3), 3);
	}

	@Test
	public void aBubbleStandsAtItsXValueOnTheValueXAxis() throws Exception {
		// The x values are B (10, 20, 30, 40), the y values C (5, 10, 15, 20), and the sizes also
		// C.
		String ser = "<c:ser><c:idx val=\"0\"/><c:order val=\"0\"/><c:xVal><c:numRef><c:f>Sheet1!$B$2:$B$5</c:f></c:numRef></c:xVal>"
			+ "<c:yVal><c:numRef><c:f>Sheet1!$C$2:$C$5</c:f></c:numRef></c:yVal>"
			+ "<c:bubbleSize><c:numRef><c:f>Sheet1!$C$2:$C$5</c:f></c:numRef></c:bubbleSize></c:ser>";
		BookContext chart = readChart("<c:plotArea><c:bubbleChart>" + ser + "<c:axId val=\"1\"/><c:axId val=\"2\"/></c:bubbleChart>"
			+ "<c:valAx><c:axId val=\"1\"/><c:crossAx val=\"2\"/></c:valAx><c:valAx><c:axId val=\"2\"/><c:crossAx val=\"1\"/></c:valAx></c:plotArea>");
		CellEnvironment env = chart.getChart();
		GridSheet sheet = new GridSheet(env, null);
		BufferedImage image = draw(sheet, env);
		SeriesCollection plot = (SeriesCollection) sheet.getFirst();
		// each circle (x 10, 20, 30, 40) runs as far left as right of its x value along its middle row
		int fill = env.getPalette().resolve(24);
		for (int i = 1; i <= 4; i++) {
			// From each point's centre pixel the row is followed left and right while it holds the
			// fill. The run must be wider than 10 pixels and centred on x within 1.5.
			int x = plot.categoryPixel(10 * i), y = plot.valuePixel(5 * i), left = x, right = x;
			while ((image.getRGB(left - 1, y) & 0xFFFFFF) == fill)
				left--;
			while ((image.getRGB(right + 1, y) & 0xFFFFFF) == fill)
				right++;
			assertTrue(right - left > 10);
			assertEquals(x, (left + right) / 2.0, 1.5);
		}
	}

	@Test
	public void textIsDrawnAndSavedAtTheSizeTheFileGivesInHundredthsOfAPointAndOutlinesStayThin() throws Exception {
		// The text properties take the category axis' place in barPlot, so they size its labels,
		// such as North. At the canvas' 96 dpi, 14 pt is 14 × 96 / 72 ≈ 18.7 pixels, hence 19 ± 1.
		String txPr = "<c:txPr><a:bodyPr/><a:p><a:pPr><a:defRPr sz=\"1400\"/></a:pPr></a:p></c:txPr>";
		BookContext chart = readChart(barPlot("col", "clustered", ser(0, 'B'), txPr, ""));
		CellEnvironment env = chart.getChart();
		GridSheet sheet = new GridSheet(env, null);
		BufferedImage image = draw(sheet, env);
		// 14 pt at 96 dpi
		assertEquals(19, sizes.get("North"), 1);
		assertTrue(chartPart(xlsx(chart.getSheet().getWorkbook(), null)).contains("sz=\"1400\""));
		// the columns' outlines are one pixel wide
		SeriesCollection plot = (SeriesCollection) sheet.getFirst();
		// The row of value 5 crosses the first column (10), and x stops at its first fill pixel.
		// The pixel two to the left must be white, so the outline between them is at most one
		// pixel wide.
		int y = plot.valuePixel(5), fill = env.getPalette().resolve(24), x = 0;
		while ((image.getRGB(x, y) & 0xFFFFFF) != fill)
			x++;
		assertTrue((image.getRGB(x - 2, y) & 0xFFFFFF) == 0xFFFFFF);
	}

	@Test
	public void aRadarDrawsASpokeACategoryWithItsLabelAndALineASeries() throws Exception {
		// radarStyle marker with one series over the four categories; the axes cross each other as
		// in barPlot.
		BookContext chart = readChart("<c:plotArea><c:radarChart><c:radarStyle val=\"marker\"/>" + ser(0, 'B')
			+ "<c:axId val=\"1\"/><c:axId val=\"2\"/></c:radarChart><c:catAx><c:axId val=\"1\"/><c:crossAx val=\"2\"/></c:catAx>"
			+ "<c:valAx><c:axId val=\"2\"/><c:crossAx val=\"1\"/></c:valAx></c:plotArea>");
		CellEnvironment env = chart.getChart();
		BufferedImage image = draw(new GridSheet(env, null), env);
		assertTrue(texts.containsAll(java.util.Arrays.asList("North", "South", "East", "West")));
		// the series' line, from 10 on the upward spoke round to 40 on the leftward one
		int line = 0;
		for (int x = 0; x < WIDTH; x++)
			for (int y = 0; y < HEIGHT; y++)
				line += (image.getRGB(x, y) & 0xFFFFFF) == env.getPalette().resolve(24) ? 1 : 0;
		assertTrue(line > 200);
	}

	@Test
	public void aTitleIsDrawnAtItsSizeAndWeightAndSavedSoTwice() throws Exception {
		// sz 2000 with b 1 asks for 20 pt bold, which is 20 × 96 / 72 ≈ 26.7 pixels.
		String big = "<c:title><c:tx><c:rich><a:bodyPr/><a:p><a:pPr><a:defRPr sz=\"2000\" b=\"1\"/></a:pPr><a:r><a:t>Big</a:t></a:r></a:p></c:rich></c:tx></c:title>";
		BookContext chart = readChart(big + barPlot("col", "clustered", ser(0, 'B'), "", ""));
		// Three rounds of draw, save and read, each starting from the chart read in the round
		// before, so the size and the bold must survive repeated saving and not only the first
		// save.
		for (int save = 0; save < 3; save++) {
			CellEnvironment env = chart.getChart();
			draw(new GridSheet(env, null), env);
			// 20 pt at 96 dpi
			assertEquals(27, sizes.get("Big"), 1);
			byte[] file = xlsx(chart.getSheet().getWorkbook(), null);
			assertTrue(chartPart(file).matches("(?s).*<a:defRPr sz=\"2000\" b=\"1\".*"));
			chart = readChart(file);
		}
	}

	/** A title of two paragraphs, or of one paragraph with a line break, is read and drawn as its two lines. */
	@Test
	public void aTitleOfTwoLinesIsReadWhole() throws Exception {
		// The first body holds two a:p paragraphs; the second holds one a:p split by a:br.
		String[] bodies = { "<a:p><a:r><a:t>One</a:t></a:r></a:p><a:p><a:r><a:t>Two</a:t></a:r></a:p>",
			"<a:p><a:r><a:t>One</a:t></a:r><a:br/><a:r><a:t>Two</a:t></a:r></a:p>" };
		for (String body : bodies) {
			BookContext chart = readChart("<c:title><c:tx><c:rich><a:bodyPr/>" + body + "</c:rich></c:tx></c:title>" + barPlot("col", "clustered", ser(0, 'B'), "", ""));
			CellEnvironment env = chart.getChart();
			draw(new GridSheet(env, null), env);
			// Both must reach drawTextLine as a single text with a newline between the lines;
			// texts is printed if the check fails.
			assertTrue(texts.toString(), texts.contains("One\nTwo"));
		}
	}

	private static BufferedImage draw(GridSheet sheet, CellEnvironment env) {
		// getRGB on this image gives an alpha of 0xFF, which the scans mask off with 0xFFFFFF; one
		// check instead compares with the opaque white 0xFFFFFFFF whole.
		BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, WIDTH, HEIGHT);
		// Only texts is cleared. sizes keeps entries from earlier draws and is overwritten by
		// text, so a text drawn twice keeps its last size.
		texts.clear();
		GraphicsCanvas canvas = new GraphicsCanvas() {
			@Override
			public void drawTextLine(char[] text, int start, int count, int x, int y) {
				texts.add(new String(text, start, count));
				sizes.put(new String(text, start, count), getFontSize());
				super.drawTextLine(text, start, count, x, y);
			}
		};
		// Scaled to 96 pixels per inch both ways, so a point comes out as 96/72 pixels, as the
		// size checks assume.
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
		// Five values, the tallest 30. unit is the pixels per value taken from the last column,
		// and every other column must match its value times unit within 2 pixels; 12, for example,
		// gives 12/30 of the last column's height.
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
			// A point of value v stands (v - 2) / 28 of rise above the first; 12, for example,
			// sits 10/28 of rise higher, with 3 pixels allowed.
			assertEquals((values[i] - 2) / 28 * rise, top[first] - top[x], 3);
		}
	}

	/** The share of each slice's colour (palette 24 on) on the circle at ratio of the disc's radius. */
	private static double[] sliceShares(short type, int hole, double ratio, int slices) throws Exception {
		// The five values sum to 70, so slice i should cover values[i] / 70 of the circle.
		BookContext chart = chart(type, 2, 6, 12, 20, 30);
		chart.getOptions().getMainGroup().setVaryColors(true);
		chart.getOptions().getMainGroup().setHoleSize(hole);
		CellEnvironment env = chart.getChart();
		GridSheet sheet = new GridSheet(env, null);
		BufferedImage image = draw(sheet, env);
		// The sampled circle lies at ratio of these radii around the disc's own centre, taken from
		// the first axis group's shape data.
		ReferenceObject disc = ((SeriesCollection) sheet.getFirst()).getAxisGroup(0).getShapeData();
		assertTrue(disc.radiusX > 100);
		double[] shares = new double[slices + 1];
		// 3600 samples 0.1 degree apart start at -90 degrees, the top of the disc since image y
		// grows downwards, and go clockwise. A sample adds 1/3600 to the slice whose colour it
		// has, except that the first 50 samples, the first 5 degrees, go to the extra last entry.
		// Samples with no slice colour add nothing.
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
		// A pie, type 6, with hole 10, sampled at 0.6 of the radius.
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
		// A doughnut, type 7, with hole 50. At 0.75 of the radius the ring shows the fifth slice
		// (30) and the third (12) at their shares; at 0.4 of it, no sample has any slice colour.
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
		// Called only for its effect, with the result unused; the trend checked below relies on
		// the series having a trendline after it.
		chart.getOptions().getSeriesAt(0).getTrendline();
		// With type 1 and amount 20, the bar reaches 20 percent of the value above it, as the
		// checks from 30 to 36 show.
		ErrorBars plus = chart.getOptions().getSeriesAt(0).getErrorBars(3);
		plus.setEnabled(true);
		plus.setBarType((short) 1);
		plus.setAmount(20);
		plus.setEndCap(true);
		CellEnvironment env = chart.getChart();
		GridSheet sheet = new GridSheet(env, null);
		BufferedImage image = draw(sheet, env);
		SeriesCollection plot = (SeriesCollection) sheet.getFirst();
		// categoryPixel(4.5) is the middle of the fifth category, whose value 30 puts its bar's
		// end at 36.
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

	@Test
	public void aTrendlineHasALegendEntryOfItsOwn() throws Exception {
		// Sales with a linear trendline as columns on the primary axes, Costs as a line on a second pair
		BookContext chart = readChart("<c:plotArea><c:barChart><c:barDir val=\"col\"/>"
			+ ser(0, 'B').replace("</c:ser>", "<c:trendline><c:trendlineType val=\"linear\"/></c:trendline></c:ser>")
			+ "<c:axId val=\"1\"/><c:axId val=\"2\"/></c:barChart><c:lineChart>" + ser(1, 'C') + "<c:axId val=\"3\"/><c:axId val=\"4\"/></c:lineChart>"
			+ "<c:catAx><c:axId val=\"1\"/><c:crossAx val=\"2\"/></c:catAx><c:valAx><c:axId val=\"2\"/><c:crossAx val=\"1\"/></c:valAx>"
			+ "<c:catAx><c:axId val=\"3\"/><c:crossAx val=\"4\"/></c:catAx><c:valAx><c:axId val=\"4\"/><c:crossAx val=\"3\"/></c:valAx></c:plotArea>" + LEGEND);
		// Sales, with its trendline, on axes 1 and 2 and Costs on axes 3 and 4, with the legend at
		// the right.
		CellEnvironment env = chart.getChart();
		draw(new GridSheet(env, null), env);
		// the legend names Sales once and the trendline by its own name
		assertEquals(1, java.util.Collections.frequency(texts, "Sales"));
		// The trendline's entry must not be a second Sales; its name begins with "Linear (".
		assertTrue(texts.stream().anyMatch(t -> t.startsWith("Linear (")));
	}

	/** The pixels of rgb inside box. */
	private static int count(BufferedImage image, com.mirafen.border.Box box, int rgb) {
		// The box's right and bottom are exclusive.
		int count = 0;
		for (int x = box.originX; x < box.getRight(); x++)
			for (int y = box.originY; y < box.getBottom(); y++)
				count += (image.getRGB(x, y) & 0xFFFFFF) == rgb ? 1 : 0;
		return count;
	}

	@Test
	public void theLegendStandsAtItsPositionBesideThePlotWithASampleOfEachPointsColourAndItsName() throws Exception {
		// A pie that varies its colours by point, so the legend holds one sample for each value;
		// the same sheet is laid out again for each position.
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

	@Test
	public void aCopiedTitleKeepsItsTextAndPlace() throws Exception {
		BookContext chart = chart((short) 0, 2, 6, 12);
		// The title's text and its text body's bounds are set, and the clone must carry both;
		// resolve with a null anchor gives the clone's label text.
		ChartTitle title = chart.getChart().getTitle();
		title.getText(null).setText("Sales");
		title.getTextBody().setBounds(100, 200, 300, 400);
		ChartTitle copy = (ChartTitle) title.clone(chart.getSheet().getContext());
		assertEquals("Sales", ((LabelText) copy.resolve((CellAnchor) null)).getCustomText());
		assertTrue(copy.getTextBody().equalsBox(new com.mirafen.border.Box(100, 200, 300, 400)));
	}

	@Test
	public void aCopiedLegendKeepsItsPositionDeletedEntriesAndOverlay() throws Exception {
		BookContext chart = chart((short) 0, 2, 6, 12);
		Legend legend = chart.getChart().getLegend();
		// Position, overlay and a disabled first entry must all carry over. The entry is switched
		// off through LegendEntries.PageListener and read back through CellValue2.isActive.
		legend.setPosition((short) 0);
		legend.overlay = true;
		((LegendEntries.PageListener) legend.getText(null).getEntries().get(0)).setEnabled(false);
		Legend copy = (Legend) legend.clone(chart.getSheet().getContext());
		assertEquals(0, copy.getPosition());
		assertEquals(Boolean.TRUE, copy.overlay);
		assertTrue(!((CellValue2) copy.getText(null).getEntries().get(0)).isActive());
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
		// 60 values cycling 1 to 7, so 60 category labels compete for the plot's width while the
		// values stay small.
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
		// Items with null content are the hidden labels. Each shown one must start right of the
		// previous shown one's right edge, and more than one but fewer than all 60 may show.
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
		// Values -10 and 20 put zero inside the scale. Its pixel must lie more than 10 pixels
		// inside the pane, the category band must lie on it, and the value band must lie at the
		// pane's left.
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
		// A scale from 5 to 50 by 15 gives the entries 5, 20, 35, 50.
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
		// Columns rise from the base 5, so a column of value v is valuePixel(5) - valuePixel(v)
		// high, here for 10 and 40.
		int bottom = plot.valuePixel(5);
		assertEquals(bottom - plot.valuePixel(10), height(image, plot.categoryPixel(0.5), fill), 2);
		assertEquals(bottom - plot.valuePixel(40), height(image, plot.categoryPixel(1.5), fill), 2);
	}

	@Test
	public void aLogScaleRunsBetweenPowersOfTen() throws Exception {
		BookContext chart = chart((short) 0, 10, 40);
		// On a log scale, 10 and 40 give the entries 1, 10, 100, and 10 must stand halfway between
		// 1 and 100 in pixels.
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
		// Reversed, 40 stands at least 100 pixels lower in the image than 0, image y growing
		// downwards.
		chart.getOptions().getValueScale(0).setReversed(true);
		GridSheet sheet = new GridSheet(chart.getChart(), null);
		draw(sheet, chart.getChart());
		SeriesCollection plot = (SeriesCollection) sheet.getFirst();
		assertTrue(plot.valuePixel(40) > plot.valuePixel(0) + 100);
	}

	@Test
	public void aPercentStackedGroupFillsTheAxisFromZeroTo100() throws Exception {
		BookContext chart = chart((short) 0, 10, 40);
		// With one series, each category is its whole stack, so the first column (10) fills 0 to
		// 100 and the last value label formats as 100%.
		chart.getOptions().getMainGroup().setPercentStacked(true);
		GridSheet sheet = new GridSheet(chart.getChart(), null);
		BufferedImage image = draw(sheet, chart.getChart());
		SeriesCollection plot = (SeriesCollection) sheet.getFirst();
		assertEquals(0, plot.valueMin, 0);
		assertEquals(100, plot.valueMax, 0);
		int fill = chart.getChart().getPalette().resolve(24);
		assertEquals(plot.valuePixel(0) - plot.valuePixel(100), height(image, plot.categoryPixel(0.5), fill), 2);
		com.mirafen.core.FormatBuffer text = new com.mirafen.core.FormatBuffer();
		BandMetrics values = plot.getFirst().secondary.metrics;
		values.fillFormat(0, values.count() - 1, text);
		assertEquals("100%", text.toString());
	}

	@Test
	public void gridLinesAreDrawnInTheirLineColourOnlyWhereTheAxisHasThem() throws Exception {
		BookContext chart = chart((short) 0, 10, 40);
		// Major gridlines are made red. The plot pane must hold more than 200 red pixels, and none
		// once the gridlines are hidden and the same sheet is drawn again.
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
		// Values 0.1 and 0.4 with the format 0%. Entry 1 of the value axis must read 10%, so the
		// scale steps by 0.1 from 0.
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
		// The line in its automatic colour is counted first and must cover over 100 pixels.
		int automatic = chart.getChart().getPalette().resolve(24);
		int thin = count(draw(sheet, chart.getChart()), new com.mirafen.border.Box(0, 0, WIDTH, HEIGHT), automatic);
		assertTrue(thin > 100);
		// A red line set to width 38100 must cover more than three times the pixels of the
		// automatic one.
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
		// With the line removed, a strip 20 pixels high starting at value 30, which the segments
		// between 10, 40 and 20 cross, must hold no red.
		assertEquals(0, count(draw(sheet, chart.getChart()), new com.mirafen.border.Box(0, plot.valuePixel(30), WIDTH, 20), 0xFF0000));
	}

	@Test
	public void aPieThatVariesItsColoursByPointIsSavedWithTheColourOfEachSlice() throws Exception {
		BookContext chart = readChart("<c:plotArea><c:pieChart><c:varyColors val=\"1\"/>" + ser(0, 'B') + "</c:pieChart></c:plotArea>");
		// Saved straight from the read chart, without drawing. Palette entry 25, the second
		// point's colour, is written as six upper-case hex digits, and the dPt of index 1 must
		// carry it with the writer's " />" spacing.
		String part = chartPart(xlsx(chart.getSheet().getWorkbook(), null));
		String colour = String.format("%06X", chart.getChart().getPalette().resolve(25) & 0xFFFFFF);
		assertTrue(part.contains("<c:dPt><c:idx val=\"1\" /><c:spPr><a:solidFill><a:srgbClr val=\"" + colour + "\""));
	}

	@Test
	public void aSeriesOnTheSecondaryAxesIsDrawnOnItsOwnScaleWithItsAxisAtTheRightAndSavedSo() throws Exception {
		// Sales as columns on the primary axes, Costs as a line on a second pair: a deleted category
		// axis and a value axis crossing it at its maximum
		BookContext chart = readChart("<c:plotArea><c:barChart><c:barDir val=\"col\"/>" + ser(0, 'B')
			+ "<c:axId val=\"1\"/><c:axId val=\"2\"/></c:barChart><c:lineChart>" + ser(1, 'C') + "<c:axId val=\"3\"/><c:axId val=\"4\"/></c:lineChart>"
			+ "<c:catAx><c:axId val=\"1\"/><c:crossAx val=\"2\"/></c:catAx><c:valAx><c:axId val=\"2\"/><c:crossAx val=\"1\"/></c:valAx>"
			+ "<c:catAx><c:axId val=\"3\"/><c:delete val=\"1\"/><c:crossAx val=\"4\"/></c:catAx>"
			+ "<c:valAx><c:axId val=\"4\"/><c:crossAx val=\"3\"/><c:crosses val=\"max\"/></c:valAx></c:plotArea>" + LEGEND);
		// Costs, on the second axes, is drawn in palette entry 25, the colour looked for below.
		CellEnvironment env = chart.getChart();
		GridSheet sheet = new GridSheet(env, null);
		BufferedImage image = draw(sheet, env);
		CellSplitter pane = ((SeriesCollection) sheet.getFirst()).getFirst();
		assertTrue(texts.contains("West") && texts.contains("Costs"));
		// the second value axis stands at the right, its labels rising from the bottom
		assertTrue(pane.tertiary.bounds.x1 > pane.secondary.bounds.x1 + 100);
		SeriesGroup labels = pane.tertiary.getFirstCell();
		// Its first label lies over 100 pixels lower than its last, so its values rise upwards.
		assertTrue(labels.getItem(0).originY > labels.getItem(labels.getCount() - 1).originY + 100);
		// the line's last point (20) stands on that axis' scale
		int y = 0, x = ((SeriesCollection) sheet.getFirst()).categoryPixel(3.5);
		// Walks down the fourth category's middle to the first pixel of Costs' colour, which must
		// lie within 5 pixels of where the tertiary scale puts 20.
		while ((image.getRGB(x, y) & 0xFFFFFF) != env.getPalette().resolve(25))
			y++;
		assertEquals(((AxisScale) pane.tertiary.sizer).toPixel(20), y, 5);
		// A maximum under 40 shows the scale is Costs' own (up to 20) and is not shared with Sales
		// (up to 40).
		assertTrue(pane.tertiary.metrics.maximum < 40);
		String part = chartPart(xlsx(chart.getSheet().getWorkbook(), null));
		assertTrue(part.matches("(?s).*<c:valAx>.*<c:valAx>.*<c:crosses val=\"max\" />.*"));
	}

	/** A c:dLbls showing the series name, category name and value as asked. */
	private static String labels(int name, int category, int value) {
		// Each flag is written as 0 or 1 in this order, and the legend key is always off.
		return "<c:dLbls><c:showLegendKey val=\"0\"/><c:showVal val=\"" + value + "\"/><c:showCatName val=\"" + category
			+ "\"/><c:showSerName val=\"" + name + "\"/></c:dLbls>";
	}

	@Test
	public void eachPointIsLabelledWithWhatItsSeriesLabelsShow() throws Exception {
		BookContext chart = readChart(barPlot("col", "clustered", ser(0, 'B').replace("</c:ser>", labels(0, 1, 1) + "</c:ser>"), "", ""));
		draw(new GridSheet(chart.getChart(), null), chart.getChart());
		// The category name and the value join as "North, 10".
		assertTrue(texts.contains("North, 10") && texts.contains("West, 40"));
	}

	@Test
	public void theLabelsOfAChartGroupAreDrawnAndSavedWithTheGroup() throws Exception {
		// The c:dLbls follows the series at group level and asks only for series names.
		BookContext chart = readChart(barPlot("col", "clustered", ser(0, 'B') + labels(1, 0, 0), "", ""));
		String part = chartPart(xlsx(chart.getSheet().getWorkbook(), null));
		assertTrue(part.contains("</c:ser><c:dLbls><c:showLegendKey val=\"0\" /><c:showVal val=\"0\" />"));
		// The saved part itself is put back into the package and read again, so what is drawn is
		// what was saved: Sales once for each point, four times.
		chart = readChart(xlsx(chart.getSheet().getWorkbook(), part));
		draw(new GridSheet(chart.getChart(), null), chart.getChart());
		assertEquals(4, java.util.Collections.frequency(texts, "Sales"));
	}

	/** A pie-of-pie split by value or by position is saved as the same kind of split at the same place. */
	@Test
	public void aPieOfPieSplitIsSavedAsItWasRead() throws Exception {
		// Split type val and pos, each with c:splitPos 25, must be written back with the same
		// values, type before position.
		for (String type : new String[] { "val", "pos" }) {
			BookContext chart = readChart("<c:plotArea><c:ofPieChart><c:ofPieType val=\"pie\"/>" + ser(0, 'B')
				+ "<c:splitType val=\"" + type + "\"/><c:splitPos val=\"25\"/></c:ofPieChart></c:plotArea>");
			String part = chartPart(xlsx(chart.getSheet().getWorkbook(), null));
			assertTrue(part, part.contains("<c:splitType val=\"" + type + "\" /><c:splitPos val=\"25"));
		}
	}

	@Test
	public void aScatterChartPlacesItsPointsAtTheirXValuesOnAValueXAxis() throws Exception {
		// A scatter, type 8, with the y values 3, 5, 9, 4 in column A and the x values 1, 2, 4, 8
		// in column B. Formula slot 2 gets B1:B4 before the plot and the series are updated again.
		BookContext chart = chart((short) 8, 3, 5, 9, 4);
		double[] x = {1, 2, 4, 8};
		for (int i = 0; i < 4; i++)
			chart.getSheet().setNumber(i, 1, x[i]);
		chart.getSheet().getWorkbook().recalc();
		chart.getWorksheet().setSeriesFormula(0, 2, "Data!$B$1:$B$4");
		chart.getOptions().update();
		chart.getWorksheet().updateSeries();
		// as ChartReader makes a value axis of the category axis' place
		chart.getOptions().getAxisGroup(0).getXAxis().setType((short) 1);
		GridSheet sheet = new GridSheet(chart.getChart(), null);
		BufferedImage image = draw(sheet, chart.getChart());
		SeriesCollection plot = (SeriesCollection) sheet.getFirst();
		// The x scale starts at 0 and is linear: 4 to 8 spans twice the pixels of 2 to 4.
		assertEquals(0, plot.getFirst().primary.metrics.getEntry(0), 0);
		assertEquals(2 * (plot.categoryPixel(4) - plot.categoryPixel(2)), plot.categoryPixel(8) - plot.categoryPixel(4), 2);
		int line = chart.getChart().getPalette().resolve(24);
		boolean onLine = false;
		for (int d = -2; d <= 2; d++)
			onLine |= (image.getRGB(plot.categoryPixel(4), plot.valuePixel(9) + d) & 0xFFFFFF) == line;
		assertTrue(onLine);
	}

	@Test
	public void columnsBesideAGroupWithoutASeriesViewOfItsOwnAreDrawn() throws Exception {
		BookContext chart = chart((short) 0, 2, 6, 12);
		PlotArea plot = chart.getOptions();
		// a radar group has no series view here: the plot keeps a plain child for its series
		CellRows radar = plot.createSeries();
		plot.getSeriesFor(0).createChartGroup((short) 11).addSeries(radar);
		chart.getWorksheet().setSeriesFormula(radar.getSeriesIndex(), 1, "Data!$A$1:$A$3");
		plot.update();
		chart.getWorksheet().updateSeries();
		CellEnvironment env = chart.getChart();
		BufferedImage image = draw(new GridSheet(env, null), env);
		// The three columns come from the first series; the radar series over the same cells must
		// not stop them from being drawn.
		assertEquals(3, columnHeights(image, env.getPalette().resolve(24)).size());
	}
}
