package com.mirafen;

import com.mirafen.sheet.HyperlinkRecord;

/**
 * A hyperlink of a sheet as the public API hands it out: the cell block it covers, its address,
 * the place in the book it leads to, its text and tool tip.
 */
public class HyperLink {

	private final HyperlinkRecord record;

	public HyperLink(HyperlinkRecord record) {
		this.record = record;
	}

	HyperlinkRecord getRecord() {
		return record;
	}

	public int getRow1() {
		return record.getRow1();
	}

	public int getCol1() {
		return record.getCol1();
	}

	public int getRow2() {
		return record.getRow2();
	}

	public int getCol2() {
		return record.getCol2();
	}

	public String getAddress() {
		return record.getAddress();
	}

	public String getLocation() {
		return record.getLocation();
	}

	public String getText() {
		return record.getText();
	}

	public String getToolTip() {
		return record.getToolTip();
	}

	public int getType() {
		return record.getType();
	}
}
