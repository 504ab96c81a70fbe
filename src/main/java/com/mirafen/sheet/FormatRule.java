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
