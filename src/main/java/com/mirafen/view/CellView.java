package com.mirafen.view;

/**
 * The view of a chart object on a sheet: the document it shows and the place it is shown in.
 * A factory makes one per chart object and keeps it.
 */
public class CellView {

	private final Book book;
	private final SheetContext context;

	public CellView(Book book, SheetContext context) {
		this.book = book;
		this.context = context;
	}

}
