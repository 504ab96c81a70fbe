package com.mirafen.sheet;

/**
 * What a sheet view shows and allows: grid lines, headings, objects, splits, the zoom,
 * and whether headings may be edited and the whole sheet selected from the corner.
 */
public class ViewOptions {

	private boolean showGridLines = true;
	private boolean showRowHeadings = true;
	private boolean showColHeadings = true;
	private boolean separatorOnTop;
	private boolean hideObjects;
	private boolean split;
	private boolean headerEdit;
	private boolean selectAll = true;
	private boolean wideColumns;
	private boolean twipsWidths;
	private int zoom = 100;

	public boolean isShowGridLines() {
		return showGridLines;
	}

	public void setShowGridLines(boolean show) {
		showGridLines = show;
	}

	/** True when row or column headings are shown. */
	public boolean isShowHeadings() {
		return showRowHeadings || showColHeadings;
	}

	public boolean isShowRowHeadings() {
		return showRowHeadings;
	}

	public void setShowRowHeadings(boolean show) {
		showRowHeadings = show;
	}

	public boolean isShowColHeadings() {
		return showColHeadings;
	}

	public void setShowColHeadings(boolean show) {
		showColHeadings = show;
	}

	/** Both headings shown: the corner box, where a click selects all, is there. */
	public boolean showsHeaders() {
		return showRowHeadings && showColHeadings;
	}

	/** Whether the separator line of frozen panes is drawn on top of the cells. */
	public boolean isSeparatorOnTop() {
		return separatorOnTop;
	}

	public void setSeparatorOnTop(boolean onTop) {
		separatorOnTop = onTop;
	}

	public boolean isHideObjects() {
		return hideObjects;
	}

	public void setHideObjects(boolean hide) {
		hideObjects = hide;
	}

	public boolean isSplit() {
		return split;
	}

	public void setSplit(boolean split) {
		this.split = split;
	}

	public boolean allowsHeaderEdit() {
		return headerEdit;
	}

	public void setAllowHeaderEdit(boolean allow) {
		headerEdit = allow;
	}

	public boolean allowsSelectAll() {
		return selectAll;
	}

	public void setAllowSelectAll(boolean allow) {
		selectAll = allow;
	}

	/** Wide-column mode: column widths are kept doubled, so a width set by dragging is halved. */
	public boolean isWideColumns() {
		return wideColumns;
	}

	public void setWideColumns(boolean wide) {
		wideColumns = wide;
	}

	/** Column widths are measured in twips (1/1440 inch) instead of 1/256 of a character. */
	public boolean usesTwips() {
		return twipsWidths;
	}

	public void setTwipsWidths(boolean twips) {
		twipsWidths = twips;
	}

	/** The zoom in percent (10 to 400). */
	public int getZoom() {
		return zoom;
	}

	public void setZoom(int zoom) {
		this.zoom = Math.max(10, Math.min(zoom, 400));
	}

	public void copyFrom(ViewOptions o) {
		showGridLines = o.showGridLines;
		showRowHeadings = o.showRowHeadings;
		showColHeadings = o.showColHeadings;
		separatorOnTop = o.separatorOnTop;
		hideObjects = o.hideObjects;
		split = o.split;
		headerEdit = o.headerEdit;
		selectAll = o.selectAll;
		wideColumns = o.wideColumns;
		twipsWidths = o.twipsWidths;
		zoom = o.zoom;
	}
}
