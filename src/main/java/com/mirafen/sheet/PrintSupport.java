package com.mirafen.sheet;

import com.mirafen.CellException;
import com.mirafen.core.PrintError;
import com.mirafen.tool.CellValue;
import com.mirafen.tool.PrintDriver;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.util.ArrayList;
import java.util.List;

import javax.print.attribute.PrintRequestAttributeSet;

/**
 * The print drivers of a sheet view. A driver asks its model (the view's printer, a CellValue in
 * points) for the page size, margins, page range and copies, has it count the pages on a printer
 * canvas (findIndex) and then draw each page (setAt): onto a PrinterJob's pages, or, for a preview,
 * onto page images.
 */
public class PrintSupport {

	private final SheetHost host;

	public PrintSupport(SheetHost host) {
		this.host = host;
	}

	public SheetHost getHost() {
		return host;
	}

	/** A driver that prints through the job (the default printer's job when null). */
	public PrintDriver createPrintDriver(CellValue model, PrinterJob job) {
		return new JobDriver(model, job != null ? job : PrinterJob.getPrinterJob());
	}

	/** A driver that draws the pages into images, one a page, at 72 dpi. */
	public PrintDriver createPreviewDriver(CellValue model) {
		return new PreviewDriver(model);
	}

	/** The pages' drivers share the layout: page format from the model, counting on a scratch canvas. */
	abstract static class PageDriver extends PrintDriver implements Pageable, Printable {

		protected final PrinterCanvas canvas = new PrinterCanvas();

		PageDriver(CellValue model) {
			super(model, null, null);
		}

		/**
		 * Checks the layout against the defaults of the given page, and counts the pages. The
		 * last four defaults go (in validateLayout's order) to the copies (1), the orientation
		 * (-1: the page setup's), the last page (-1: all) and the first page (0).
		 */
		protected void layout(PageFormat defaults) throws CellException {
			validateLayout(defaults.getWidth(), defaults.getHeight(), defaults.getImageableY(),
					defaults.getImageableX(),
					defaults.getHeight() - defaults.getImageableY() - defaults.getImageableHeight(),
					defaults.getWidth() - defaults.getImageableX() - defaults.getImageableWidth(), 1, -1, -1, 0);
		}

		/** The page count, from the model on a scratch 72 dpi canvas. */
		@Override
		protected int countPages() {
			BufferedImage scratch = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = scratch.createGraphics();
			try {
				canvas.attach(g, null, null);
				return model.findIndex(canvas);
			} finally {
				canvas.detach();
				g.dispose();
			}
		}

		@Override
		protected void handleError(Throwable error) throws PrintError {
			model.setError(error);
			if (error instanceof PrintError)
				throw (PrintError) error;
			PrintError e = new PrintError();
			e.initCause(error);
			throw e;
		}

		/** First and last page of the range (the model's page range clipped to the count). */
		int firstPage() {
			return Math.max(model.getFlags(), 0);
		}

		int lastPage() {
			int last = model.getInt();
			return last < 0 || last >= pageCount ? pageCount - 1 : last;
		}

		@Override
		public int getNumberOfPages() {
			return Math.max(lastPage() - firstPage() + 1, 0);
		}

		/**
		 * The model's paper (already turned for landscape) and margins, in points, for the page's
		 * own sheet: the page is first drawn on a scratch canvas, which makes the model answer for
		 * the sheet the page belongs to.
		 */
		@Override
		public PageFormat getPageFormat(int pageIndex) {
			if (pageIndex >= 0 && pageIndex < getNumberOfPages()) {
				BufferedImage scratch = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
				Graphics2D g = scratch.createGraphics();
				canvas.attach(g, null, null);
				try {
					model.setAt(canvas, firstPage() + pageIndex);
				} finally {
					canvas.detach();
					g.dispose();
				}
			}
			Paper paper = new Paper();
			double w = model.getMinimum(), h = model.getMaximum();
			paper.setSize(w, h);
			double left = model.getOffset(), top = model.getDecimal();
			paper.setImageableArea(left, top, w - left - model.getDouble(), h - top - model.getScale());
			PageFormat pf = new PageFormat();
			pf.setPaper(paper);
			return pf;
		}

		@Override
		public Printable getPrintable(int pageIndex) {
			if (pageIndex < 0 || pageIndex >= getNumberOfPages())
				throw new IndexOutOfBoundsException(Integer.toString(pageIndex));
			return this;
		}

		/** Draws page firstPage()+pageIndex of the book with the model. */
		@Override
		public int print(Graphics g, PageFormat pf, int pageIndex) throws PrinterException {
			if (pageIndex < 0 || pageIndex >= getNumberOfPages())
				return NO_SUCH_PAGE;
			canvas.attach(g, null, null);
			try {
				model.setAt(canvas, firstPage() + pageIndex);
			} catch (RuntimeException e) {
				PrinterException pe = new PrinterException(String.valueOf(e.getMessage()));
				pe.initCause(e);
				throw pe;
			} finally {
				canvas.detach();
			}
			return PAGE_EXISTS;
		}
	}

	/** Prints the pages through a PrinterJob (a printer, or a job writing a file such as a PDF). */
	static class JobDriver extends PageDriver {

		private final PrinterJob job;

		JobDriver(CellValue model, PrinterJob job) {
			super(model);
			this.job = job;
		}

		/** With a dialog, cancelling it prints nothing; the attributes go to the job when given. */
		@Override
		public void print(boolean dialog, boolean all, PrintRequestAttributeSet attributes) throws CellException {
			layout(job.defaultPage());
			if (dialog && !(attributes != null ? job.printDialog(attributes) : job.printDialog()))
				return;
			job.setCopies(Math.max(model.getIndex(), 1));
			job.setPageable(this);
			try {
				if (attributes != null)
					job.print(attributes);
				else
					job.print();
			} catch (PrinterException e) {
				handleError(e);
			}
		}
	}

	/** Draws the pages into images (white paper, black ink) for a preview. */
	public static class PreviewDriver extends PageDriver {

		private final List<BufferedImage> pages = new ArrayList<BufferedImage>();

		PreviewDriver(CellValue model) {
			super(model);
		}

		@Override
		public void print(boolean dialog, boolean all, PrintRequestAttributeSet attributes) throws CellException {
			PageFormat letter = new PageFormat();
			layout(letter);
			pages.clear();
			for (int i = 0; i < getNumberOfPages(); i++) {
				PageFormat pf = getPageFormat(i);
				BufferedImage image = new BufferedImage(Math.max((int) Math.ceil(pf.getWidth()), 1),
						Math.max((int) Math.ceil(pf.getHeight()), 1), BufferedImage.TYPE_INT_RGB);
				Graphics2D g = image.createGraphics();
				try {
					g.setColor(java.awt.Color.WHITE);
					g.fillRect(0, 0, image.getWidth(), image.getHeight());
					g.setColor(java.awt.Color.BLACK);
					print(g, pf, i);
				} catch (PrinterException e) {
					handleError(e);
				} finally {
					g.dispose();
				}
				pages.add(image);
			}
		}

		/** The pages drawn by the last print. */
		public List<BufferedImage> getPages() {
			return pages;
		}
	}
}
