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

	@Override
	public int getNumberOfPages ()
	{
		// -1 is Pageable.UNKNOWN_NUMBER_OF_PAGES.
		return -1;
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
