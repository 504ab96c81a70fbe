package com.mirafen.sheet;

/**
 * An expression registered with a Spreadsheet (a selection, a pivot table): it gives the evaluator
 * that computes it and is told when to refresh, reset, commit or clear its state.
 */
public interface Expression {

	FormulaEvaluator createEvaluator();

	/** State bits of the expression. */
	short getState();

	void refresh();

	void reset();

	void commit();

	void clear();

	void release();
}
