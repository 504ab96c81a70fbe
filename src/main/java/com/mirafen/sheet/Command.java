package com.mirafen.sheet;

import java.util.ArrayList;

/**
 * The selection of a sheet view: the selected ranges, in the order they were selected, and the
 * active cell, on one sheet.
 */
public class Command {

	private Cell sheet;
	private final ArrayList<RangeBase> ranges = new ArrayList<RangeBase>();
	private int row;
	private int col;

	public Command(Cell sheet) {
		this.sheet = sheet;
	}

	/** Returns the sheet the selection is on. */
	public Cell getActiveCell() {
		return sheet;
	}

	public void setSheet(Cell sheet) {
		this.sheet = sheet;
	}

	public int getRow() {
		return row;
	}

	public int getCol() {
		return col;
	}

	public void setActiveCell(int row, int col) {
		this.row = row;
		this.col = col;
	}

	public int getCount() {
		return ranges.size();
	}

	public int getRangeCount() {
		return ranges.size();
	}

	public RangeBase get(int i) {
		return ranges.get(i);
	}

	public RangeBase getRange(int i) {
		return ranges.get(i);
	}

	public void add(RangeBase range) {
		ranges.add(range);
	}

	public void clear() {
		ranges.clear();
	}

	/**
	 * Makes the block row1..row2, col1..col2 the only range, with the active cell at activeRow,
	 * activeCol; the anchor (where extending starts) is not kept apart from the active cell.
	 */
	public void setSelection(int row1, int col1, int row2, int col2, int activeRow, int activeCol, int anchorRow,
			int anchorCol) {
		ranges.clear();
		ranges.add(new CellRange(Math.min(row1, row2), Math.min(col1, col2), Math.max(row1, row2), Math.max(col1, col2)));
		setActiveCell(activeRow, activeCol);
	}

	/** True when one of the ranges covers every row and every column. */
	public boolean isWholeSheet() {
		for (RangeBase r : ranges) {
			if (r.spansAll())
				return true;
		}
		return false;
	}
}
