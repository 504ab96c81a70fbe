package com.mirafen.n;

import com.mirafen.sheet.CellPosition;
import com.mirafen.sheet.HeaderLayout;
import com.mirafen.sheet.Pane;

/**
 * The pixel spans of one pane as a drag on the sheet reads them: for rows and for columns the
 * heading band, the frozen split and the row or column under a pixel. The tools read the pointer's
 * x as their row and its y as their column (Tool.getRow, getColumn), so rowHeader is the axis of x
 * (the sheet's columns) and columnHeader the axis of y (the sheet's rows); a CellPosition always
 * gets the sheet's row and column.
 */
public class SpanInfo
{
	/** Where the pane starts: its first pixel. */
	public static class Bounds
	{
		public int start;
	}

	/** One axis of the pane: rows or columns. */
	public static class Header
	{
		/** Last pixel of the heading band. */
		public final int headerEnd;

		/** Last pixel of the frozen rows or columns; -1 when nothing is frozen. */
		public final int splitPos;

		private final HeaderLayout layout;
		private final boolean rows;

		Header(HeaderLayout layout, Pane.Axis axis, boolean rows)
		{
			this.layout = layout;
			this.rows = rows;
			this.headerEnd = layout.headerSize - 1;
			int split = -1;
			for(int i = 0; i < layout.count; i++)
			{
				HeaderLayout.Item item = layout.items[i];
				if(item.index <= axis.frozenEnd)
				{
					split = item.position + item.getSize() - 1;
				}
			}
			this.splitPos = split;
		}

		/**
		 * Puts the row (or column) under the pixel into pos; with clamp a pixel before or after the
		 * shown items gives the first or last one. False when no row or column is there.
		 */
		public boolean locate(int pixel, CellPosition pos, boolean clamp)
		{
			int i = layout.itemAt(pixel);
			if(i < 0 && clamp && layout.count > 0)
			{
				i = pixel < layout.start ? 0 : layout.count - 1;
			}
			if(i < 0)
			{
				return false;
			}
			if(rows)
			{
				pos.setRow(layout.items[i].index);
			}
			else
			{
				pos.setColumn(layout.items[i].index);
			}
			return true;
		}

		/** The first row (or column) the pane shows. */
		public int getFirstVisible()
		{
			return layout.count > 0 ? layout.items[0].index : layout.firstIndex;
		}
	}

	public final Header rowHeader;
	public final Header columnHeader;
	public final Bounds bounds = new Bounds();

	public SpanInfo(Pane pane)
	{
		rowHeader = new Header(pane.columns, pane.columnAxis, false);
		columnHeader = new Header(pane.rows, pane.rowAxis, true);
		// the pane's own first pixel along x (the tools' row): the row heading band begins there
		bounds.start = pane.columns.start - pane.columns.headerSize;
	}

	/**
	 * Moves the anchor to the cell under the pointer x (row), y (col): its column when x is
	 * tracked (exclusive) and its row when y is (active); a coordinate over no cell leaves it as
	 * it was.
	 */
	public void adjustAnchor(int row, int col, CellPosition anchor, boolean active, boolean exclusive)
	{
		if(exclusive)
		{
			rowHeader.locate(row, anchor, false);
		}
		if(active)
		{
			columnHeader.locate(col, anchor, false);
		}
	}
}
