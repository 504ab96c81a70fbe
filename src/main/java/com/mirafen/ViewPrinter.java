/*
 * Prints or previews a workbook. It builds one Renderer per sheet, or per sheet and range,
 * according to printMode, and serves as the CellValue callback for a PrintDriver. The driver calls
 * findIndex to paginate and learn the page total, setAt to move to a page, and the getters for
 * page settings. Values passed to the setters override the current renderer's page setup, while
 * unset ones stay negative and fall back to it. Margins are held in inches and page sizes in
 * twips, and both are reported in points.
 */
package com.mirafen;

import com.mirafen.border.AbstractCanvas;
import com.mirafen.core2.PrintGraphics;
import com.mirafen.sheet.BookContext;
import com.mirafen.sheet.Cell;
import com.mirafen.sheet.CellRange;
import com.mirafen.sheet.ChartPrinter;
import com.mirafen.sheet.RangePrinter;
import com.mirafen.sheet.Renderer;
import com.mirafen.sheet.SheetHost;
import com.mirafen.sheet.Spreadsheet;
import com.mirafen.sheet.Workbook;
import com.mirafen.tool.CellValue;
import com.mirafen.tool.PrintDriver;

import java.awt.print.PrinterJob;
import java.util.ArrayList;
import java.util.Iterator;

import javax.print.attribute.PrintRequestAttributeSet;

public class ViewPrinter implements CellValue
{

	private Workbook book;

	private SheetHost ssView;

	private ArrayList printers;

	private boolean preview = false;// "preview" means other than print

	private PrinterJob printerJob;

	private PrintDriver printExecutor;

	private Renderer currentPrinter;

	/**
	 * 1 prints all sheets, 0 the selected sheets, and 3 each selected range; any other value
	 * builds no printers.
	 */
	private int printMode = 1;

	private boolean finished = false;

	private int firstPage = -1; // see setAt

	private int lastPage = -1; // see setAt

	private boolean fitToPage;

	private int copies = 1;

	/**
	 * Margins are in inches; a negative value means the current printer's page setup is used.
	 */
	private double leftMargin = -1;

	private double rightMargin = -1;

	private double topMargin = -1;

	private double bottomMargin = -1;

	/**
	 * Page sizes are in twips; a value of zero or less means the paper size is used.
	 */
	private double printWidth = -1;

	private double printHeight = -1;

	private int orientation = -1;

	public ViewPrinter(View ssView, boolean preview, PrinterJob printerJob)
	{

		this.ssView = ssView.getSSView();
		this.book = this.ssView.getWorkbook();
		this.preview = preview;
		this.printerJob = printerJob;
		if (preview)
		{
			printExecutor = this.ssView.getPrintSupport().createPreviewDriver(this);
		}
		else
		{
			printExecutor = this.ssView.getPrintSupport().createPrintDriver(this, printerJob);
		}

	}

	public ViewPrinter(View ssView, PrinterJob printerJob, int printMode)
	{

		this(ssView, false, printerJob);
		// Set after the driver is created; it matters only when buildPrinters runs during print.
		this.printMode = printMode;
	}

	public boolean isFinished()
	{

		return finished;
	}

	public void print(PrintRequestAttributeSet printerAttribute) throws CellException
	{

		// lock the view during printing

		lockView();

		try
		{

			// Runs while the view is locked; the printer list is built only once per instance.
			buildPrinters();
			if (printers.size() <= 0)
			{
				throw new AssertionError();
			}
			// Gives the page-setup getters a printer to read before paging starts.
			currentPrinter = (Renderer) printers.get(0);
			book.prepare();
			printExecutor.print(false, true, printerAttribute);

		}
		finally
		{
			unlockView();
		}
	}

	public SheetHost getSSView()
	{

		return ssView;
	}

	@Override
	public void setError(Throwable error)
	{
	}

	@Override
	public int findIndex(AbstractCanvas gc)
	{

		if (!(gc instanceof PrintGraphics))
		{
			throw new AssertionError();
		}
		PrintGraphics printerGraphic = (PrintGraphics) gc;

		// Every printer renders against the graphics so its page count is known before the total
		// is taken.
		initPrinters(printerGraphic);

		int count = getPageTotal();

		if (firstPage < 0)
		{
			firstPage = 0;
		}
		// Unset bounds cover the whole job. Example: printers with 3 and 2 pages give count 5,
		// first page 0 and last page 4.
		if (lastPage < 0)
		{
			lastPage = count - 1;
		}

		return count;
	}

