package com.mirafen.sheet;

import com.mirafen.core.CellValue;

/**
 * An autofilter record (BIFF AUTOFILTER) as read: the column of the filter range it applies to,
 * whether its two conditions are joined with AND, and the two conditions (operator and value).
 * Operator 0 means no condition; 2 is "equals", 5 "not equals".
 */
public class FilterRecord {

	private final int column;
	private final boolean joined;
	private final short firstOperator;
	private final CellValue firstValue;
	private final short secondOperator;
	private final CellValue secondValue;

	public FilterRecord(int column, boolean joined, short firstOperator, CellValue firstValue,
			short secondOperator, CellValue secondValue) {
		this.column = column;
		this.joined = joined;
		this.firstOperator = firstOperator;
		this.firstValue = firstValue;
		this.secondOperator = secondOperator;
		this.secondValue = secondValue;
	}

	/** Position of the filtered column within the filter range. */
	public int getColumn() {
		return column;
	}

	public boolean isJoined() {
		return joined;
	}

	public short getFirstOperator() {
		return firstOperator;
	}

	public CellValue getFirstValue() {
		return firstValue;
	}

	public short getSecondOperator() {
		return secondOperator;
	}

	public CellValue getSecondValue() {
		return secondValue;
	}
}
