/*
 * Builds a one-series column chart over three cells of a sheet and checks that its values follow
 * those cells, both in memory and after a round trip through xlsx. The chart helper sets the
 * cells, recalculates, places the chart and binds a series to Data!$A$1:$A$3. The saved helper
 * writes the workbook, can rewrite the chart part with regex edits, and reads it back. The written
 * helper returns the chart part's text. Several tests feed saved's result back into saved or
 * written, which checks that a feature also survives a second save.
 */
package com.mirafen.chart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mirafen.core.CellContext;
import com.mirafen.sheet.BookContext;
import com.mirafen.sheet.Cell;
import com.mirafen.sheet.DrawingLayer;
import com.mirafen.sheet.PackageContext;
import com.mirafen.sheet.Workbook;
import com.mirafen.sheet.Worksheet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** A column chart over cells of a workbook, built as ChartReader builds one from a c:barChart. */
public class ChartSeriesTest {

	@BeforeClass
	public static void headless() {
		// Set once before any test, so that AWT classes load in headless mode when the tests run
		// without a display.
		System.setProperty("java.awt.headless", "true");
	}

	/** A chart placed on the first sheet as addObject type 4 places it, with one series over A1:A3. */
	private static BookContext chart(double a1, double a2, double a3) throws Exception {
		Workbook book = new Workbook(new CellContext());
		book.insertSheets(0, 1);
		Cell sheet = book.getSheet(0);
		sheet.setName("Data");
		sheet.setNumber(0, 0, a1);
		sheet.setNumber(1, 0, a2);
		sheet.setNumber(2, 0, a3);
		// The book is recalculated before the chart exists, so the cell values are settled when
		// updateSeries later reads them.
		book.recalc();
		DrawingLayer layer = new DrawingLayer(sheet.getObjects());
		// The placement numbers only position the chart; no test here reads them.
		BookContext chart = layer.createChart(layer.createPlacement(2, 1, 8, 16));
		PlotArea plot = chart.getOptions();
		// as ChartReader reads a c:barChart with one c:ser whose c:val refers to the cells
		CellRows series = plot.createSeries();
		ChartGroup group = plot.getSeriesFor(0).createChartGroup((short) 0);
		group.addSeries(series);
		Worksheet data = chart.getWorksheet();
		// The series index ties this formula to the series just created, and the range covers the
		// three cells set above, so the series has three points.
		data.setSeriesFormula(series.getSeriesIndex(), 1, "Data!$A$1:$A$3");
		plot.update();
		// The series are refreshed from their formulas before the axes are updated.
		data.updateSeries();
		data.updateAxes();
		plot.assignGroup(plot.getSeriesFor(0), 0);
		chart.getChart().setChartType((short) 0, false, true);
		return chart;
	}

	@Test
	public void seriesTakesItsValuesFromTheSheetCells() throws Exception {
		BookContext chart = chart(1, 2, 4);
		CellRows series = chart.getOptions().getSeriesAt(0);
		// Three cells give three points, and the values come back as set, so index 2 is the 4
		// written to A3.
		assertEquals(3, series.getCount());
		assertEquals(1, series.getValue(0), 0);
		assertEquals(4, series.getValue(2), 0);
		assertEquals(3, chart.getChart().getPointCount());
	}