	public boolean isPreview()
	{

		return preview;
	}

	public PrinterJob getPrinterJob()
	{

		return printerJob;
	}

	// Printer Roster...

	private void buildPrinters()
	{

		if (printers != null)
		{
			return;
		}

		printers = new ArrayList();

		if (printMode == 1)
		{ // all sheets
			for (int i = 0, support = book.getSheetCount(); i < support; i++)
			{
				Cell sheet = book.getSheet(i);
				addSheetPrinter(sheet, null);
			}
		}

		else if (printMode == 0)
		{ // selected sheets

			Spreadsheet selected = ssView.getActiveSpreadsheet(null);
			Cell[] selectedSheets = selected.getSelectedSheets();
			for (int i = 0; i < selectedSheets.length; i++)
			{
				addSheetPrinter(selectedSheets[i], null);
			}

		}

		else if (printMode == 3)
		{ // selection
			Spreadsheet selected = ssView.getActiveSpreadsheet(null);
			// Every range of the active spreadsheet is paired with each selected sheet; 2 sheets
			// and 3 ranges give 6 printers.
			Cell[] selectedSheets = ssView.getActiveSpreadsheet(null).getSelectedSheets();
			for (int i = 0; i < selectedSheets.length; i++)
			{
				Cell sheet = selectedSheets[i];
				Iterator rangeIterator = selected.rangeIterator();
				while (rangeIterator.hasNext())
				{
					CellRange range = (CellRange) rangeIterator.next();
					addSheetPrinter(sheet, range);
				}
			}

		}

	}

	private void addSheetPrinter(Cell sheet, CellRange printRegion)
	{

		try
		{
			if (sheet.isChart())
			{
				BookContext chart = sheet.getChart();
				if (chart == null)
				{
					// A chart sheet without a chart adds no printer.
					return;
				}

				ChartPrinter printer = new ChartPrinter(this, chart);
				printers.add(printer);
			}
			else
			{
				RangePrinter printer = new RangePrinter(this, sheet, printRegion);
				printers.add(printer);
			}

		}
		catch (Throwable th)
		{
			// Any failure becomes an AssertionError with a fixed message.
			throw new AssertionError("assertion: exception occurred when creating sheet printer");
		}
	}

	/** The number of pages of the whole job: the pages of every printer. */
	public int getPageTotal()
	{
		// Requires buildPrinters to have run, since printers is null until then.
		int count = 0;
		Iterator printersIterator = printers.iterator();
		while (printersIterator.hasNext())
		{
			Renderer printer = (Renderer) printersIterator.next();
			count += printer.getCount();
		}
		return count;
	}

	private void initPrinters(PrintGraphics printerGraphic)
	{

		Iterator printersIterator = printers.iterator();
		while (printersIterator.hasNext())
		{
			Renderer eachPrinter = (Renderer) printersIterator.next();
			// Each printer becomes current while it renders, so the getters read its own page
			// setup.
			currentPrinter = eachPrinter;
			eachPrinter.render(printerGraphic);
		}
	}

	@Override
	public void setAt(AbstractCanvas gc, int index)
	{

		if (!(gc instanceof PrintGraphics))
		{
			throw new AssertionError();
		}

		// Maps a job-wide page index to a printer and a local page. Example: counts 3 and 2 with
		// index 4 select the second printer at local page 1. An index past the total changes
		// nothing.
		int base = 0;
		Iterator iterator = printers.iterator();
		while (iterator.hasNext())
		{
			Renderer eachPrinter = (Renderer) iterator.next();
			int count = eachPrinter.getCount();
			if (index < base + count)
			{
				currentPrinter = eachPrinter;
				eachPrinter.findIndex((PrintGraphics) gc, index - base, index);
				return;
			}
			base += count;
		}

	}

	public void lockView()
	{

		ssView.lock();
	}

	public void unlockView()
	{

		ssView.unlock();
	}

	// CellValue Methods ---------------------------------------------------

	@Override
	public void setIndex(int value)
	{

		// The CellValue setters map onto print settings by position: setIndex sets the first page,
		// setFlags the last page, setCount the copies, and the four double setters the left,
		// right, top and bottom margins.
		this.firstPage = value;
	}

	@Override
	public void setFlags(int value)
	{

		this.lastPage = value;
	}

