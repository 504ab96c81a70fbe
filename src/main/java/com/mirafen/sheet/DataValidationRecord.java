package com.mirafen.sheet;

/**
 * The settings of a data validation: the allowed data type, the comparison operator, the error
 * style, the two formula texts, and the texts of the error and prompt boxes.
 */
public class DataValidationRecord {

	private int dataType;
	private int operator;
	private int errorStyle;
	private String formula1;
	private String formula2;
	private String errorBoxText;
	private String errorBoxTitle;
	private String promptBoxText;
	private String promptBoxTitle;

	public int getDataType() {
		return dataType;
	}

	public void setDataType(int dataType) {
		this.dataType = dataType;
	}

	public int getOperator() {
		return operator;
	}

	public void setOperator(int operator) {
		this.operator = operator;
	}

	public int getErrorStyle() {
		return errorStyle;
	}

	public void setErrorStyle(int errorStyle) {
		this.errorStyle = errorStyle;
	}

	public String getFormula1() {
		return formula1;
	}

	public void setFormula1(String formula1) {
		this.formula1 = formula1;
	}

	public String getFormula2() {
		return formula2;
	}

	public void setFormula2(String formula2) {
		this.formula2 = formula2;
	}

	public String getErrorBoxText() {
		return errorBoxText;
	}

	public void setErrorBoxText(String text) {
		this.errorBoxText = text;
	}

	public String getErrorBoxTitle() {
		return errorBoxTitle;
	}

	public void setErrorBoxTitle(String title) {
		this.errorBoxTitle = title;
	}

	public String getPromptBoxText() {
		return promptBoxText;
	}

	public void setPromptBoxText(String text) {
		this.promptBoxText = text;
	}

	public String getPromptBoxTitle() {
		return promptBoxTitle;
	}

	public void setPromptBoxTitle(String title) {
		this.promptBoxTitle = title;
	}

	/** A list given as a quoted string of items ("a,b,c") rather than as a reference. */
	public boolean isStringToken() {
		String f = formula1;
		return f != null && f.length() >= 2 && f.charAt(0) == '"' && f.charAt(f.length() - 1) == '"';
	}
}
