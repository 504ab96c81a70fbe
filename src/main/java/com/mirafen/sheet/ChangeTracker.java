package com.mirafen.sheet;

import java.util.ArrayList;

/**
 * Records the cells whose values an evaluation changed (sheet and position), so their views can
 * be refreshed afterwards.
 */
public class ChangeTracker {

	private final ArrayList<Cell> sheets = new ArrayList<Cell>();
	private int[] rows = new int[16];
	private int[] cols = new int[16];

	public void add(Cell sheet, int row, int col) {
		int n = sheets.size();
		if (n == rows.length) {
			rows = java.util.Arrays.copyOf(rows, n * 2);
			cols = java.util.Arrays.copyOf(cols, n * 2);
		}
		sheets.add(sheet);
		rows[n] = row;
		cols[n] = col;
	}

	public int size() {
		return sheets.size();
	}

	public Cell getSheet(int i) {
		return sheets.get(i);
	}

	public int getRow(int i) {
		return rows[i];
	}

	public int getCol(int i) {
		return cols[i];
	}

	public void clear() {
		sheets.clear();
	}
}
