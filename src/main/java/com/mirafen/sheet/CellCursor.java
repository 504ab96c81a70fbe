package com.mirafen.sheet;

/**
 * Walks the formula cells of a list of books, book by book, sheet by sheet, row by row; also
 * holds the book and sheet a rewrite is working on (setBook/setSheet) when it is not walking.
 */
public class CellCursor {

	private final WorkbookList books;
	private int bookIndex;
	private Workbook book;
	private Cell sheet;
	private int sheetIndex = -1;
	private int row;
	private int col;
	private CellData current;

	public CellCursor(WorkbookList books) {
		this.books = books;
	}

	/** Moves to the first formula cell; false when there is none. */
	public boolean first() {
		bookIndex = 0;
		book = null;
		sheet = null;
		sheetIndex = -1;
		row = 0;
		col = -1;
		current = null;
		return advance();
	}

	/** Moves to the next formula cell; false at the end. */
	public boolean next() {
		return advance();
	}

	private boolean advance() {
		while (bookIndex < books.size()) {
			Workbook b = books.get(bookIndex);
			if (b != book) {
				book = b;
				sheetIndex = b.closed ? b.getSheetCount() : 0;
				sheet = null;
			}
			while (sheetIndex < book.getSheetCount()) {
				if (sheet == null) {
					sheet = book.getSheet(sheetIndex);
					row = 0;
					col = -1;
				}
				while (row <= sheet.getLastRow()) {
					SheetRow r = sheet.existingRow(row);
					if (r != null) {
						while (++col < r.size) {
							CellData data = r.cells[col];
							if (data != null && data.isFormulaCell()) {
								current = data;
								return true;
							}
						}
					}
					row++;
					col = -1;
				}
				sheet = null;
				sheetIndex++;
			}
			bookIndex++;
		}
		current = null;
		book = null;
		sheet = null;
		return false;
	}

	public CellData current() {
		return current;
	}

	public Workbook getBook() {
		return book;
	}

	public void setBook(Workbook book) {
		this.book = book;
	}

	public void clearBook() {
		this.book = null;
	}

	public Cell getSheet() {
		return sheet;
	}

	public void setSheet(Cell sheet) {
		this.sheet = sheet;
		this.sheetIndex = sheet != null ? sheet.getIndex() : -1;
	}

	public void clearSheet() {
		this.sheet = null;
		this.sheetIndex = -1;
	}

	public int getSheetIndex() {
		return sheetIndex;
	}

	public int getRow() {
		return row;
	}

	public int getCol() {
		return col;
	}
}