	@Override
	public void setCount(int value)
	{

		this.copies = value;
	}

	@Override
	public void setNumber(double value)
	{

		// Example: 36 points is stored as 0.5 inch.
		this.leftMargin = pointsToInches(value);
	}

	@Override
	public void setDoubleValue(double value)
	{

		this.rightMargin = pointsToInches(value);
	}

	@Override
	public void setScaleValue(double value)
	{

		this.topMargin = pointsToInches(value);
	}

	@Override
	public void setOffset(double value)
	{

		this.bottomMargin = pointsToInches(value);
	}

	@Override
	public void setMinimum(double value) throws CellException
	{

		// Example: 612 points is stored as 12240 twips.
		this.printWidth = pointsToTwips(value);
	}

	@Override
	public void setMaximum(double value) throws CellException
	{

		this.printHeight = pointsToTwips(value);
	}

	@Override
	public void setIntValue(int value)
	{

		this.orientation = value;
	}

	@Override
	public void setValid(boolean value)
	{

		this.fitToPage = value;
	}

	@Override
	public int getFlags()
	{

		// The getters mirror the setters: getFlags returns the first page, getInt the last page
		// and getIndex the copies.
		return firstPage;
	}

	@Override
	public int getInt()
	{

		return lastPage;
	}

	@Override
	public int getIndex()
	{

		return copies;
	}

	@Override
	public double getDecimal()
	{

		double dv = currentPrinter.getPageSetup().getTopMargin();
		// The page-setup margin is in inches, like the stored one; 0.75 inch is returned as 54
		// points.
		double value = (topMargin < 0.0) ? dv : topMargin;
		return inchesToPoints(value);
	}

	@Override
	public double getScale()
	{

		double dv = currentPrinter.getPageSetup().getBottomMargin();
		double value = (bottomMargin < 0.0) ? dv : bottomMargin;
		return inchesToPoints(value);
	}

	@Override
	public double getOffset()
	{

		double dv = currentPrinter.getPageSetup().getLeftMargin();
		double value = (leftMargin < 0.0) ? dv : leftMargin;
		return inchesToPoints(value);
	}

	@Override
	public double getDouble()
	{

		double dv = currentPrinter.getPageSetup().getRightMargin();
		double value = (rightMargin < 0.0) ? dv : rightMargin;
		return inchesToPoints(value);
	}

	@Override
	public double getMinimum()
	{

		double value;
		// Landscape swaps the paper's sides; paper sizes are in twips, so 12240 is returned as 612
		// points.
		if (printWidth > 0.0)
		{
			value = printWidth;
		}
		else
		{
			if (currentPrinter.getPageSetup().isLandscape())
			{
				value = currentPrinter.getPageSetup().getPaperHeight();
			}
			else
			{
				value = currentPrinter.getPageSetup().getPaperWidth();
			}
		}
		return twipsToPoints(value);
	}

	@Override
	public double getMaximum()
	{

		double value;
		if (printHeight > 0.0)
		{
			value = printHeight;
		}
		else
		{
			if (currentPrinter.getPageSetup().isLandscape())
			{
				value = currentPrinter.getPageSetup().getPaperWidth();
			}
			else
			{
				value = currentPrinter.getPageSetup().getPaperHeight();
			}
		}
		return twipsToPoints(value);
	}

	@Override
	public int getCount()
	{

		boolean isLandscape = currentPrinter.getPageSetup().isLandscape();
		// Unset orientation follows the page setup: 1 for landscape, 0 for portrait.
		int orientation = (this.orientation < 0) ? (isLandscape ? 1 : 0) : this.orientation;
		return orientation;
	}

	@Override
	public boolean isValid()
	{

		return this.fitToPage;
	}

	public double getPageWidth()
	{

		return getMinimum();
	}

	public double getPageHeight()
	{

		return getMaximum();
	}

	public static double inchesToPoints(double inches)
	{

		return (inches * 72.0);
	}

	public static double pointsToInches(double inches)
	{

		// The argument is in points despite its name.
		return (inches / 72.0);
	}

	public static double twipsToPoints(double points)
	{

		return (points / 20.0);
	}

	public static int pointsToTwips(double points)
	{

		// Rounds to the nearest twip for non-negative input: 10.03 points gives 200.6 + 0.5,
		// truncated to 201.
		return (int) (points * 20.0 + 0.5);
	}

}
