package com.mirafen.sheet;

/**
 * A data validation of a sheet: the area it covers, its data type and operator, and its two
 * compiled formulas (the bounds or the list).
 */
public class ValidationRule {

	public FormulaHandle formula1;
	public FormulaHandle formula2;
	public final DataValidationRecord record;
	final CellArea area;

	public ValidationRule(CellArea area, DataValidationRecord record) {
		this.area = area;
		this.record = record;
	}

	public CellArea getArea() {
		return area;
	}

	public boolean appliesTo(int row, int col) {
		return area.contains(row, col);
	}
}
