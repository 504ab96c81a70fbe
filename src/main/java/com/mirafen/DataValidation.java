package com.mirafen;

import com.mirafen.sheet.DataValidationRecord;

/**
 * Represents data validation settings for a range in a worksheet.<br>
 * <br>
 * Using this class you can set up a range so that only specific values can be
 * entered into a cell.
 */
public class DataValidation {

	// Constants for Type

	/**
	 * accept any kind of information
	 */
	public static int eAny = 0;

	/**
	 * accept integer numeric value
	 */
	public static int eInteger = 1;

	/**
	 * accept simple decimal numeric value
	 */
	public static int eDecimal = 2;

	/**
	 * accept only validation condition specified by the user
	 */
	public static int eUser = 3;

	/**
	 * accept only dates
	 */
	public static int eDate = 4;

	/**
	 * accept only time
	 */
	public static int eTime = 5;

	/**
	 * character limit length
	 */
	public static int eTextLength = 6;

	/**
	 * use formula to validate editing
	 */
	public static int eFormula = 7;

	// Constants for Error Style

	/**
	 * restrict users to validated information
	 */
	public static int eStop = 0;

	/**
	 * allow entering invalid information but produce warning
	 */
	public static int eWarning = 1;

	/**
	 * always allow entering information
	 */
	public static int eInfo = 2;

	// Constants for Operator

	/**
	 * Between specified range limits
	 */
	public static int eBetween = 0;

	/**
	 * non in between specified range limits
	 */
	public static int eNotBetween = 1;

	/**
	 * equal formula result must be equal to specified value
	 */
	public static int eEqual = 2;

	/**
	 * not equal to formula result must be not equal to speficided value
	 */
	public static int eNotEqual = 3;

	/**
	 * greater then specific value
	 */
	public static int eGreater = 4;

	/**
	 * less then specific value
	 */
	public static int eLess = 5;

	/**
	 * greater or equal to specific value
	 */
	public static int eGreaterOrEqual = 6;

	/**
	 * less or equal to specific value
	 */
	public static int eLessOrEqual = 7;

	/**
	 * This is the only state; every getter and setter forwards to this record.
	 */
	private DataValidationRecord record;

	/**
	 * Package-private, so instances come only from within com.mirafen. The record is kept as given.
	 */
	DataValidation(DataValidationRecord dvRecord) {
		record = dvRecord;
	}

	DataValidationRecord getRecord() {
		return record;
	}

	/**
	 * Returns the type of data validation
	 * 
	 * @return Type of data validation constant, one of eAny, eDate, eDecimal,
	 *         eFormula, eInteger, eTextLength, eTime or eUser.
	 */
	public int getType() {
		return record.getDataType();
	}

	/**
	 * Sets the type of data validation
	 * 
	 * @param dataType
	 *            type of data validation constant, one of eAny, eDate, eDecimal,
	 *            eFormula, eInteger, eTextLength, eTime or eUser.
	 */
	public void setType(int dataType) {
		// Passed through without a range check, so the record receives any int, not only eAny to
		// eFormula.
		record.setDataType(dataType);
	}

	/**
	 * Returns the type of operator (validation criteria)
	 * 
	 * @return Operator type constant, one of eBetween, eEqual,eGreater,
	 *         eGreaterOrEqual, eLess, eLessOrEqual or eNotEqual.
	 */
	public int getOperator() {
		return record.getOperator();
	}


	/**
	 * Sets the type of operator (validation criteria)
	 * 
	 * @param operator
	 *            one of eBetween, eEqual,eGreater, eGreaterOrEqual, eLess,
	 *            eLessOrEqual or eNotEqual.
	 */
	public void setOperator(int operator) {
		// Operator codes start at eBetween = 0, unlike ConditionFormat, where 0 is OperatorNone
		// and Between is 1. For example, eEqual is 2 here but OperatorEqual is 3 there.
		record.setOperator(operator);
	}

	/**
	 * Gets the alert style for invalid data
	 * 
	 * @return one of eInfo, eStop or eWarning.
	 */
	public int getErrorStyle() {
		return record.getErrorStyle();
	}

	/**
	 * Sets the alert style for invalid data
	 * 
	 * @param errorStyle
	 *            one of eInfo, eStop or eWarning constants.
	 */
	public void setErrorStyle(int errorStyle) {
		// Error style codes are eStop = 0, eWarning = 1 and eInfo = 2. No check is made before the
		// record stores the value.
		record.setErrorStyle(errorStyle);
	}

	/**
	 * Gets the form of the first data validation criteria
	 * 
	 * @return first data validation criteria
	 */
	public String getFormula1() {
		return record.getFormula1();
	}

