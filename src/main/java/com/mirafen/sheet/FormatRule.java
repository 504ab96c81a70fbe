package com.mirafen.sheet;

import com.mirafen.core.EvalContext;

import java.util.ArrayList;

/**
 * A conditional format rule: a type, an operator, up to two condition formulas and the format
 * applied when the rule holds.
 */
public class FormatRule {

	/** A condition of a rule: its compiled formula. */
	public static class Condition {
		public FormulaHandle formula;

		public Condition() {
		}

		public Condition(FormulaHandle formula) {
			this.formula = formula;
		}
	}

	public final Condition condition1 = new Condition();
	public final Condition condition2 = new Condition();
	/** 1 a cell value comparison, 2 a formula. */
	public short type = 1;
	public short operator;
	public ShapeRecord format;

	public FormatRule() {
	}

	public FormatRule(FormatRule other) {
		condition1.formula = other.condition1.formula;
		condition2.formula = other.condition2.formula;
		type = other.type;
		operator = other.operator;
		format = other.format;
	}

	/** Same type, operator, formulas and format. */
	public boolean sameAs(FormatRule other) {
		return other != null && type == other.type && operator == other.operator
				&& condition1.formula == other.condition1.formula && condition2.formula == other.condition2.formula
				&& format == other.format;
	}

	/**
	 * Whether the rule holds for the cell at row, col: a formula rule when its formula is true
	 * there, a value rule when the cell's number compares to the conditions by the operator (1
	 * between, 2 not between, 3 equal, 4 not equal, 5 greater, 6 less, 7 at least, 8 at most), the
	 * conditions evaluated relative to the cell.
	 */
	public boolean matches(Cell sheet, int row, int col) {
		if (condition1.formula == null)
			return false;
		Workbook book = sheet.getWorkbook();
		com.mirafen.core.CellValue first = book.formulaEngine.evaluate(condition1.formula, sheet, row, col, false)
				.valueAt(0, false, false);
		if (type == 2)
			return first.isTrue(book.getContext());
		CellData data = sheet.getCell(row, col);
		if (data == null || !data.isNumber() || !first.isNumber())
			return false;
		double v = data.number, a = first.rawNumber();
		double b = operator < 3 && condition2.formula != null ? book.formulaEngine
				.evaluate(condition2.formula, sheet, row, col, false).valueAt(0, false, false).rawNumber() : a;
		switch (operator) {
		case 1: return v >= Math.min(a, b) && v <= Math.max(a, b);
		case 2: return v < Math.min(a, b) || v > Math.max(a, b);
		case 3: return v == a;
		case 4: return v != a;
		case 5: return v > a;
		case 6: return v < a;
		case 7: return v >= a;
		case 8: return v <= a;
		default: return false;
		}
	}

	/** The rules of a format group, in priority order. */
	public static class RuleList {
		private final ArrayList<FormatRule> rules = new ArrayList<FormatRule>();

		public int size() {
			return rules.size();
		}

		public FormatRule get(int index) {
			return rules.get(index);
		}

		public void add(FormatRule rule) {
			rules.add(rule);
		}

		public void set(int index, FormatRule rule) {
			rules.set(index, rule);
		}

		public FormatRule remove(int index) {
			return rules.remove(index);
		}

		/** A list of copies of the rules (formulas are shared until rewritten). */
		public Object clone(EvalContext context) {
			RuleList copy = new RuleList();
			for (FormatRule r : rules) {
				copy.rules.add(new FormatRule(r));
			}
			return copy;
		}

		public boolean equals(RuleList other) {
			if (other == null || other.rules.size() != rules.size()) {
				return false;
			}
			for (int i = 0; i < rules.size(); i++) {
				if (!rules.get(i).sameAs(other.rules.get(i))) {
					return false;
				}
			}
			return true;
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof RuleList && equals((RuleList) o);
		}

		@Override
		public int hashCode() {
			return rules.size();
		}
	}
}
