package com.mirafen.sheet;

import com.mirafen.border.RTree;
import com.mirafen.border.Rectangle2;
import com.mirafen.core.Copyable;
import com.mirafen.core.EvalContext;
import com.mirafen.core.NodeArray;
import com.mirafen.core.TextBuffer;
import com.mirafen.core.CellSink;

/**
 * Represents a rectangular region of cells by specifying the upper left and
 * lower right coordinates of the rectangle.
 * 
 *      <p>
 *      Cell coordinates are 0 based.
 *      <p>
 *      A cell range can also represent a single cell.
 *      <p>
 *      To specify a spreadsheet range, first construct a CellRange object and
 *      specify the upper left and lower right coordinates of the rectangular
 *      region.
 */
public class CellRange extends RangeBase implements Boundable,
		OverlayHost.ListHolder {

	/**
	 * left and right hold the row index and top and bottom the column index, as every constructor
	 * and setCorners show. clampToBounds and isInvalid cap left/right at 1048575 and top/bottom at
	 * 16383.
	 */
	private int top;
	private int bottom;
	private int right;
	private int left;

	/**
	 * Shared working buffers for subtract. All instances write into the same four objects, so
	 * every use must hold the lock on this array.
	 */
	private static CellRange[] scratch = { new CellRange(), new CellRange(),
			new CellRange(), new CellRange() };

	/**
	 * dx shifts left and right, dy shifts top and bottom, and an axis spanning its full extent is
	 * not moved. If a shift pushes the low edge below 0, the range slides back to start at 0 and
	 * keeps its size: left 2, right 5, dx -4 gives left 0, right 3.
	 */
	public void move(int dx, int dy) {
		if (!spansAllColumns()) {
			left += dx;
			right += dx;

			if (left < 0) {
				right += -left;
				left = 0;
			}
		}
		if (!spansAllRows()) {
			bottom += dy;
			top += dy;

			if (top < 0) {
				bottom += -top;
				top = 0;
			}
		}
	}

	@Override
	public void clear() {
		// clear nothing
	}

	@Override
	public void shrink() {
		// do nothing
	}

	public static class CellRangeArray extends NodeArray {
		/**
		 * Typed view of the backing array, refreshed in setArray so signum can index without a
		 * cast.
		 */
		private CellRange[] _array;

		@Override
		public Copyable newInstance(EvalContext copyinfo) {
			return new CellRangeArray();
		}

		public CellRangeArray() {
			super(CellRange.class);
		}

		/**
		 * Returns an item.
		 * 
		 * @param index
		 *            Index of item.
		 * 
		 * @return the item
		 */
		public CellRange signum(int index) {
			return _array[index];
		}

		public CellRange rangeAt(int index) {
			return _array[index];
		}

		@Override
		protected void setItems(Object[] array) {
			// The base class stores the array first; the cast then throws ClassCastException for
			// anything but a CellRange[].
			super.setItems(array);

			_array = (CellRange[]) array;
		}

	}

	/**
	 * compares values.
	 * 
	 * @return 0 if the values are the same and <br>
	 *         non zero if the value are different <br>
	 */
	@Override
	public int compare(CellSink other, EvalContext info) {
		// Returns only 0 or 1, so it answers equal or not equal and gives no ordering. A
		// non-CellRange argument throws ClassCastException.
		final CellRange range = (CellRange) other;
		return left == range.left && top == range.top && right == range.right
				&& bottom == range.bottom ? 0 : 1;
	}

	@Override
	public final CellSink clone(EvalContext info) {
		return cloneWith(info);
	}

	/**
	 * Copies through newInstance, so a subclass that overrides newInstance gets clones of its own
	 * type while clone stays final.
	 */
	protected CellSink cloneWith(EvalContext info) {
		Copyable copy = newInstance(info);
		copy.copy(this, info);
		return copy;
	}

	@Override
	public Copyable newInstance(EvalContext info) {
		return new CellRange();
	}

	@Override
	public void copy(CellSink other, EvalContext info) {
		final CellRange range = (CellRange) other;
		left = range.left;
		top = range.top;
		right = range.right;
		bottom = range.bottom;
	}

	/**
	 * Clamps the range to the largest row and column indexes of a sheet.
	 */
	public void clampToBounds() {
		// Each coordinate is clamped on its own, so an inverted range (left greater than right)
		// stays inverted. The limits match the ones isInvalid checks.
		if (left < 0) {
			left = 0;
		} else if (left > Cell.MAX_ROWS - 1) {
			left = Cell.MAX_ROWS - 1;
		}

		if (right < 0) {
			right = 0;
		} else if (right > Cell.MAX_ROWS - 1) {
			right = Cell.MAX_ROWS - 1;
		}

		if (top < 0) {
			top = 0;
		} else if (top > Cell.MAX_COLUMNS - 1) {
			top = Cell.MAX_COLUMNS - 1;
		}

		if (bottom < 0) {
			bottom = 0;
		} else if (bottom > Cell.MAX_COLUMNS - 1) {
			bottom = Cell.MAX_COLUMNS - 1;
		}
	}

	/**
	 * Clamps the range to the given maximum values.
	 * 
	 * @param maxRight
	 *            largest value for left and right
	 * @param maxBottom
	 *            largest value for top and bottom
	 */
	public void clampTo(int maxRight, int maxBottom) {
		// Same independent clamping as clampToBounds, with caller-supplied maxima; an inverted
		// range stays inverted.
		if (left < 0) {
			left = 0;
		} else if (left > maxRight) {
			left = maxRight;
		}

		if (right < 0) {
			right = 0;
		} else if (right > maxRight) {
			right = maxRight;
		}

		if (top < 0) {
			top = 0;
		} else if (top > maxBottom) {
			top = maxBottom;
		}

		if (bottom < 0) {
			bottom = 0;
		} else if (bottom > maxBottom) {
			bottom = maxBottom;
		}
	}

	/**
	 * Returns true if this range contains all of the ranges in the source and
	 * the source is not empty.
	 * 
	 * @param range
	 *            the ranges to check.
	 * @return true if contains the ranges.
	 */
	@Override
	public boolean containsAll(ItemSource range) {
		// An empty source yields false, not a vacuous true. Each item must be a CellRange.
		int count = range.getCount();
		for (int i = 0; i < count; i++) {
			if (!contains(range.getItem(i))) {
				return false;
			}
		}
		return count > 0;
	}

	@Override
	public boolean isEqualToRange(RangeBase range) {
		return isEqualTo((CellRange) range);
	}

	@Override
	public boolean isEqualTo(CellRange range) {
		return left == range.left && top == range.top && right == range.right
				&& bottom == range.bottom;
	}

	/**
	 * Arguments follow the order left, top, right, bottom. A range covering the same cells with
	 * swapped corners does not match.
	 */
	public boolean hasBounds(int l, int t, int r, int b) {
		return left == l && top == t && right == r && bottom == b;
	}

	public boolean contains(RangeBase range) {
		return containsRange((CellRange) range);
	}

	/** Whether the cell at column, row lies within this range. */
	public boolean contains(int column, int row) {
		return containsPoint(row, column);
	}

	/**
	 * This method checks if range is within this range
	 * 
	 * @return true if range is within
	 */
	@Override
	public boolean containsRange(CellRange range) {
		return containsBox(range.left, range.top, range.right, range.bottom);
	}

	@Override
	public boolean containsCell(CellPosition point) {
		return containsPoint(point.getRow(), point.getColumn());
	}

	/**
	 * Checking the two corners is enough for a normalized box: if (l, t) and (r, b) lie inside,
	 * every cell between them does too.
	 */
	public boolean containsBox(int l, int t, int r, int b) {
		return containsPoint(l, t) && containsPoint(r, b);
	}


	/**
	 * This method checks if the given coordinates are within this range.
	 * 
	 * @return boolean
	 */
	@Override
	public boolean containsPoint(int i, int j) {
		// i is compared with left and right, so it is the row; j is the column.
		return isWithin(left, top, right, bottom, i, j);
	}

	/**
	 * Returns true if this range lies within the given bounds.
	 */
	public boolean isInsideBox(int l, int t, int r, int b) {
		// Bounds are inclusive on all four sides.
		return left >= l && top >= t && right <= r && bottom <= b;
	}

	@Override
	public boolean overlapsRange(int l, int t, int r, int b) {
		return overlaps(left, top, right, bottom, l, t, r, b);
	}

	/**
	 * Assign a new boundary for the range.
	 * 
	 * @param l
	 * @param t
	 * @param r
	 * @param b
	 */
	public void setBounds(int l, int t, int r, int b) {
		left = l;
		top = t;
		right = r;
		bottom = b;
	}

	/**
	 * Specify the upper left and lower right coordinates of a CellRange.
	 * 
	 * 
	 * @param topLeft
	 *            The upper left coordinate of the region.
	 * @param lowerRight
	 *            The lower right coordinate of the region.
	 */
	public void setCorners(CellPosition topLeft, CellPosition lowerRight) {
		// The row of each corner goes into left/right and the column into top/bottom. No
		// normalization is done, so a lower-right corner before the upper-left gives an inverted
		// range.
		left = topLeft.getRow();
		top = topLeft.getColumn();
		right = lowerRight.getRow();
		bottom = lowerRight.getColumn();
	}

	/**
	 * Constructs an empty object for specifying a spreadsheet range.
	 */
	public CellRange() {
	}

	protected CellRange(CellRange range, EvalContext info) {
		super(range, info);
	}

	/**
	 * Specify a range by it's location.
	 * 
	 * @param loc
	 *            The coordinate of the location as a single cell.
	 */
	public CellRange(CellPosition loc) {
		left = right = loc.row;
		top = bottom = loc.column;
	}

	/**
	 * Constructs a range covering a single cell.
	 * 
	 * @param row
	 * @param column
	 */
	public CellRange(int row, int column) {
		right = row;
		left = row;
		bottom = column;
		top = column;
	}

	/**
	 * Throws ClassCastException for any RangeBase that is not a CellRange.
	 */
	public CellRange(RangeBase range) {
		this((CellRange) range);
	}

	/**
	 * Constructs a range from its corner coordinates.
	 * 
	 * @param row1
	 * @param col1
	 * @param row2
	 * @param col2
	 */
	public CellRange(int row1, int col1, int row2, int col2) {
		// Values are stored as given. Pass row1 <= row2 and col1 <= col2, or call normalize,
		// before relying on getWidth, getHeight or containment.
		this();
		left = row1;
		top = col1;
		right = row2;
		bottom = col2;

	}

	@Override
	public final int getBottom() {
		return bottom;
	}

	@Override
	public final int getTop() {
		return top;
	}

	/**
	 * If the range spans more than one column and more than one row the range is
	 * considered to span multiple cells.
	 * 
	 * @return true if multiple columns and multiple rows
	 */
	public boolean spansMultipleCells() {
		// Both dimensions must exceed 1, so a single-row or single-column strip of many cells
		// returns false.
		return this.getWidth() > 1 && this.getHeight() > 1;
	}

	/**
	 * This method checks if both left==right and top==bottom
	 * 
	 * @return boolean
	 */
	@Override
	public boolean isSingleCell() {
		return left == right && top == bottom;
	}

	/**
	 * This method checks if top==bottom
	 * 
	 * @return boolean
	 */
	public boolean isSingleRow() {
		return top == bottom;
	}

	/**
	 * This method checks if left==right
	 * 
	 * @return boolean
	 */
	public boolean isSingleColumn() {
		return left == right;
	}

	/**
	 * Returns true if the range spans all columns.
	 */
	@Override
	public boolean spansAllColumns() {
		// Width is right - left + 1, so for a normalized range this holds only for left 0 and
		// right 1048575.
		return getWidth() == Cell.MAX_ROWS;
	}

	/**
	 * Returns true if the range spans all rows.
	 */
	@Override
	public boolean spansAllRows() {
		// Likewise true for a normalized range only when top is 0 and bottom is 16383.
		return getHeight() == Cell.MAX_COLUMNS;
	}

	/**
	 * Returns true if the range spans all columns and all rows.
	 */
	@Override
	public boolean spansAll() {
		return spansAllColumns() & spansAllRows();
	}

	public void assignFrom(RangeBase in) {
		assign((CellRange) in);
	}

	
	/**
	 * Intersects this range with the given range in place.
	 * 
	 * @param range
	 * @return true if the result is a valid range
	 */
	public boolean intersect(CellRange range) {
		return intersectInto(this, range);
	}

	void swapCols() {
		int tempLeft = left;
		left = right;
		right = tempLeft;
	}

	void swapRows() {
		int tempLeft = top;
		top = bottom;
		bottom = tempLeft;
	}

	public void union(RangeBase in) {
		unionInto(this, in);
	}

	/**
	 * This method unions the src range with the given bounds and puts the
	 * result in this range
	 * 
	 * @param l
	 * @param t
	 * @param r
	 * @param b
	 */
	public void unionWith(CellRange src, int l, int t, int r, int b) {

		// Each line reads from src only the field it writes, so src may be this range; unionBox
		// relies on that. The result is the bounding box: src (2,2,4,4) with (3,0,6,1) gives
		// (2,0,6,4).
		top = src.getTop() >= t ? t : src.getTop();
		bottom = src.getBottom() <= b ? b : src.getBottom();
		left = src.getLeft() >= l ? l : src.getLeft();
		right = src.getRight() <= r ? r : src.getRight();
	}

	/**
	 * This method unions range with the given bounds
	 * 
	 * @param l
	 * @param t
	 * @param r
	 * @param b
	 */
	public void unionBox(int l, int t, int r, int b) {
		unionWith(this, l, t, r, b);
	}

	public void assign(CellRange range) {
		left = range.left;
		top = range.top;
		right = range.right;
		bottom = range.bottom;
	}

	public void unionInto(RangeBase dest, RangeBase in) {
		unionInto((CellRange) dest, (CellRange) in);
	}

	/**
	 * The union is written into this range; dest is only read.
	 */
	public void unionInto(CellRange dest, CellRange in) {
		unionWith(dest, in.getLeft(), in.getTop(), in.getRight(), in.getBottom());
	}

	/**
	 * Intersects this Range with the given Range in place.
	 */
	public boolean intersect(RangeBase in) {
		return intersectInto(this, (CellRange) in);
	}
	
	/**
	 * Place the intersection of the dest Range and the given Range in this Range.
	 */
	public boolean intersectInto(CellRange dest, CellRange in) {
		return intersectWith(dest, in.left, in.top, in.right, in.bottom);
	}

	
	/**
	 * This method intersects the src range with the given bounds and puts the
	 * result in this range
	 * 
	 * @param l
	 * @param t
	 * @param r
	 * @param b
	 * @return true if the result is a valid range
	 */
	public boolean intersectWith(CellRange src, int l, int t, int r, int b) {

		// As in unionWith, each line reads only the field it writes, so src may be this. The
		// fields are overwritten even when the result is invalid: (0,0,2,2) with (5,5,8,8) leaves
		// left 5 > right 2 and returns false.
		top = src.top <= t ? t : src.top;
		bottom = src.bottom >= b ? b : src.bottom;
		left = src.left <= l ? l : src.left;
		right = src.right >= r ? r : src.right;

		return !isInvalid();
	}

	public boolean intersectInto(RangeBase a, RangeBase b) {
		return intersectInto((CellRange) a, (CellRange) b);
	}

	
	public static boolean isWithin(int l, int t, int r, int b, int i, int j) {

		// first check row
		if (i >= l && i <= r) {
			// then check col
			if (j >= t && j <= b) {
				return true;
			}
		}

		return false;
	}

	

	public static boolean overlaps(int l1, int t1, int r1, int b1, int l2,
			int t2, int r2, int b2) {

		boolean inside;

		// All comparisons are inclusive, so ranges sharing only an edge row or column still
		// overlap: r1 = 5 with l2 = 5 counts.
		inside = l1 <= r2;

		inside = inside && r1 >= l2;

		inside = inside && t1 <= b2;

		inside = inside && b1 >= t2;

		return inside;
	}

	/**
	 * 
	 * This method checks if this range overlaps range r
	 */
	@Override
	public boolean isInside(RangeBase r) {
		return isInside((CellRange) r);
	}

	/**
	 * 
	 * This method checks if this range overlaps range r
	 */
	@Override
	public boolean isInside(CellRange r) {
		return overlapsRange(r.left, r.top, r.right, r.bottom);
	}

	/**
	 * This method checks if the range is invalid (i.e. if out of bounds)
	 */
	public boolean isInvalid() {

		// Valid means 0 <= left <= right <= 1048575 and 0 <= top <= bottom <= 16383. An inverted
		// range is invalid even inside the limits.
		if (left < 0 || left > right || right > Cell.MAX_ROWS - 1) {
			return true;
		} else if (top < 0 || top > bottom || bottom > Cell.MAX_COLUMNS - 1) {
			return true;
		}

		return false;
	}

	/**
	 * normalize sets left, top <= right, bottom
	 */

	public void normalize() {
		// Afterwards getWidth and getHeight are at least 1.
		if (left > right) {
			swapCols();
		}
		if (top > bottom) {
			swapRows();
		}
	}

	/**
	 * Assign properties from cell to this range.
	 * 
	 * @param cell
	 *            The source cell position.
	 */
	public void setCell(CellCoord cell) {
		left = right = cell.getRow();
		top = bottom = cell.getColumn();
	}

	/**
	 * Sets this range to a single cell.
	 * 
	 * @param row
	 * @param column
	 */
	public void setSingleCell(int row, int column) {
		right = row;
		left = row;
		bottom = column;
		top = column;
	}

	/**
	 * 
	 * This method subtracts two Ranges. The result is an array of the
	 * rectangular pieces of this range left over, at most four. The array is
	 * empty if this range lies entirely within sub.
	 */
	@Override
	public CellRange[] subtract(CellRange sub) {

		int Count;

		// the scratch ranges are shared by all instances
		synchronized (scratch) {

			// The pieces are copied into fresh objects while the lock is held, because the next
			// call overwrites scratch. The length is 0 to 4, and with no overlap the single piece
			// is a copy of this range.
			Count = splitInto(sub, scratch);

			CellRange[] r = new CellRange[Count];
			for (int i = 0; i < Count; ++i) {
				r[i] = new CellRange(scratch[i]);
			}

			return r;
		}
	}

	/**
	 * This method splits a range out of this one along a.) left b.) top c.)
	 * bottom d.) right.
	 * 
	 * @param subtractedRectange
	 *            Range taken out of this range
	 * @param out
	 *            Returned data
	 * @return number of subranges
	 */
	public int splitInto(CellRange subtractedRectange, CellRange[] out) {

		// out needs at least four non-null elements. The pieces are disjoint and, with the
		// overlap, cover this range. Example: (0,0,9,9) minus (3,3,5,5) gives (0,0,2,9),
		// (3,0,5,2), (3,6,5,9), (6,0,9,9); their areas 30+9+12+40, plus the 9 removed, make 100.
		int count = 1; // we start out with one range

		// Snapshot of the original bounds. It stays valid after out[0] is changed below, even when
		// out[0] is this range.
		CellRange mainRectange = new CellRange(this);

		// the first output starts as a copy of this range
		out[0].assign(this);

		CellRange overlap = new CellRange();

		// make sure that there is and overlap
		boolean isOverlap = overlap.intersectInto(mainRectange,
				subtractedRectange);

		if (isOverlap) {

			// split out left
			if (mainRectange.getLeft() < overlap.getLeft()) {
				out[0].setRight(overlap.getLeft() - 1);
			} else {
				// With no left strip, count drops to 0 so the next piece overwrites out[0]. If no
				// piece follows, 0 is returned: this range lies fully inside the subtracted one.
				count = 0;
			}

			// split out top
			if (mainRectange.getTop() < overlap.getTop()) {

				out[count++].setBounds(overlap.getLeft(), mainRectange.getTop(),
						overlap.getRight(), overlap.getTop() - 1);
			}

			// split out bottom
			if (mainRectange.getBottom() > overlap.getBottom()) {

				out[count++].setBounds(overlap.getLeft(),
						overlap.getBottom() + 1, overlap.getRight(),
						mainRectange.getBottom());
			}

			// split out right
			if (mainRectange.getRight() > overlap.getRight()) {

				out[count++].setBounds(overlap.getRight() + 1,
						mainRectange.getTop(), mainRectange.getRight(),
						mainRectange.getBottom());
			}
		}

		return count;
	}

	/**
	 * Constructs an object for specifying a spreadsheet range based on the
	 * location of a CellRange.
	 * 
	 * 
	 * @param range
	 *            A range to reference.
	 */
	public CellRange(CellRange range) {
		assign(range);
	}

	public void transpose() {
		// Swaps the row span (left/right) with the column span (top/bottom).
		int tempLeft = left;
		left = top;
		top = tempLeft;

		int tempRight = right;
		right = bottom;
		bottom = tempRight;
	}

	public void setSingleRow(int row) {
		bottom = row;
		top = row;
	}

	/**
	 * Set bottom coordinate.
	 * 
	 * @param row
	 *            row value.
	 */
	public void setBottom(int row) {
		bottom = row;
	}

	/**
	 * Set top coordinate.
	 * 
	 * @param row
	 *            row value.
	 */
	public void setTop(int row) {
		top = row;
	}

	/**
	 * Sets top and bottom coordinates.
	 * 
	 * @param top1
	 *            row value
	 * @param bottom1
	 *            row value
	 */
	public void setRowSpan(int top1, int bottom1) {
		top = top1;
		bottom = bottom1;
	}

	/**
	 * Assigns right coordinate to range.
	 * 
	 * @param col
	 *            column value.
	 */
	public void setRight(int col) {
		right = col;
	}

	/**
	 * Assigns left coordinate to range.
	 * 
	 * @param col
	 *            column value.
	 */
	public void setLeft(int col) {
		left = col;
	}

	/**
	 * Assigns left and right coordinates to range.
	 * 
	 * @param col
	 *            column value.
	 */
	public void setSingleColumn(int col) {
		right = col;
		left = col;
	}

	/**
	 * Assigns left and right coordinates to range.
	 * 
	 * @param col1
	 *            left column value.
	 * @param col2
	 *            right column value.
	 */
	public void setColumnSpan(int col1, int col2) {
		left = col1;
		right = col2;
	}

	@Override
	public int getHeight() {
		return bottom - top + 1;
	}

	@Override
	public int getWidth() {
		return right - left + 1;
	}

	@Override
	public final int getLeft() {
		return left;
	}

	@Override
	public final int getRight() {
		return right;
	}

	/**
	 * Returns a string representation of this object, in A1 format.
	 */
	@Override
	public String toString() {
		TextBuffer out = new TextBuffer();
		ObjectCopier.formatRange(left, top, right, bottom, false, false, false,
				false, false, out);

		return out.toString();
	}

	@Override
	public void onAttach(RTree tree) {

	}

	@Override
	public void onDetach(RTree tree) {

	}

	/**
	 * The R-tree methods below compare these keys, never the raw fields.
	 */
	protected long getTopKey() {
		return OverlayHost.toLong(top);
	}

	protected long getLeftKey() {
		return OverlayHost.lowEdge(left);
	}

	protected long getBottomKey() {
		return OverlayHost.highEdgeX(bottom);
	}

	protected long getRightKey() {
		return OverlayHost.highEdgeY(right);
	}

	@Override
	public RTree.Node2 asNode() {
		return null;
	}

	@Override
	public com.mirafen.border.RTree.Item.Tag tag() {
		return null;
	}

	@Override
	public long unionAreaWith(com.mirafen.border.RTree.Item item) {
		// item must be an OverlayHost.ListHolder, else ClassCastException. Returns the key-space
		// area of the bounding box of both ranges.
		final CellRange other = ((OverlayHost.ListHolder) item).getList();

		long top= Math.min(getTopKey(), other.getTopKey());
		long left= Math.min(getLeftKey(), other.getLeftKey());
		long bottom= Math.max(getBottomKey(), other.getBottomKey());
		long right= Math.max(getRightKey(), other.getRightKey());

		return (bottom - top) * (right - left);
	}

	@Override
	public long overlapArea(com.mirafen.border.RTree.Item item) {
		final CellRange other = ((OverlayHost.ListHolder) item).getList();

		long top= Math.max(getTopKey(), other.getTopKey());
		long left= Math.max(getLeftKey(), other.getLeftKey());
		long bottom= Math.min(getBottomKey(), other.getBottomKey());
		long right= Math.min(getRightKey(), other.getRightKey());


		// Disjoint ranges give 0 rather than a negative product. Touching ranges also give 0,
		// since one factor is 0.
		if (bottom<top || right<left) {
			return 0;
		}

		return (bottom - top) * (right - left);
	}

	@Override
	public long area() {
		return (getBottomKey() - getTopKey()) * (getRightKey() - getLeftKey());
	}

	@Override
	public void visitWith(Rectangle2 rectangle2) {
		// Rectangle2.left/right take the top/bottom keys and Rectangle2.top/bottom take the
		// left/right keys. unionAreaRect, addTo, intersects and containsRect use the same crossing
		// and must stay consistent with it.
		rectangle2.left = getTopKey();
		rectangle2.top = getLeftKey();

		rectangle2.right = getBottomKey();
		rectangle2.bottom = getRightKey();
	}

	@Override
	public long unionAreaRect(Rectangle2 other) {

		final long top= Math.min(getTopKey(), other.left);
		final long left= Math.min(getLeftKey(), other.top);
		final long bottom= Math.max(getBottomKey(), other.right);
		final long right= Math.max(getRightKey(), other.bottom);

		return (bottom - top) * (right - left);
	}

	@Override
	public void addTo(Rectangle2 rectangle2) {
		rectangle2.left = Math.min(rectangle2.left, getTopKey());
		rectangle2.top = Math.min(rectangle2.top, getLeftKey());

		rectangle2.right = Math.max(rectangle2.right, getBottomKey());
		rectangle2.bottom = Math.max(rectangle2.bottom, getRightKey());
	}

	@Override
	public boolean intersects(Rectangle2 rectangle2) {
		// Comparisons are strict, so rectangles meeting only on an edge in key space do not
		// intersect; containsRect is inclusive.
		return rectangle2.left < getBottomKey() && rectangle2.top < getRightKey()
				&& rectangle2.right > getTopKey() && rectangle2.bottom > getLeftKey();
	}

	@Override
	public boolean containsRect(Rectangle2 rectangle2) {
		return rectangle2.left <= getTopKey() && rectangle2.top <= getLeftKey()
				&& rectangle2.right >= getBottomKey() && rectangle2.bottom >= getRightKey();
	}

	@Override
	public CellRange getList() {
		return this;
	}

	/**
	 * Splits this range around the given box. Returns the pieces of this
	 * range outside the box, followed by the overlap.
	 */
	public CellRangeArray excluding(int l, int t, int r, int b) {

		// Result order: the strip before r1's top, the strip after its bottom (both over this
		// range's full left..right), then the pieces left and right of r1 within r1's top..bottom,
		// and the overlap last. An empty array means the box misses this range.
		CellRangeArray array = new CellRangeArray();

		CellRange r1 = new CellRange(l, t, r, b);

		// intersect overwrites r1 with the overlap of the box and this range.
		if (r1.intersect(this)) {
			if (r1.getTop() > getTop() && r1.getTop() <= getBottom()) {
				array.add((Object) new CellRange(getLeft(), getTop(), getRight(), r1.getTop() - 1));
			}

			if (r1.getBottom() >= getTop() && r1.getBottom() < getBottom()) {
				array.add((Object) new CellRange(getLeft(), r1.getBottom() + 1, getRight(), getBottom()));
			}

			if (r1.getLeft() > getLeft() && r1.getLeft() <= getRight()) {
				array.add((Object) new CellRange(getLeft(), r1.getTop(), r1.getLeft() - 1, r1.getBottom()));
			}

			if (r1.getRight() >= getLeft() && r1.getRight() < getRight()) {
				array.add((Object) new CellRange(r1.getRight() + 1, r1.getTop(), getRight(), r1.getBottom()));
			}

			// After a successful intersect r1 lies inside this range, so the overlap is added
			// last.
			if (containsRange(r1)) {
				array.add((Object) new CellRange(r1));
				// center
			}

		}

		return array;
	}

	@Override
	public void setCoordinate(int axis, int value) {
		// Axis 0 writes left and axis 1 writes right. Any other axis throws AssertionError whether
		// or not assertions are enabled, because the throw is explicit.
		if (axis != 0 && axis != 1) {
			throw new AssertionError();
		}

		if (axis == 0) {
			left= value;
		} else {
			right= value;
		}
	}

	@Override
	public void setOtherCoordinate(int axis, int value) {
		// Axis 0 writes top and axis 1 writes bottom; other axes throw.
		if (axis != 0 && axis != 1) {
			throw new AssertionError();
		}

		if (axis == 0) {
			top= value;
		} else {
			bottom= value;
		}
	}


	// Row/column views of the bounds (rows are left/right, columns top/bottom).
	public int getFirstRow() { return left; }
	public int getLastRow() { return right; }
	public int getFirstColumn() { return top; }
	public int getLastColumn() { return bottom; }
	public int getFirstCol() { return top; }
	public int getLastCol() { return bottom; }
	public int getRowCount() { return right - left + 1; }
	public int getColumnCount() { return bottom - top + 1; }
	public void setEdges(int l, int t, int r, int b) { left = l; top = t; right = r; bottom = b; }
	public void storeLeft(int value) { left = value; }
	public void storeTop(int value) { top = value; }
	public void storeRight(int value) { right = value; }
	public void storeBottom(int value) { bottom = value; }
	/** Makes the range the single cell row, col. */
	public void setCorner(int row, int col) { left = right = row; top = bottom = col; }
	/** The range's bounds: the range itself (subclasses keep their bounds in it). */
	public CellRange getBounds() { return this; }
	/** Grows the range to hold r as well. */
	public void unionWith(RangeBase r) { union(r); }
	public boolean intersects(int l, int t, int r, int b) { return overlapsRange(l, t, r, b); }
	public boolean overlapsBox(int l, int t, int r, int b) { return overlapsRange(l, t, r, b); }
	/** Gives dest the bounds of this range. */
	public void copyInto(CellRange dest) { dest.setBounds(left, top, right, bottom); }
	/** Covers no cell. */
	public boolean isEmpty() { return left > right || top > bottom; }

	/** Moves a cell position into the range (its row into left..right, its column into top..bottom). */
	public void clampCell(CellPosition cell) {
		cell.setCoordinate(0, Math.max(left, Math.min(right, cell.getRow())));
		cell.setOtherCoordinate(0, Math.max(top, Math.min(bottom, cell.getColumn())));
	}
}