	/** The chart of book's first sheet written to xlsx and read back, its chart part edited by pairs of regex and replacement. */
	private static BookContext saved(Workbook book, String... edits) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new PackageContext().writeWorkbook(book, out);
		ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(out.toByteArray()));
		ByteArrayOutputStream edited = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(edited);
		// Every entry is copied into a new zip, but only entries under xl/charts/ are edited, so
		// other parts pass through unchanged.
		for (ZipEntry e; (e = in.getNextEntry()) != null;) {
			byte[] part = in.readAllBytes();
			// Edits are read in pairs, regex then replacement, and applied in order, so a later
			// edit sees the text left by earlier ones; an odd count fails on the missing
			// replacement.
			for (int i = 0; e.getName().startsWith("xl/charts/") && i < edits.length; i += 2)
				part = new String(part, "UTF-8").replaceAll(edits[i], edits[i + 1]).getBytes("UTF-8");
			zip.putNextEntry(new ZipEntry(e.getName()));
			zip.write(part);
		}
		// The edited bytes are only a complete zip after close.
		zip.close();
		Workbook read = new Workbook(new CellContext());
		com.mirafen.opc.OpcPackage pkg = com.mirafen.opc.OpcPackage.open(new ByteArrayInputStream(edited.toByteArray()));
		new PackageContext().readWorkbook(read, pkg);
		pkg.close();
		// The chart is the first object of the first sheet, which holds for the single chart these
		// tests place.
		return (BookContext) read.getSheet(0).getObjects().get(0);
	}

	/** The chart part of book as written to xlsx. */
	private static String written(Workbook book) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new PackageContext().writeWorkbook(book, out);
		ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(out.toByteArray()));
		for (ZipEntry e; (e = in.getNextEntry()) != null;)
			if (e.getName().startsWith("xl/charts/"))
				return new String(in.readAllBytes(), "UTF-8");
		// Null when the package has no part under xl/charts/.
		return null;
	}

	@Test
	public void automaticAxisTextRotationIsWrittenAsRead() throws Exception {
		// The rotation is put into the value axis just before its closing tag; the writer emits
		// empty elements with a space before the slash, which is the form the check looks for.
		BookContext read = saved(chart(1, 2, 4).getSheet().getWorkbook(), "(</c:valAx>)",
			"<c:txPr><a:bodyPr rot=\"-60000000\" vert=\"horz\"/><a:lstStyle/><a:p><a:pPr><a:defRPr/></a:pPr></a:p></c:txPr>$1");
		assertTrue(written(read.getSheet().getWorkbook()).contains("<a:bodyPr rot=\"-60000000\" vert=\"horz\" />"));
	}

	@Test
	public void aDeletedAxisStaysDeletedAfterASave() throws Exception {
		BookContext chart = chart(1, 2, 4);
		// Only the value axis is hidden, so the visible category axis shows that the flag is kept
		// per axis.
		chart.getOptions().getAxisGroup(0).getValueAxis().setVisible(false);
		CellRange axes = saved(chart.getSheet().getWorkbook()).getOptions().getAxisGroup(0);
		assertFalse(axes.getValueAxis().isVisible());
		assertTrue(axes.getCategoryAxis().isVisible());
	}

	@Test
	public void theOverlapIsKeptWithItsSignAsReadAndSaved() throws Exception {
		// The overlap element goes between the last series and the first axis id; -27 checks that
		// the sign survives one read and a second save.
		BookContext read = saved(chart(1, 2, 4).getSheet().getWorkbook(), "(</c:ser>)(<c:axId)", "$1<c:overlap val=\"-27\" />$2");
		assertEquals(-27, read.getOptions().getMainGroup().getOverlap());
		assertEquals(-27, saved(read.getSheet().getWorkbook()).getOptions().getMainGroup().getOverlap());
	}

	@Test
	public void aReversedValueAxisIsReadAndSaved() throws Exception {
		// The regex matches the value axis up to its orientation value and swaps minMax for
		// maxMin; the axis id is matched by \d+ because its number comes from the writer.
		BookContext read = saved(chart(1, 2, 4).getSheet().getWorkbook(), "(<c:valAx><c:axId val=\"\\d+\" /><c:scaling><c:orientation val=\")minMax", "$1maxMin");
		assertTrue(read.getOptions().getValueScale(0).isReversed());
		assertTrue(saved(read.getSheet().getWorkbook()).getOptions().getValueScale(0).isReversed());
	}

	@Test
	public void valueGridLinesAreReadAndSavedWhereTheFileHasThem() throws Exception {
		Workbook book = chart(1, 2, 4).getSheet().getWorkbook();
		// A freshly written chart has value gridlines, so their absence after the edit comes from
		// the file alone.
		assertTrue(saved(book).getOptions().getAxisGroup(0).getValueAxis().getMajorGridlines().isVisible());
		// Removes both the empty form and the full form of the gridlines element; the lazy .*?
		// stops at the first closing tag.
		BookContext read = saved(book, "<c:majorGridlines( />|>.*?</c:majorGridlines>)", "");
		assertFalse(saved(read.getSheet().getWorkbook()).getOptions().getAxisGroup(0).getValueAxis().getMajorGridlines().isVisible());
	}

	@Test
	public void aLineSeriesMarkerIsReadAndSaved() throws Exception {
		// Turns the bar chart into a line chart: the tags are renamed, bar-only elements are
		// dropped, clustered becomes standard, and a circle marker is put before the values.
		BookContext read = saved(chart(1, 2, 4).getSheet().getWorkbook(), "c:barChart>", "c:lineChart>", "<c:barDir[^>]*>|<c:invertIfNegative[^>]*>", "",
			"clustered", "standard", "<c:val>", "<c:marker><c:symbol val=\"circle\"/><c:size val=\"7\"/></c:marker><c:val>");
		assertTrue(written(read.getSheet().getWorkbook()).contains("<c:marker><c:symbol val=\"circle\" /><c:size val=\"7\" /></c:marker>"));
	}

	@Test
	public void aValueXAxisIsReadAndSavedAsOne() throws Exception {
		BookContext chart = chart(1, 2, 4);
		// Type 1 is set on the x axis and must come back as type code 1 after a save.
		chart.getOptions().getAxisGroup(0).getXAxis().setType((short) 1);
		BookContext read = saved(chart.getSheet().getWorkbook());
		assertEquals(1, read.getOptions().getAxisGroup(0).getXAxis().getTypeCode());
	}

	@Test
	public void xlsxKeepsTheChartWithItsSeries() throws Exception {
		Workbook book = chart(1, 2, 4).getSheet().getWorkbook();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A plain write and read with no edits, the same round trip the saved helper wraps.
		new PackageContext().writeWorkbook(book, out);
		Workbook read = new Workbook(new CellContext());
		com.mirafen.opc.OpcPackage pkg = com.mirafen.opc.OpcPackage.open(new ByteArrayInputStream(out.toByteArray()));
		new PackageContext().readWorkbook(read, pkg);
		pkg.close();
		Cell sheet = read.getSheet(0);
		assertEquals(1, sheet.getObjects().size());
		BookContext chart = (BookContext) sheet.getObjects().get(0);
		CellRows series = chart.getOptions().getSeriesAt(0);
		assertEquals(3, series.getCount());
		assertEquals(4, series.getValue(2), 0);
		// the series still takes its values from Data!$A$1:$A$3
		sheet.setNumber(2, 0, 8);
		// The series is refreshed after the recalculation, so the new 8 in A3 reaches it through
		// the formula kept in the file.
		read.recalc();
		chart.getWorksheet().updateSeries();
		assertEquals(8, chart.getOptions().getSeriesAt(0).getValue(2), 0);
	}
}
