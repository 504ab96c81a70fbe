package com.mirafen;

import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;

/**
 * Every page index gets the same Printable and PageFormat.
 */
class SimplePageable implements Pageable
{
	private Printable printable;
	private PageFormat pageFormat;
	
	SimplePageable (PageFormat pf, Printable p)
	{
		printable = p;
		pageFormat = pf;
	}

	private int pageCount = -1;

	/**
	 * The Printable's pages, counted once by printing it to a scratch image until it answers
	 * NO_SUCH_PAGE (a Printable may be asked for the same page more than once).
	 */
	@Override
	public int getNumberOfPages ()
	{
		if (pageCount < 0)
		{
			java.awt.image.BufferedImage scratch = new java.awt.image.BufferedImage(
				Math.max(1, (int) pageFormat.getWidth()), Math.max(1, (int) pageFormat.getHeight()),
				java.awt.image.BufferedImage.TYPE_INT_RGB);
			int count = 0;
			try
			{
				while (true)
				{
					java.awt.Graphics2D g = scratch.createGraphics();
					int code;
					try
					{
						code = printable.print(g, pageFormat, count);
					}
					finally
					{
						g.dispose();
					}
					if (code == Printable.NO_SUCH_PAGE)
					{
						break;
					}
					count++;
				}
			}
			catch (java.awt.print.PrinterException e)
			{
				// the print job wraps this as a PrinterException with e as its cause
				throw new IllegalStateException(e.getMessage(), e);
			}
			pageCount = count;
		}
		return pageCount;
	}

	@Override
	public PageFormat getPageFormat (int pageIndex) 
	{
		return pageFormat;
	}

	@Override
	public Printable getPrintable (int pageIndex) throws IndexOutOfBoundsException
	{
		return printable;
	}

}
