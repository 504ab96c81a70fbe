package com.mirafen.sheet;

import com.mirafen.core.CellValue;
import com.mirafen.core.TextBuffer;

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

	/**
	 * Whether the entry typed into the cell at row, col satisfies the data type and the operator
	 * against formula1 (and formula2 for between and not between), evaluated at that cell; for a
	 * list, whether it is one of the items of formula1.
	 */
	public boolean accepts(Cell sheet, int row, int col, String entry) throws RefException {
		int type = record.getDataType();
		// eAny and eFormula use neither formula
		if (type == 0 || type == 7)
			return true;
		if (type == 3)
			return listed(sheet, row, col, entry.trim());
		double v;
		if (type == 6) {
			v = entry.length();
		} else {
			try {
				v = Double.parseDouble(entry.trim());
			} catch (NumberFormatException notANumber) {
				// else as the cell reads the entry: a date, a time, grouping, a percent...
				CellValue value = new CellValue();
				if (!value.parseText(sheet.getWorkbook().getContext(), new TextBuffer().setString(entry.trim()), null))
					return false;
				v = value.number;
			}
			if (type == 1 && v != Math.rint(v))
				return false;
		}
		int op = record.getOperator();
		double a = bound(sheet, row, col, record.getFormula1());
		double b = op < 2 ? bound(sheet, row, col, record.getFormula2()) : 0;
		switch (op) {
		case 0: return v >= a && v <= b;
		case 1: return v < a || v > b;
		case 2: return v == a;
		case 3: return v != a;
		case 4: return v > a;
		case 5: return v < a;
		case 6: return v >= a;
		default: return v <= a;
		}
	}

	/** Whether the entry is one of the list's items: of a quoted text, the parts between commas; else the cells' values. */
	private boolean listed(Cell sheet, int row, int col, String entry) throws RefException {
		Workbook book = sheet.getWorkbook();
		CellFormat2 list = book.formulaEngine.evaluate(record.getFormula1(), sheet, row, col, false, book.getSettings());
		for (int i = 0; i < list.valueCount(false, false); i++) {
			CellValue value = list.valueAt(i, false, false);
			TextBuffer text = new TextBuffer();
			if (value != null)
				value.fillText(text, book.getContext());
			for (String item : record.isStringToken() ? text.toString().split(",") : new String[] { text.toString() })
				if (item.trim().equalsIgnoreCase(entry))
					return true;
		}
		return false;
	}

	private static double bound(Cell sheet, int row, int col, String formula) throws RefException {
		Workbook book = sheet.getWorkbook();
		return book.formulaEngine.evaluate(formula, sheet, row, col, false, book.getSettings()).valueAt(0, false, false)
				.rawNumber();
	}
}
