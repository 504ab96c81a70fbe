package com.mirafen.sheet;

import com.mirafen.core.Copyable;
import com.mirafen.core.EvalContext;
import com.mirafen.core.CellSink;

/**
 * A CellPosition object represents a cell reference in a worksheet.
 * <p>
 * You can use a CellPosition object to retrieve or set cells.
 * <p>
 * Coordinates start from (0,0), which is at the top left.
 */
public class CellPosition extends CellCoord implements Boundable, Copyable {
	/**
	 * Package-private so CellRange reads them directly. row pairs with a range's left/right and
	 * column with its top/bottom.
	 */
	int row, column;
	
	public void setSum(int rowDx, int colDx, CellPosition position)
	{
		// position may be this, since each field is read before it is written. Position (2,3) with
		// rowDx 1 and colDx -1 gives (3,2).
		row = rowDx + position.row;
		column = colDx + position.column;
	}
	
	public int shiftColumn(int dx)
	{
		column += dx;
		return column;
	}

	public int shiftRow(int dx)
	{
		row += dx;
		return row;
	}
	
	
	/**
	 * Clamps the CellPosition object to a range. Sets the current position to the
	 * closest cell in the range if the range does not contain the
	 * CellPosition.
	 * 
	 * 
	 * @param range
	 *            The bounds to clamp the cell to.
	 */
	public void clampToRange(RangeBase range) {
		// Row is clamped to left..right and column to top..bottom. The range should be normalized,
		// because Math.min wins when left > right. Row 10 clamped into 2..5 gives 5.
		row = Math.min(Math.max(row, range.getLeft()), range.getRight());
		column = Math.min(Math.max(column, range.getTop()), range.getBottom());
	}

	/**
	 * Return a of clone of this CellPosition object.
	 * 
	 * 
	 * @return The clone CellPosition object.
	 */
	public CellPosition duplicate() {
		return new CellPosition(row, column);
	}

	
	/**
	 * Return -1 if less than position, return 0 if same as position and 1 if
	 * greater than position.
	 * 
	 * 
	 * @param position
	 *            The position to be compared.
	 * @return The result of the comparison.
	 */
	public int compareTo(CellPosition position) {
		// Row-major order: (1,9) is less than (2,0), and the column decides only within the same
		// row.
		if (row < position.row)
			return -1;
		if (row == position.row) {
			if (column < position.column)
				return -1;
			if (column == position.column)
				return 0;
		}
		return 1;
	}

	/**
	 * Copies the position of the given value into this object.
	 */
	@Override
	public void copy(CellSink clone, EvalContext info) {
		final CellPosition other = (CellPosition) clone;
		assign(other);
	}

	public void assignFrom(CellCoord coord) {
		CellPosition position = (CellPosition) coord;

		assign(position);
	}


	public void assign(CellPosition position) {
		row = position.row;
		column = position.column;
	}

	/**
	 * Returns true if the given value refers to the same cell.
	 */
	@Override
	public boolean equals(CellSink clone) {
		// Values that are not a CellPosition throw ClassCastException.
		boolean test = isSameCell((CellPosition) clone);

		return test;
	}

	public boolean isSameCell(CellPosition position) {
		return row == position.row && column == position.column;
	}

	public boolean isSameCell(int row, int column) {
		return this.row == row && this.column == column;
	}
	
	/**
	 * Gets the column of this CellPosition.
	 * 
	 * 
	 * @return The column value at this cell.
	 */
	@Override
	public int getColumn() {
		return column;
	}

	/**
	 * Gets the row value of this CellPosition.
	 * 
	 * 
	 * @return The row value at this cell.
	 */
	@Override
	public int getRow() {
		return row;
	}

	/**
	 * Assigns a new position to this CellPosition.
	 * 
	 * @param row
	 *            The row value.
	 * @param column
	 *            The column value.
	 */
	public void setPosition(int row, int column) {
		this.row = row;
		this.column = column;
	}

	/**
	 * Sets a column of this CellPosition.
	 * 
	 * 
	 * @param column
	 *            The column value at this cell.
	 */
	public void setColumn(int column) {
		this.column = column;
	}

	/**
	 * Sets the row value of this CellPosition.
	 * 
	 * 
	 * @param row
	 *            The row value at this cell.
	 */
	public void setRow(int row) {
		this.row = row;
	}

	public void setDifference(CellPosition left, CellPosition right) {
		// Component-wise left minus right: (5,4) and (2,7) give (3,-3).
		row = left.row - right.row;
		column = left.column - right.column;
	}

	public void subtract(CellPosition position) {
		row = row - position.row;
		column = column - position.column;
	}
	
	@Override
	public void clear() {
		// nothing to clear
	}

	@Override
	public void shrink() {
		// Nothing to shrink
	}

	public CellPosition() {
	}

	public CellPosition(CellCoord coord) {
		this((CellPosition) coord);
	}

	public CellPosition(CellPosition position) {
		row = position.row;
		column = position.column;
	}

	/**
	 * Constructs a cell position in the grid.
	 * 
	 * 
	 * @param row
	 *            The row value.
	 * @param column
	 *            The column value.
	 */
	public CellPosition(int row, int column) {
		this.row = row;
		this.column = column;
	}

	@Override
	public Copyable newInstance(EvalContext info) {
		return new CellPosition();
	}

	@Override
	public final CellSink clone(EvalContext info) {
		// newInstance then copy, so a subclass overriding newInstance keeps its own type.
		Copyable copy = newInstance(info);

		copy.copy(this, info);

		return copy;
	}
	
    @Override
    public void setCoordinate(int axis, int value)
    {
    	// Only axis 0 is accepted. setCoordinate writes row and setOtherCoordinate writes column.
    	if (axis != 0) {
    		throw new AssertionError();
    	}
    	
    	row = value;
    }

	@Override
	public void setOtherCoordinate(int axis, int value)
	{
		if (axis != 0) {
			throw new AssertionError();
		}
		
		column = value;
	}


	/**
	 * Converts the object to a string.
	 * 
	 * 
	 * @return The string representation of the cell.
	 */
	@Override
	public String toString() {
		return "Row:" + row + " Col:" + column;
	}

	public int getRowIndex() {
		return getRow();
	}

	public int getColumnIndex() {
		return getColumn();
	}
}
