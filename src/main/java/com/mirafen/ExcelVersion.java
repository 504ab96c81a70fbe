package com.mirafen;

/**
 * Specifies a version of Microsoft Excel.
 */
public enum ExcelVersion
{
	/**
	 * Microsoft Excel 97-2003
	 */
	Excel97to2003,
	/**
	 * Microsoft Excel 2007
	 */
	Excel2007,
	/**
	 * Microsoft Excel 2010
	 */
	Excel2010,
	/**
	 * Microsoft Excel 2013
	 */
	Excel2013,
	/**
	 * Microsoft Excel 2016
	 */
	Excel2016
}
