package com.mirafen.sheet;

/**
 * The colours a view shows for its current selection: the background (fill) colour and the extra
 * (pattern) colour, as palette indices. Setting one repaints the view.
 */
public class SheetViewInfo {

	private final SheetHost host;
	private int backColor;
	private int extraColor;

	public SheetViewInfo(SheetHost host) {
		this.host = host;
		// white background, black pattern: indices of the default palette
		this.backColor = 1;
		this.extraColor = 0;
	}

	public int getBackColor() {
		return backColor;
	}

	public void setBackColor(int index) {
		backColor = index;
		host.refresh();
	}

	public int getExtraColor() {
		return extraColor;
	}

	public void setExtraColor(int index) {
		extraColor = index;
		host.refresh();
	}
}
