package com.mirafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

/**
 * Put in src/test/java/com/mirafen once View compiles. 200 rows of 12.75 pt on letter paper with
 * 1 in margins take 50 rows a page; the break before row 101 makes pages 1-50, 51-100, 101-150,
 * 151-200.
 */
public class ViewPrintTest {

	private static View sheetWithChartAndBreak() throws Exception {
		View view = new View(java.util.Locale.US);
		for (int r = 0; r < 200; r++) {
			view.setText(r, 0, "Row " + (r + 1));
			view.setNumber(r, 1, r * 2);
		}
		view.addChart(3, 5, 8, 20);
		view.addRowPageBreak(100);
		return view;
	}

	private static void assertPages(byte[] pdf) throws Exception {
		PdfReader reader = new PdfReader(pdf);
		assertEquals(4, reader.getNumberOfPages());
		PdfTextExtractor text = new PdfTextExtractor(reader);
		assertTrue(text.getTextFromPage(1).contains("Row 1"));
		assertTrue(text.getTextFromPage(2).contains("Row 100"));
		assertTrue(text.getTextFromPage(3).contains("Row 101"));
		assertTrue(text.getTextFromPage(4).contains("Row 200"));
	}

	@Test
	public void exportPdfLaysOutPagesWithTheBreak() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		sheetWithChartAndBreak().exportPDF(out, true);
		assertPages(out.toByteArray());
	}

	@Test
	public void filePrintWithAFileJobPrintsTheSamePages() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		sheetWithChartAndBreak().filePrint(true, new PdfPrinterJob(out, new PrintOptions()));
		assertPages(out.toByteArray());
	}

	@Test
	public void fitToOnePagePutsAllRowsOnOnePageDespiteTheBreak() throws Exception {
		View view = sheetWithChartAndBreak();
		view.setPrintScale(100, true, 1, 1);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		view.exportPDF(out, true);
		assertEquals(1, new PdfReader(out.toByteArray()).getNumberOfPages());
	}
}
