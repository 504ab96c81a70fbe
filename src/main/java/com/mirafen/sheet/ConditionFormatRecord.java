package com.mirafen.sheet;

import com.mirafen.CellException;

/**
 * A conditional format as the public ConditionFormat edits it: the sheet it belongs to, its type
 * (1 cell value, 2 formula), the comparison operator, the two condition formulas (as references
 * kept relative to the anchor they were entered at) and the format applied when it holds.
 */
public class ConditionFormatRecord {

	final Cell sheet;
	public FormulaRef first;
	public FormulaRef second;
	private short type = 1;
	private short operator;
	private ShapeRecord format = new ShapeRecord();

	public ConditionFormatRecord(Cell sheet) {
		this.sheet = sheet;
	}

	public Cell getSheet() {
		return sheet;
	}

	public short getType() {
		return type;
	}

	public void setType(short type) {
		this.type = type;
	}

	public short getOperator() {
		return operator;
	}

	public void setOperator(short operator) {
		this.operator = operator;
	}

	public ShapeRecord getFormat() {
		return format;
	}

	public void setFormat(ShapeRecord format) {
		this.format = format != null ? format : new ShapeRecord();
	}

	/** The first formula as text, relative to row, col; null when there is none. */
	public String getFormula1(int row, int col) {
		return first == null ? null : FormulaRef.formatReference(sheet.workbook, first.target, col, row, sheet.workbook.getSettings());
	}

	public String getFormula2(int row, int col) {
		return second == null ? null : FormulaRef.formatReference(sheet.workbook, second.target, col, row, sheet.workbook.getSettings());
	}

	/** Parses the first formula, entered for the anchor row, col; null removes it. */
	public void setFormula1(String text, int row, int col) throws CellException {
		first = refFor(first, text, row, col);
	}

	public void setFormula2(String text, int row, int col) throws CellException {
		second = refFor(second, text, row, col);
	}

	private FormulaRef refFor(FormulaRef ref, String text, int row, int col) throws CellException {
		if (text == null) {
			return null;
		}
		Reference target = FormulaRef.parseReference(sheet.workbook, text, col, row, sheet.workbook.getSettings());
		FormulaRef result = ref != null ? ref : new FormulaRef();
		result.setTarget(target);
		return result;
	}
}
