package com.mirafen.sheet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mirafen.chart.CellRows;
import com.mirafen.chart.ChartGroup;
import com.mirafen.chart.PlotArea;
import com.mirafen.core.CellContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** The series of a chart written to xlsx, as a reader without the program's palette meets them. */
public class ChartXlsxSeriesFillTest {

	/** An automatic series names the colour it is drawn in, palette entry 24 + its index: no theme part is written. */
	@Test
	public void automaticSeriesIsWrittenWithTheFillItIsDrawnIn() throws Exception {
		Workbook book = new Workbook(new CellContext());
		book.insertSheets(0, 1);
		Cell sheet = book.getSheet(0);
		sheet.setName("Data");
		for (int i = 0; i < 5; i++) {
			sheet.setNumber(i, 0, 2 + i * i);
			sheet.setNumber(i, 1, 30 - i);
		}
		book.recalc();
		DrawingLayer layer = new DrawingLayer(sheet.getObjects());
		BookContext chart = layer.createChart(layer.createPlacement(2, 1, 8, 16));
		PlotArea plot = chart.getOptions();
		// as addChart makes one series a column of the selection
		ChartGroup group = plot.getSeriesFor(0).createChartGroup((short) 0);
		for (int c = 0; c < 2; c++) {
			CellRows series = plot.createSeries();
			group.addSeries(series);
			chart.getWorksheet().setSeriesFormula(series.getSeriesIndex(), 1, "Data!$" + (char) ('A' + c) + "$1:$" + (char) ('A' + c) + "$5");
		}
		plot.update();
		chart.getWorksheet().updateSeries();
		plot.assignGroup(plot.getSeriesFor(0), 0);
		chart.getChart().setChartType((short) 0, false, true);

		Document doc = chartPart(book);
		NodeList sers = doc.getElementsByTagName("c:ser");
		assertEquals(2, sers.getLength());
		for (int i = 0; i < 2; i++) {
			Element ser = (Element) sers.item(i);
			Element fill = (Element) ((Element) ser.getElementsByTagName("c:spPr").item(0)).getElementsByTagName("a:solidFill").item(0);
			String rgb = ((Element) fill.getElementsByTagName("a:srgbClr").item(0)).getAttribute("val");
			assertEquals(chart.getPalette().resolve(24 + i) & 0xFFFFFF, Integer.parseInt(rgb, 16));
			assertEquals("Data!$" + (char) ('A' + i) + "$1:$" + (char) ('A' + i) + "$5", ser.getElementsByTagName("c:f").item(0).getTextContent());
		}
	}

	/** A new chart over A1:B5 of Region/Sales: the text row names the series, the text column gives its categories, in the saved file too. */
	@Test
	public void newChartTakesItsNameAndCategoriesFromTheSelectionsLabels() throws Exception {
		Workbook book = new Workbook(new CellContext());
		book.insertSheets(0, 1);
		Cell sheet = book.getSheet(0);
		sheet.setName("Data");
		sheet.setText(0, 0, "Region");
		sheet.setText(0, 1, "Sales");
		for (int i = 1; i < 5; i++) {
			sheet.setText(i, 0, "R" + i);
			sheet.setNumber(i, 1, 10 * i);
		}
		book.recalc();
		DrawingLayer layer = new DrawingLayer(sheet.getObjects());
		BookContext chart = layer.createChart(layer.createPlacement(2, 1, 8, 16));
		BookModel.addSelectedSeries(chart, sheet, new com.mirafen.RangeRef(0, 0, 4, 1));
		assertEquals(1, chart.getOptions().getSeriesCount());
		assertEquals(40, chart.getOptions().getSeriesAt(0).getValue(3), 0);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new PackageContext().writeWorkbook(book, out);
		ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(out.toByteArray()));
		for (ZipEntry e; !(e = zip.getNextEntry()).getName().startsWith("xl/charts/chart");)
			;
		assertTrue(new String(zip.readAllBytes(), "UTF-8").matches(".*<c:ser>.*<c:tx><c:strRef><c:f>Data!\\$B\\$1</c:f>.*"
				+ "<c:cat><c:strRef><c:f>Data!\\$A\\$2:\\$A\\$5</c:f>.*<c:f>Data!\\$B\\$2:\\$B\\$5</c:f>((?!<c:ser>).)*"));
	}

	/** A series named by a text of its own keeps an ampersand in that name, and the chart part stays well-formed XML. */
	@Test
	public void seriesNameWithAnAmpersandIsWrittenEscaped() throws Exception {
		Workbook book = new Workbook(new CellContext());
		book.insertSheets(0, 1);
		Cell sheet = book.getSheet(0);
		sheet.setName("Data");
		for (int i = 0; i < 5; i++)
			sheet.setNumber(i, 0, 2 + i);
		book.recalc();
		DrawingLayer layer = new DrawingLayer(sheet.getObjects());
		BookContext chart = layer.createChart(layer.createPlacement(2, 1, 8, 16));
		PlotArea plot = chart.getOptions();
		ChartGroup group = plot.getSeriesFor(0).createChartGroup((short) 0);
		CellRows series = plot.createSeries();
		group.addSeries(series);
		chart.getWorksheet().setSeriesFormula(series.getSeriesIndex(), 1, "Data!$A$1:$A$5");
		chart.getWorksheet().setFormulaAt(series.getSeriesIndex(), "R&D");
		plot.update();
		chart.getWorksheet().updateSeries();
		plot.assignGroup(plot.getSeriesFor(0), 0);
		chart.getChart().setChartType((short) 0, false, true);

		Document doc = chartPart(book);
		Element tx = (Element) ((Element) doc.getElementsByTagName("c:ser").item(0)).getElementsByTagName("c:tx").item(0);
		assertEquals("R&D", tx.getElementsByTagName("c:v").item(0).getTextContent());
	}

	/** The parser closes its stream at the end of the part; the zip stays open for the next entry. */
	/** The chart part of the book as saved in xlsx. */
	private static Document chartPart(Workbook book) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new PackageContext().writeWorkbook(book, out);
		ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(out.toByteArray()));
		Document doc = null;
		for (ZipEntry e; (e = zip.getNextEntry()) != null;) {
			if (e.getName().startsWith("xl/charts/chart"))
				doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new NonClosing(zip));
		}
		return doc;
	}

	private static final class NonClosing extends java.io.FilterInputStream {
		NonClosing(java.io.InputStream in) {
			super(in);
		}

		@Override
		public void close() {
		}
	}
}