	/**
	 * Sets the form of the first data validation criteria. The usage depends on
	 * type and comparison operator:
	 * <ul>
	 * <li>eAny, eFormula then the string is not used
	 * <li>eDate, eDecimal, eInteger, eTextLength then the string can be one of
	 * these forms:-
	 * <ul>
	 * <li>Numeric, e.g. 34.
	 * <li>String, e.g. "1/1/04"
	 * <li>Reference to a cell or range, e.g. "Sheet1!C2"
	 * </ul>
	 * <li>If type is eTime then the string can be one of these forms:-
	 * <ul>
	 * <li>Numeric, e.g. 0.5.
	 * <li>String, e.g. "10:05"
	 * <li>Reference to a cell or range, e.g. "Sheet1!C2"
	 * </ul>
	 * <li>If type is eUser and
	 * <ul>
	 * <li>Comparison operator is eEqual, eNotEqual, eGreater, eLess,
	 * eGreaterOrEqual and eLessOrEqual then this string contains the operator
	 * value.
	 * <li>eBetween, eNotBetween then the first string is the lowe range
	 * </ul>
	 * </ul>
	 * 
	 * @param text
	 *            formula to set.
	 */
	public void setFormula1(String text) throws CellException {
		// Text the record rejects surfaces as CellException. Nothing is changed here before the
		// record is called.
		record.setFormula1(text);
	}

	/**
	 * Gets the form of second data validation criteria
	 * 
	 * @return second data validation criteria
	 */
	public String getFormula2() {
		return record.getFormula2();
	}

	/**
	 * Sets the form of the second data validation criteria. The usage depends
	 * on type and comparison operator:
	 * <ul>
	 * <li>eAny, eFormula then the string is not used
	 * <li>eDate, eDecimal, eInteger, eTextLength then the string can be one of
	 * these forms:-
	 * <ul>
	 * <li>Numeric, e.g. 34.
	 * <li>String, e.g. "1/1/04"
	 * <li>Reference to a cell or range, e.g. "Sheet1!C2"
	 * </ul>
	 * <li>If type is eTime then the string can be one of these forms:-
	 * <ul>
	 * <li>Numeric, e.g. 0.5.
	 * <li>String, e.g. "10:05"
	 * <li>Reference to a cell or range, e.g. "Sheet1!C2"
	 * </ul>
	 * <li>If type is eUser and
	 * <ul>
	 * <li>Comparison operator is eEqual, eNotEqual, eGreater, eLess,
	 * eGreaterOrEqual and eLessOrEqual then this string is ignored
	 * <li>eBetween, eNotBetween then this string is the higher range
	 * </ul>
	 * </ul>
	 * 
	 * @param text
	 *            to set.
	 */
	public void setFormula2(String text) throws CellException {
		// Same contract as setFormula1. For eBetween and eNotBetween this value is the upper
		// limit.
		record.setFormula2(text);
	}

	/**
	 * Gets the text for an error message box.
	 * 
	 * @return The text to display in the error message box.
	 */
	public String getErrorBoxText() {
		return record.getErrorBoxText();
	}

	/**
	 * Sets the text for an error message box.
	 * 
	 * @param errorBoxText
	 *            The text to display in the error message box.
	 */
	public void setErrorBoxText(String errorBoxText) {
		// Stored on the record as given, with no length or null check here.
		record.setErrorBoxText(errorBoxText);
	}

	/**
	 * Gets the text for an error message box title.
	 * 
	 * @return The text to display in the error message box title.
	 */
	public String getErrorBoxTitle() {
		return record.getErrorBoxTitle();
	}

	/**
	 * Sets the text for an error message box title.
	 */
	public void setErrorBoxTitle(String errorBoxTitle) {
		record.setErrorBoxTitle(errorBoxTitle);
	}

	/**
	 * Gets the text for an prompt message box.
	 * 
	 * @return The text to display in prompt message box.
	 */
	public String getPromtBoxText() {
		return record.getPromptBoxText();
	}

	/**
	 * Sets the text for a prompt message box.
	 */
	public void setPromtBoxText(String promtBoxText) {
		record.setPromptBoxText(promtBoxText);
	}

	/**
	 * Gets the text for an prompt message box title.
	 * 
	 * @return The text to display in prompt message box title.
	 */
	public String getPromtBoxTitle() {
		return record.getPromptBoxTitle();
	}

	/**
	 * Sets the text for a prompt message box title.
	 */
	public void setPromtBoxTitle(String promtBoxTitle) {
		record.setPromptBoxTitle(promtBoxTitle);
	}

	/**
	 * Forwards the record's flag unchanged; this class adds no logic to it.
	 */
	public boolean isStringToken() {
		return record.isStringToken();
	}

}
