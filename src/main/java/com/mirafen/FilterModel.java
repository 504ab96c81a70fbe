/*
 * Filter state and operations for one column: its unique values and their colors, the set of shown
 * value indices, number, text, top-N and period filters, and sorting. Callers read values by index
 * and apply filters through methods that may throw CellException.
 */
package com.mirafen;

public interface FilterModel
{

	public void clearFilter() throws CellException;

	public String getColumnName();

	public int getUniqueCount();

	public String getUniqueValue(int index);

	public int getFillColorCount();

	public int getFillColor(int index);

	public int getFontColorCount();

	public int getFontColor(int index);

	/**
	 * Items are indices into the unique values; FilterDialog passes each checked row's position
	 * minus one.
	 */
	public void applyShownItems(int[] items) throws CellException;

	/**
	 * FilterDialog treats null as no filter and an empty array as every value hidden.
	 */
	public int[] getShownItems();

	/**
	 * FilterMenu builds a single condition by passing None and a dummy value as the second
	 * operator and value.
	 */
	public void applyNumberFilter(ComparisonOperator operator1, double value1,
			ComparisonOperator operator2, double value2, boolean andCondition) throws CellException;

	public void applyTextFilter(ComparisonOperator operator1, String value1,
			ComparisonOperator operator2, String value2, boolean andCondition) throws CellException;

	/**
	 * @param top      Top 10 = true, Bottom 10 = false
	 * @param value    10
	 * @param percent  Top 10 items : percent=false, Top 10% : percent = true
	 */
	public void applyTopItems(boolean top, int value, boolean percent) throws CellException;

	public void applyPeriodFilter(int period) throws CellException;

	public int getFilterColor();

	public boolean isFilterNumber();

	public double getFilterAverage();

	public int getFilterType();

	public String getFilterValue1();

	public String getFilterValue2();

	/**
	 * @param ascending true : ascending false: descending
	 */
	public void sortItems(boolean ascending) throws CellException;

	/**
	 * Operators for the number and text filters; None marks an unused second condition.
	 */
	static enum ComparisonOperator
	{
		None, LessThan, Equal, LessThanOrEqual, GreaterThan, NotEqual, GreaterThanOrEqual
	}
}
