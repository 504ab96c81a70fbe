package com.mirafen.sheet;

import com.mirafen.core.EvalContext;
import com.mirafen.core.NumberFormatSpec;
import com.mirafen.core.TextBuffer;

import java.util.ArrayList;

/**
 * A list of cell ranges on one sheet (a selection, the areas of a reference, the regions of a
 * table). Ranges hold rows in left/right and columns in top/bottom, as CellRange does.
 */
public class FormulaRenderer implements ItemSource {

	/** How define treats the ranges already in the list. */
	public enum Policy {
		ADD, REPLACE
	}

	public Cell sheet;
	private final ArrayList<CellRange> ranges = new ArrayList<CellRange>();
	/** Union of the ranges, computed on demand. */
	private CellRange bounds;

	public FormulaRenderer() {
	}

	public FormulaRenderer(Cell sheet) {
		this.sheet = sheet;
	}

	/** A new, undefined region; subclasses make their own region type. */
	protected CellRange newRegion() {
		return new CellRange();
	}

	/** Adds a range (after clearing the list for REPLACE) and returns it. */
	public CellRange define(int left, int top, int right, int bottom, Policy policy) {
		if (policy == Policy.REPLACE) {
			while (!ranges.isEmpty()) {
				remove(ranges.get(ranges.size() - 1));
			}
		}
		CellRange region = newRegion();
		region.setEdges(Math.min(left, right), Math.min(top, bottom), Math.max(left, right), Math.max(top, bottom));
		ranges.add(region);
		bounds = null;
		return region;
	}

	protected void remove(CellRange range) {
		if (ranges.remove(range)) {
			bounds = null;
		}
	}

	/** Removes every range that lies inside area. */
	public void discard(CellRange area) {
		for (int i = ranges.size(); i-- > 0;) {
			CellRange r = ranges.get(i);
			if (area.containsRange(r)) {
				remove(r);
			}
		}
	}

	public boolean contains(CellRange range) {
		return ranges.contains(range);
	}

	public void clearCache() {
		bounds = null;
	}

	/** The smallest range holding every range of the list, or null for an empty list. */
	public CellRange getBounds() {
		if (bounds == null && !ranges.isEmpty()) {
			CellRange b = new CellRange(ranges.get(0));
			for (int i = 1; i < ranges.size(); i++) {
				b.union(ranges.get(i));
			}
			bounds = b;
		}
		return bounds;
	}

	public int size() {
		return ranges.size();
	}

	public int count() {
		return ranges.size();
	}

	public int getCount() {
		return ranges.size();
	}

	public CellRange get(int index) {
		return ranges.get(index);
	}

	public CellRange getRange(int index) {
		return ranges.get(index);
	}

	public CellRange rangeAt(int index) {
		return ranges.get(index);
	}

	public RangeBase getItem(int index) {
		return ranges.get(index);
	}

	public void reset() {
		ranges.clear();
		bounds = null;
	}

	/** Becomes a copy of other: its sheet and copies of its ranges. */
	public void assign(FormulaRenderer other) {
		if (other == this) {
			return;
		}
		reset();
		sheet = other.sheet;
		for (CellRange r : other.ranges) {
			define(r.getLeft(), r.getTop(), r.getRight(), r.getBottom(), Policy.ADD);
		}
	}

	public void copy(FormulaRenderer other, EvalContext info) {
		assign(other);
	}

	/** Same sheet and the same ranges in the same order. */
	public boolean sameAs(FormulaRenderer other) {
		if (other == null || other.sheet != sheet || other.ranges.size() != ranges.size()) {
			return false;
		}
		for (int i = 0; i < ranges.size(); i++) {
			CellRange a = ranges.get(i);
			CellRange b = other.ranges.get(i);
			if (a.getLeft() != b.getLeft() || a.getTop() != b.getTop() || a.getRight() != b.getRight()
					|| a.getBottom() != b.getBottom()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Writes ranges as A1 text, separated by commas, with "name!" before them when a name is
	 * given. colHdr and rowHdr write whole columns (A:B) and whole rows (1:2).
	 */
	public static void write(CellRange.CellRangeArray list, TextBuffer buffer, boolean colHdr, boolean rowHdr,
			Object unused, NumberFormatSpec settings, String name) {
		if (name != null) {
			buffer.appendString(name);
			buffer.appendString("!");
		}
		for (int i = 0; i < list.size(); i++) {
			if (i > 0) {
				buffer.appendString(",");
			}
			CellRange r = list.rangeAt(i);
			String from;
			String to;
			if (colHdr) {
				from = columnLabel(r.getTop());
				to = columnLabel(r.getBottom());
			} else if (rowHdr) {
				from = Integer.toString(r.getLeft() + 1);
				to = Integer.toString(r.getRight() + 1);
			} else {
				from = columnLabel(r.getTop()) + (r.getLeft() + 1);
				to = columnLabel(r.getBottom()) + (r.getRight() + 1);
			}
			buffer.appendString(from);
			if (colHdr || rowHdr || !from.equals(to)) {
				buffer.appendString(":");
				buffer.appendString(to);
			}
		}
	}

	static String columnLabel(int col) {
		StringBuilder s = new StringBuilder();
		for (int c = col + 1; c > 0; c = (c - 1) / 26) {
			s.insert(0, (char) ('A' + (c - 1) % 26));
		}
		return s.toString();
	}
}
