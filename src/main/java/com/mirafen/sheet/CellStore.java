package com.mirafen.sheet;

/**
 * The cells of one row, indexed by column: cells[col] is the cell at col or null, and size is one
 * past the last column that holds a cell.
 */
public class CellStore {

	private static final CellData[] NONE = new CellData[0];

	public CellData[] cells = NONE;
	int size;

	public int size() {
		return size;
	}

	public CellData getCell(int col) {
		return col >= 0 && col < size ? cells[col] : null;
	}

	void setCell(int col, CellData data) {
		if (col >= cells.length) {
			if (data == null) {
				return;
			}
			CellData[] grown = new CellData[Math.max(col + 1, Math.max(8, cells.length * 2))];
			System.arraycopy(cells, 0, grown, 0, size);
			cells = grown;
		}
		cells[col] = data;
		if (data != null) {
			if (col >= size) {
				size = col + 1;
			}
		} else if (col == size - 1) {
			trim();
		}
	}

	/** Inserts count empty cells at col, moving the cells from col on to the right. */
	void insert(int col, int count, int limit) {
		if (col >= size || count <= 0) {
			return;
		}
		int newSize = Math.min(size + count, limit);
		if (newSize > cells.length) {
			CellData[] grown = new CellData[newSize];
			System.arraycopy(cells, 0, grown, 0, size);
			cells = grown;
		}
		int moved = newSize - col - count;
		if (moved > 0) {
			System.arraycopy(cells, col, cells, col + count, moved);
		}
		for (int i = col; i < Math.min(col + count, newSize); i++) {
			cells[i] = null;
		}
		for (int i = newSize; i < size; i++) {
			cells[i] = null;
		}
		size = newSize;
		renumber(col);
		trim();
	}

	/** Removes the cells col..col+count-1, moving the cells after them to the left. */
	void delete(int col, int count) {
		if (col >= size || count <= 0) {
			return;
		}
		int end = Math.min(col + count, size);
		System.arraycopy(cells, end, cells, col, size - end);
		for (int i = size - (end - col); i < size; i++) {
			cells[i] = null;
		}
		size -= end - col;
		renumber(col);
		trim();
	}

	void renumber(int from) {
		for (int i = from; i < size; i++) {
			if (cells[i] != null) {
				cells[i].col = i;
			}
		}
	}

	void trim() {
		while (size > 0 && cells[size - 1] == null) {
			size--;
		}
	}
}
