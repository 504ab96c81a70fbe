package com.mirafen.sheet;

import java.util.ArrayList;

/**
 * A reference list: several areas on one sheet, as a multi-area reference evaluates to.
 */
public class CellRenderer {

	public Cell sheet;
	private final ArrayList<CellArea> areas = new ArrayList<CellArea>();

	public CellRenderer(Cell sheet) {
		this.sheet = sheet;
	}

	public int size() {
		return areas.size();
	}

	public CellArea getArea(int index) {
		return areas.get(index);
	}

	public void addArea(CellArea area) {
		areas.add(area);
	}

	public void clear() {
		areas.clear();
	}
}
