package com.mirafen.sheet;

import java.util.ArrayList;

/**
 * The selection of a sheet view: the selected ranges, in the order they were selected, and the
 * active cell, on one sheet.
 */
public class Command implements ItemSource {

	private Cell sheet;
	private final ArrayList<RangeBase> ranges = new ArrayList<RangeBase>();
	private int row;
	private int col;
	private int current;
	private int selectionType;

	/** Where extending the selection starts: the cell first pressed. */
	public final Anchor anchor = new Anchor();

	/** A cell the selection is extended from. */
	public static class Anchor {
		public int row;
		public int col;

		public CellPosition toPosition() {
			return new CellPosition(row, col);
		}
	}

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

	/** As get: the selected range at index i. */
	public RangeBase getItem(int i) {
		return ranges.get(i);
	}

	public void add(RangeBase range) {
		ranges.add(range);
	}

	public void clear() {
		ranges.clear();
		current = 0;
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
		anchor.row = anchorRow;
		anchor.col = anchorCol;
		current = 0;
	}

	/** 0 while cells are selected, 1 while drawing objects are. */
	public int getSelectionType() {
		return selectionType;
	}

	public void setSelectionType(int type) {
		selectionType = type;
	}

	/** Index of the range the active cell is in. */
	public int getCurrentIndex() {
		return current;
	}

	/** Moves the active cell (and the anchor) to col, row in the range with the given index. */
	public void setActiveCell(int col, int row, int index) {
		setActiveCell(row, col);
		anchor.row = row;
		anchor.col = col;
		current = Math.max(0, Math.min(index, ranges.size() - 1));
	}

	/** Adds a copy of the range; it becomes the current one. */
	public void addRange(CellRange range) {
		ranges.add(new CellRange(range));
		current = ranges.size() - 1;
	}

	/**
	 * Makes the current range the block between the anchor and col, row (rows are kept in
	 * left/right, columns in top/bottom).
	 */
	public void extendSelection(int col, int row) {
		CellRange r = new CellRange(Math.min(anchor.row, row), Math.min(anchor.col, col), Math.max(anchor.row, row),
				Math.max(anchor.col, col));
		if (ranges.isEmpty()) {
			ranges.add(r);
			current = 0;
		} else {
			ranges.set(current, r);
		}
	}

	/** Selects the whole sheet; keepActive leaves the active cell where it is, else it goes to A1. */
	public void selectAll(boolean keepActive) {
		ranges.clear();
		ranges.add(new CellRange(0, 0, Cell.MAX_ROWS - 1, Cell.MAX_COLUMNS - 1));
		current = 0;
		if (!keepActive)
			setActiveCell(0, 0);
	}

	/** Widens every range to whole rows (all columns). */
	public void selectRows(boolean keepActive) {
		for (int i = 0; i < ranges.size(); i++) {
			RangeBase r = ranges.get(i);
			ranges.set(i, new CellRange(r.getLeft(), 0, r.getRight(), Cell.MAX_COLUMNS - 1));
		}
		if (!keepActive && !ranges.isEmpty())
			setActiveCell(ranges.get(current).getLeft(), 0);
	}

	/** Widens every range to whole columns (all rows). */
	public void selectColumns(boolean keepActive) {
		for (int i = 0; i < ranges.size(); i++) {
			RangeBase r = ranges.get(i);
			ranges.set(i, new CellRange(0, r.getTop(), Cell.MAX_ROWS - 1, r.getBottom()));
		}
		if (!keepActive && !ranges.isEmpty())
			setActiveCell(0, ranges.get(current).getTop());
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
