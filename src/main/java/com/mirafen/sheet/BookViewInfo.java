package com.mirafen.sheet;

/**
 * The view settings of a workbook as a whole: how the sheet tabs and scroll bars are shown
 * (View's ShowOff, ShowOn, ShowAutomatic and TabsOff, TabsBottom, TabsTop).
 */
public class BookViewInfo {

	private short showTabs = 1;
	private short showHScrollBar = 2;
	private short showVScrollBar = 2;

	public short getShowTabs() {
		return showTabs;
	}

	public void setShowTabs(short value) {
		showTabs = value;
	}

	public short getShowHScrollBar() {
		return showHScrollBar;
	}

	public void setShowHScrollBar(short value) {
		showHScrollBar = value;
	}

	public short getShowVScrollBar() {
		return showVScrollBar;
	}

	public void setShowVScrollBar(short value) {
		showVScrollBar = value;
	}
}
