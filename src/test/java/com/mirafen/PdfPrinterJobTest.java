/*
 * Tests that PdfPrinterJob turns every page of a Printable into a PDF page in its output stream,
 * and that a page failing mid-job surfaces as a PrinterException with nothing written. The pages
 * helper draws "Page n" for pages below count, returns NO_SUCH_PAGE past them, and throws at
 * failAt, where -1 never fails.
 */
package com.mirafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import java.awt.print.PrinterException;
import java.awt.print.Printable;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class PdfPrinterJobTest {

	/** Prints "Page n" on pages 0..count-1; past that NO_SUCH_PAGE, or a failure at failAt. */
	private static Printable pages(final int count, final int failAt) {
		return (g, pf, index) -> {
			// failAt is checked before count, so with pages(3, 1) page 0 prints and page 1 throws.
			if (index == failAt)
				throw new PrinterException("paper jam");
			if (index >= count)
				return Printable.NO_SUCH_PAGE;
			g.drawString("Page " + (index + 1), 100, 100);
			return Printable.PAGE_EXISTS;
		};
	}

	@Test
	public void printablePathWritesEveryPageOfThePrintable() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PdfPrinterJob job = new PdfPrinterJob(out, new PrintOptions());
		job.setPrintable(pages(3, -1));
		job.print();

		PdfReader reader = new PdfReader(out.toByteArray());
		assertEquals(3, reader.getNumberOfPages());
		// PdfReader numbers pages from 1, so page 3 holds index 2's "Page 3".
		assertTrue(new PdfTextExtractor(reader).getTextFromPage(3).contains("Page 3"));
	}

	@Test
	public void failingPageIsReportedAndNothingIsWritten() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PdfPrinterJob job = new PdfPrinterJob(out, new PrintOptions());
		job.setPrintable(pages(3, 1));
		try {
			job.print();
			fail();
		} catch (PrinterException e) {
			// The message sits two causes deep, so the job wraps the Printable's exception twice.
			assertEquals("paper jam", e.getCause().getCause().getMessage());
		}
		assertEquals(0, out.size());
	}
}
