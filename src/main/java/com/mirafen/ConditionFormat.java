package com.mirafen;

import com.mirafen.sheet.ConditionFormatRecord;

/**
 * Represents a conditional format for a range in a worksheet.<br>
 * <br>
 * If you define a conditional format for a range then the format is applied to
 * all of the cells in the range which match conditions defined in the
 * ConditionFormat object.<br>
 * <br>
 * A conditional format may be applied to cells based upon the value of each
 * cell in the range, or you can apply the format to the entire range based upon
 * the value of a formula.
 */
public class ConditionFormat {

	// constants for setType function, specifies if a cell format or formula is
	// used for format

	/**
	 * no format tyep
	 */
	public final static short TypeNone = 0;

	/**
	 * use a cell for propertes
	 */
	public final static short TypeCell = 1;

	/**
	 * use a formula for properties
	 */
	public final static short TypeFormula = 2;

	// constants for setOperator function, specifies the action conditional
	// formatting performs

	/**
	 * no operator
	 */
	public final static short OperatorNone = 0;

	/**
	 * the cell is between two values
	 */
	public final static short OperatorBetween = 1;

	/**
	 * the cell is not between two values
	 */
	public final static short OperatorNotBetween = 2;

	/**
	 * the cell is equal to a value
	 */
	public final static short OperatorEqual = 3;

	/**
	 * the cell is not equal to a value
	 */
	public final static short OperatorNotEqual = 4;

	/**
	 * the cell is greater than a value
	 */
	public final static short OperatorGreaterThan = 5;

	/**
	 * the cell is less than a value
	 */
	public final static short OperatorLessThan = 6;

	/**
	 * the cell is greater than or equal to a value
	 */
	public final static short OperatorGreaterThanOrEqual = 7;

	/**
	 * the cell is less than or equal to a value
	 */
	public final static short OperatorLessThanOrEqual = 8;

	/**
	 * All state lives in this record; every accessor below reads or writes it directly, so this
	 * object keeps no separate copy that could fall out of step.
	 */
	private ConditionFormatRecord formatRecord;

	/**
	 * Package-private, so code outside com.mirafen can receive a ConditionFormat but cannot create
	 * one. The record is stored as given, with no null check.
	 */
	ConditionFormat(ConditionFormatRecord format) {
		formatRecord = format;
	}

	ConditionFormatRecord getFormatRecord() {
		return formatRecord;
	}

	/**
	 * Returns the format for this conditional format.
	 * 
	 * @return {@link CellFormat} object associated with the
	 *         <code>ConditionFormat</code>.
	 */
	public CellFormat getCellFormat() {
		// A new CellFormat is built from the record's format on every call, so two calls never
		// return the same object.
		return new CellFormat(formatRecord.getFormat());
	}

	/**
	 * Sets the format for cells in the range which match the condition.
	 * 
	 * @param cfmt
	 *            the format to use for the area.
	 */
	public void setCellFormat(CellFormat cfmt) throws Exception {
		// A null cfmt throws NullPointerException before the record is touched. Exceptions raised
		// by the record pass straight through.
		formatRecord.setFormat(cfmt.getFormat());
	}

	/**
	 * Returns the type of format setting to use for this
	 * <code>ConditionFormat</code> object
	 * 
	 * @return Format type: TypeNone, TypeCell, or TypeFormula
	 */
	public short getType() {
		return formatRecord.getType();
	}

	/**
	 * Sets the type of format setting to use for this
	 * <code>ConditionFormat</code> object
	 * 
	 * @param type
	 *            The format type: TypeNone, TypeCell, or TypeFormula
	 */
	public void setType(short type) {
		// No range check is made here: any short reaches the record, including values outside
		// TypeNone to TypeFormula.
		formatRecord.setType(type);
	}

	/**
	 * Returns the type of operator (validation criteria)
	 * 
	 * @return Comparison operator: OperatorNone, OperatorBetween,
	 *         OperatorNotBetween, OperatorEqual, OperatorNotEqual,
	 *         OperatorGreaterThan, OperatorLessThan, OperatorGreaterThanOrEqual
	 *         or OperatorLessThanOrEqual
	 */
	public short getOperator() {
		return formatRecord.getOperator();
	}

