package com.mirafen.sheet;

import java.util.ArrayList;

/**
 * The tables of a book in book order (sheet by sheet, each sheet's tables in its registry order),
 * so structured references can name a table by its book-wide index.
 */
public class TableNames {

	private ArrayList<Table> tables = new ArrayList<Table>();

	public TableNames(Workbook book) {
		for (int s = 0; s < book.getSheetCount(); s++) {
			TableRegistry registry = book.getSheet(s).getTableRegistry();
			for (int t = 0; t < registry.getTableCount(); t++) {
				tables.add(registry.getTable(t));
			}
		}
	}

	/** The table of that book-wide index, or null. */
	public Table lookupTable(int index) {
		return tables != null && index >= 0 && index < tables.size() ? tables.get(index) : null;
	}

	/** The name of a table's column, or null when there is no such column. */
	public String columnName(Table table, int column) {
		if (table == null || column < 0 || column >= table.getColumns().size()) {
			return null;
		}
		Object col = table.getColumns().get(column);
		return col instanceof TableColumn ? ((TableColumn) col).getName() : null;
	}

	/** Drops the snapshot; lookups after close find nothing. */
	public void close() {
		tables = null;
	}
}
