package com.mirafen.sheet;

import com.mirafen.CellException;
import com.mirafen.GRObject;
import com.mirafen.border.LayoutContext;
import com.mirafen.border.Palette;

/**
 * Told by a sheet view what happens to what it shows: repaints, scrolling, ranges moved or copied
 * by dragging, clicks on links and objects.
 */
public interface CellViewListener {

	void refresh();

	void reset();

	void repaint();

	void invalidate();

	Palette getPalette();

	LayoutContext getLayoutContext();

	/** The view scrolled so that the cell at column w, row h is its top left cell. */
	void scrollTo(int w, int h);

	void scrollToRange(int column, int row, int column2, int row2, int paneLeft, int paneTop, int paneWidth,
			int paneHeight);

	/** A range was copied by dragging; true when the listener did the copy itself. */
	boolean copyRange(Cell sheet, int row1, int col1, int row2, int col2, boolean transpose) throws CellException;

	/** A range was moved by dragging; true when the listener did the move itself. */
	boolean moveRange(Cell sheet, int row1, int col1, int row2, int col2, boolean transpose) throws CellException;

	/** A hyperlink was clicked; true when the listener followed it. */
	boolean onHyperlink(String href, int type);

	void fireObjectClicked(GRObject object);

	/** The BookModel the listener belongs to, if any. */
	Object getBookModelObject();
}
