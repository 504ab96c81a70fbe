package com.mirafen.sheet;

/**
 * A hyperlink on a block of cells: its target address, the location inside the book, the text
 * shown and the tool tip.
 */
public class HyperlinkRecord {

	public int row1;
	public int col1;
	public int row2;
	public int col2;
	private String address;
	private String location;
	private String text;
	private String toolTip;
	/** 1 a web or mail address, 2 a file, 3 a place in the book. */
	private int type;

	public HyperlinkRecord(int row1, int col1, int row2, int col2) {
		this.row1 = Math.min(row1, row2);
		this.col1 = Math.min(col1, col2);
		this.row2 = Math.max(row1, row2);
		this.col2 = Math.max(col1, col2);
	}

	public int getRow1() {
		return row1;
	}

	public int getCol1() {
		return col1;
	}

	public int getRow2() {
		return row2;
	}

	public int getCol2() {
		return col2;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getToolTip() {
		return toolTip;
	}

	public void setToolTip(String toolTip) {
		this.toolTip = toolTip;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
}
