package com.mirafen.sheet;

/**
 * A change to the formats of the cells of a range. run() gives every cell of the range that
 * holds a cell its own copy of its format record: the copy (the record data) gets the change
 * through applyToData and is registered with the book, the record it replaces (the instance the
 * cell had) hears of it through applyToInstance.
 */
public abstract class RangeOperation {

	protected final Cell cell;
	protected final CellRange range;

	protected RangeOperation(Cell cell, CellRange range) {
		this.cell = cell;
		this.range = range;
	}

	public abstract void applyToInstance(ShapeRecord formatInst);

	public abstract void applyToData(ShapeRecord formatData);

	/** Applies the operation to the cells of the range; returns how many cells changed. */
	public int run() {
		Workbook book = cell.getWorkbook();
		int changed = 0;
		for (int r = range.getLeft(); r <= Math.min(range.getRight(), cell.getLastRow()); r++) {
			SheetRow row = cell.existingRow(r);
			if (row == null) {
				continue;
			}
			for (int c = range.getTop(); c <= Math.min(range.getBottom(), row.size - 1); c++) {
				CellData data = row.cells[c];
				if (data == null) {
					continue;
				}
				ShapeRecord old = data.format != null ? data.format : book.getDefaultFormat();
				ShapeRecord copy = (ShapeRecord) old.clone(null);
				applyToData(copy);
				applyToInstance(old);
				data.format = book.register(copy);
				data.touch();
				changed++;
			}
		}
		if (changed > 0) {
			cell.changed();
		}
		return changed;
	}
}
