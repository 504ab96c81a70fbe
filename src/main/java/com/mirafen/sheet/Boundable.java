package com.mirafen.sheet;

/**
 * A cell position or range whose bounds a reference parser sets, edge by edge: axis (edge) 0 is
 * the first corner, 1 the last; setCoordinate sets the row, setOtherCoordinate the column.
 */
public interface Boundable {

	void setCoordinate(int axis, int value);

	void setOtherCoordinate(int axis, int value);

	default void setRow(int edge, int row) {
		setCoordinate(edge, row);
	}

	default void setColumn(int edge, int col) {
		setOtherCoordinate(edge, col);
	}
}
