package com.mirafen.core;

import com.mirafen.CellException;

/**
 * Printing failed: there is no print driver, the margins leave no printable area, or the book
 * lays out to no pages.
 */
public class PrintError extends CellException {

	/** The margins meet or cross on the page. */
	public static final ErrorKey INVALID_MARGINS = new ErrorKey(PrintError.class, 1, (short) 2);

	/** Nothing to print: the layout gave no pages. */
	public static final ErrorKey NO_PAGES = new ErrorKey(PrintError.class, 2, (short) 2);

	public PrintError() {
		super((short) 2);
	}

	public PrintError(ErrorType code) {
		super(code);
	}
}
