package com.mirafen.sheet;

import com.mirafen.CellException;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Commands on the active sheet of a view that change how it is laid out: column widths and the
 * labels shown in the row and column headings and the corner box (a null label puts the standard
 * one back).
 */
public class SheetCommands {

	private final SheetHost host;
	private final IdentityHashMap<Cell, Map<Integer, String>> rowLabels = new IdentityHashMap<Cell, Map<Integer, String>>();
	private final IdentityHashMap<Cell, Map<Integer, String>> columnLabels = new IdentityHashMap<Cell, Map<Integer, String>>();
	private final IdentityHashMap<Cell, String> cornerLabels = new IdentityHashMap<Cell, String>();

	public SheetCommands(SheetHost host) {
		this.host = host;
	}

	/** Sets the width (1/256 of a character) of columns first..last. */
	public void setColumnWidth(int first, int last, int width, boolean adjustRows) throws CellException {
		if (first < 0 || last < first || width < 0)
			throw new CellException((short) 2);
		host.getCell().setColumnWidth(first, last, width);
		host.refresh();
	}

	/** Sets the width of the columns that have no width of their own. */
	public void setDefaultColumnWidth(int width) {
		host.getCell().columnAxis.setDefaultSize(width);
		host.refresh();
	}

	private static void put(IdentityHashMap<Cell, Map<Integer, String>> labels, Cell sheet, int index, String label) {
		Map<Integer, String> m = labels.get(sheet);
		if (m == null)
			labels.put(sheet, m = new HashMap<Integer, String>());
		if (label == null)
			m.remove(index);
		else
			m.put(index, label);
	}

	public void setRowLabel(int row, String label) throws CellException {
		if (row < 0)
			throw new CellException((short) 2);
		put(rowLabels, host.getCell(), row, label);
		host.refresh();
	}

	public void setColumnLabel(int col, String label) throws CellException {
		if (col < 0)
			throw new CellException((short) 2);
		put(columnLabels, host.getCell(), col, label);
		host.refresh();
	}

	public void setCornerLabel(String label) throws CellException {
		if (label == null)
			cornerLabels.remove(host.getCell());
		else
			cornerLabels.put(host.getCell(), label);
		host.refresh();
	}

	/** The label shown for a row: the custom one, or the sheet's. */
	public String getRowLabel(Cell sheet, int row) {
		Map<Integer, String> m = rowLabels.get(sheet);
		String s = m != null ? m.get(row) : null;
		return s != null ? s : sheet.getRowLabel(row);
	}

	public String getColumnLabel(Cell sheet, int col) {
		Map<Integer, String> m = columnLabels.get(sheet);
		String s = m != null ? m.get(col) : null;
		return s != null ? s : sheet.getColumnLabel(col);
	}

	public String getCornerLabel(Cell sheet) {
		String s = cornerLabels.get(sheet);
		return s != null ? s : sheet.getCornerLabel();
	}
}
