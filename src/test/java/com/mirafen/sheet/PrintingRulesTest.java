package com.mirafen.sheet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.mirafen.border.AbstractCanvas;
import com.mirafen.core.PrintError;
import com.mirafen.tool.CellValue;
import com.mirafen.tool.PrintDriver;

import java.awt.print.PrinterException;

import org.junit.Test;

/** The print driver's layout check and its errors, on a letter page (612 x 792 points) of a one-page model; the header and footer codes. */
public class PrintingRulesTest {

	/** A model (one page unless count is set; first and last page, copies and orientation as in ViewPrinter) with the given margins in points; when failure is set, drawing fails after the page format is taken. */
	static class PageModel implements CellValue {
		double top, bottom, left, right;
		int first = 0, last = -1, copies = 1, orientation = 0, count = 1;
		RuntimeException failure;
		Throwable error;
		int drawn;

		PageModel(double top, double bottom, double left, double right) {
			this.top = top;
			this.bottom = bottom;
			this.left = left;
			this.right = right;
		}

		public void setError(Throwable ex) { error = ex; }
		public double getDouble() { return right; }
		public int getInt() { return last; }
		public double getDecimal() { return top; }
		public int getIndex() { return copies; }
		public int findIndex(AbstractCanvas canvas) { return count; }
		public int getCount() { return orientation; }
		public double getMaximum() { return 792; }
		public double getMinimum() { return 612; }
		public double getScale() { return bottom; }
		public int getFlags() { return first; }
		public double getOffset() { return left; }
		public boolean isValid() { return false; }
		public void setAt(AbstractCanvas canvas, int page) {
			if (failure != null && ++drawn > 1)
				throw failure;
		}
		public void setDoubleValue(double d) {}
		public void setIntValue(int i) { orientation = i; }
		public void setScaleValue(double d) {}
		public void setFlags(int i) { last = i; }
		public void setIndex(int i) { first = i; }
		public void setMaximum(double d) {}
		public void setMinimum(double d) {}
		public void setOffset(double d) {}
		public void setCount(int i) { copies = i; }
		public void setNumber(double d) {}
		public void setValid(boolean flag) {}
	}

	private static int pages(PageModel model) {
		PrintSupport.PreviewDriver driver = (PrintSupport.PreviewDriver) new PrintSupport(null).createPreviewDriver(model);
		driver.print(false, true, null);
		return driver.getPages().size();
	}

	@Test
	public void marginsAreCheckedAgainstTheirOwnSideOfThePage() {
		// 5" + 5" top and bottom fit the 11" height, though not the 8.5" width
		assertEquals(1, pages(new PageModel(360, 360, 36, 36)));
		try {
			pages(new PageModel(36, 36, 324, 324));
			fail("4.5\" + 4.5\" left and right fill the 8.5\" width");
		} catch (PrintError e) {
			assertSame(PrintError.INVALID_MARGINS, e.getErrorCode());
		}
		try {
			pages(new PageModel(400, 400, 36, 36));
			fail("top and bottom fill the height");
		} catch (PrintError e) {
			assertSame(PrintError.INVALID_MARGINS, e.getErrorCode());
		}
	}

	@Test
	public void layoutDefaultsFillOnlyWhatTheModelLeavesUnset() {
		// unset copies become one; the pages 0 to 2 stay the range
		PageModel model = new PageModel(36, 36, 36, 36);
		model.count = 5;
		model.last = 2;
		model.copies = -1;
		assertEquals(3, pages(model));
		assertEquals(1, model.copies);
		// the page setup's orientation (-1) keeps the first page 3
		model = new PageModel(36, 36, 36, 36);
		model.count = 5;
		model.first = 3;
		model.orientation = -1;
		assertEquals(2, pages(model));
	}

	@Test
	public void aFailingPageGivesThePrintErrorWithItsCause() {
		PageModel model = new PageModel(36, 36, 36, 36);
		model.failure = new IllegalArgumentException("no ink");
		try {
			pages(model);
			fail();
		} catch (PrintError e) {
			assertTrue(e.getCause() instanceof PrinterException);
			assertSame(model.failure, e.getCause().getCause());
			assertSame(e.getCause(), model.error);
		}
	}

	@Test
	public void headerCodesFillTheLeftCentreAndRightParts() {
		assertArrayEquals(new String[] { "Sales Data", "2 of 3", "R&D" },
				RangePrinter.headerParts("&LSales &A&C&P of &N&RR&&D", 2, 3, "Data", "book.xlsx"));
		// text before any section code is centred; font codes print nothing
		assertArrayEquals(new String[] { "", "Page 7 book.xlsx", "" },
				RangePrinter.headerParts("&\"Arial,Bold\"&12&BPage &P&B &KFF0000&F", 7, 9, "Data", "book.xlsx"));
		assertArrayEquals(new String[] { "", "", "" }, RangePrinter.headerParts("", 1, 1, "Data", ""));
	}
}
