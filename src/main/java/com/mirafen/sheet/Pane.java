package com.mirafen.sheet;

/**
 * One pane of a sheet view as it is laid out now: the rows and columns it shows (rows, columns),
 * their pixel positions (rowAxis, columnAxis, which can be sought to any row or column) and the
 * frozen area above and left of it.
 */
public class Pane {

	/** The first frozen row and column (the frozen area ends at the axes' frozenEnd). */
	public static class FrozenArea {
		public int firstRow;
		public int firstColumn;
	}

	/**
	 * Pixel positions along one axis. seek moves to a row or column; getPixel and getFraction
	 * then give where it starts, in whole pixels and 1/64 of a pixel.
	 */
	public static class Axis {
		/** The last frozen index, -1 when nothing is frozen. */
		public int frozenEnd = -1;
		/** The first and last index shown in the pane. */
		public int visibleStart;
		public int visibleEnd;
		private final HeaderLayout layout;
		private final int[] sizes;
		private final int firstIndex;
		private long pixel64;

		Axis(HeaderLayout layout, int[] sizes, int firstIndex) {
			this.layout = layout;
			this.sizes = sizes;
			this.firstIndex = firstIndex;
		}

		/** Moves to the start of the index; indices before the pane give negative pixels. */
		public void seek(long index, short mask) {
			long px = (long) layout.start << 6;
			if (index >= firstIndex) {
				for (long i = firstIndex; i < index; i++)
					px += (long) size((int) i) << 6;
			} else {
				for (long i = index; i < firstIndex; i++)
					px -= (long) size((int) i) << 6;
			}
			pixel64 = px;
		}

		private int size(int index) {
			int i = index - firstIndex;
			return i >= 0 && i < sizes.length ? sizes[i] : sizes.length > 0 ? sizes[sizes.length - 1] : 0;
		}

		public int getPixel() {
			return (int) (pixel64 >> 6);
		}

		public int getFraction() {
			return (int) (pixel64 & 63);
		}
	}

	public final HeaderLayout rows;
	public final HeaderLayout columns;
	public final Axis rowAxis;
	public final Axis columnAxis;
	public final FrozenArea frozenArea = new FrozenArea();

	/** Builds the pane from its two layouts and the natural sizes of its rows and columns. */
	Pane(HeaderLayout rows, int[] rowSizes, HeaderLayout columns, int[] columnSizes) {
		this.rows = rows;
		this.columns = columns;
		this.rowAxis = new Axis(rows, rowSizes, rows.firstIndex);
		this.columnAxis = new Axis(columns, columnSizes, columns.firstIndex);
		rowAxis.visibleStart = rows.firstIndex;
		rowAxis.visibleEnd = rows.count > 0 ? rows.items[rows.count - 1].index : rows.firstIndex - 1;
		columnAxis.visibleStart = columns.firstIndex;
		columnAxis.visibleEnd = columns.count > 0 ? columns.items[columns.count - 1].index : columns.firstIndex - 1;
	}

	/**
	 * Finds the cell under pixel x, y and puts it into hit; a point in a heading gives -1 for the
	 * other axis. Returns false when the point is outside the pane's cells and headings.
	 */
	public boolean hitTest(int x, int y, CellPosition hit, boolean clampRow, boolean clampColumn) {
		int r = rows.itemAt(y);
		int c = columns.itemAt(x);
		if (r < 0 && clampRow && rows.count > 0)
			r = y < rows.start ? 0 : rows.count - 1;
		if (c < 0 && clampColumn && columns.count > 0)
			c = x < columns.start ? 0 : columns.count - 1;
		hit.setPosition(r >= 0 ? rows.items[r].index : -1, c >= 0 ? columns.items[c].index : -1);
		return r >= 0 || c >= 0;
	}
}
