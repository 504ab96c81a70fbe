package com.mirafen.sheet;

import com.mirafen.n.biffwriter.SheetRecord;

/**
 * The pivot tables of a sheet view, in sheet order, with the view's flags (such as 8192: the
 * view shows pivot tables).
 */
public class RecordList {

	private final java.util.List<SheetRecord> records = new java.util.ArrayList<SheetRecord>();
	private int flags;

	public int size() {
		return records.size();
	}

	public SheetRecord getSheetAt(int index) {
		return records.get(index);
	}

	public void add(SheetRecord record) {
		records.add(record);
	}

	public boolean remove(SheetRecord record) {
		return records.remove(record);
	}

	public boolean hasFlag(int flag) {
		return (flags & flag) == flag;
	}

	public void setFlag(int flag, boolean on) {
		flags = on ? flags | flag : flags & ~flag;
	}
}