	/**
	 * Sets the type of operator (validation criteria)
	 * 
	 * @param operator
	 *            Comparison operator: OperatorNone, OperatorBetween,
	 *            OperatorNotBetween, OperatorEqual, OperatorNotEqual,
	 *            OperatorGreaterThan, OperatorLessThan,
	 *            OperatorGreaterThanOrEqual or OperatorLessThanOrEqual
	 */
	public void setOperator(short operator) {
		// These codes are OperatorNone = 0 and OperatorBetween = 1, while DataValidation uses
		// eBetween = 0. The two sets are not interchangeable, and mixing them shifts every
		// operator by one.
		formatRecord.setOperator(operator);
	}

	/**
	 * Returns the form of the first data validation criteria
	 * 
	 * @return data validation criteria
	 */
	public String getFormula1(int row, int col) throws Exception {
		// row and col go to the record unchanged. The text returned is whatever the record
		// produces for that anchor.
		return formatRecord.getFormula1(row, col);
	}

	/**
	 * Sets the form of the first data validation criteria. The usage depends on
	 * the condition comparison operator:
	 * <ul>
	 * <li>OperatorNone the string is not used
	 * <li>OperatorEqual, OperatorNotEqual, OperatorGreaterThan,
	 * OperatorLessThan, OperatorGreaterThanOrEqual and
	 * OperatorLessThanOrEqualthe the string contains the operator value.
	 * <li>OperatorBetween, OperatorNotBetweenthe first string is the lower
	 * range
	 * </ul>
	 * This string can be one of these forms:-
	 * <ul>
	 * <li>Numeric, e.g. 34.
	 * <li>String, e.g. "text"
	 * <li>If a quoted string does not start with percent, but ends with percent
	 * character then the string is matched as beginning of the string.
	 * <li>If a quoted string starts with percent but does not end with
	 * percentthen the string is matched as end of the string.
	 * <li>If a quoted string both starts and ends with percent, then the string
	 * is substring match criterion.
	 * </ul>
	 * 
	 * @param row
	 *            The starting row of the validation range.
	 * 
	 * @param col
	 *            the starting column of the validation range.
	 */
	public void setFormula1(String formula, int row, int col) throws Exception {
		// The formula and its anchor row and col go to the record together. Errors raised there
		// propagate to the caller.
		formatRecord.setFormula1(formula, row, col);
	}

	/**
	 * Returns the form of second data validation criteria
	 * 
	 * @return data validation criteria
	 */
	public String getFormula2(int row, int col) throws Exception {
		return formatRecord.getFormula2(row, col);
	}

	/**
	 * Sets the form of second data validation criteria. The usage depends on
	 * the condition comparison operator:
	 * <ul>
	 * <li>OperatorNone the string is not used
	 * <li>OperatorEqual, OperatorNotEqual, OperatorGreaterThan,
	 * OperatorLessThan, OperatorGreaterThanOrEqual and OperatorLessThanOrEqual
	 * the the string is ignored
	 * <li>OperatorBetween, OperatorNotBetween the first string is the lower
	 * range
	 * </ul>
	 * This string can be one of these forms:-
	 * <ul>
	 * <li>Numeric, e.g. 34.
	 * <li>String, e.g. "text"
	 * <li>If a quoted string does not start with percent, but ends with percent
	 * character then the string is matched as beginning of the string.
	 * <li>If a quoted string starts with percent but does not end with percent
	 * then the string is matched as end of the string.
	 * <li>If a quoted string both starts and ends with percent, then the string
	 * is substring match criterion.
	 * </ul>
	 * 
	 * @param row
	 *            the starting row of the validation range
	 * 
	 * @param col
	 *            the starting column of the validation range.
	 */
	public void setFormula2(String formula, int row, int col) throws Exception {
		formatRecord.setFormula2(formula, row, col);
	}

}
