package com.mirafen.formula;

import com.mirafen.sheet.CopyContext;

/**
 * Stands in front of a multi-valued token (an operator or call on arrays or ranges) in an
 * argument that takes arrays: the token is evaluated in array mode, where it works on the
 * elements of its array and range operands as in an array formula.
 */
public class MultiCellFormula extends FormulaToken {
	int cellCount;

	@Override
	public FormulaToken copy(CopyContext copyContext) {
		return new MultiCellFormula(cellCount);
	}

	public MultiCellFormula(int cellCount) {
		super((short) 0, 0);
		this.cellCount = cellCount;
	}

	@Override
	public void evaluate(EvalContext evalContext) throws InterruptedException {
		boolean arrayMode = evalContext.arrayMode;
		evalContext.arrayMode = true;
		evalContext.currentToken = successor;
		try {
			successor.evaluate(evalContext);
		} finally {
			evalContext.arrayMode = arrayMode;
		}
	}

	/** The marker has no text of its own. */
	@Override
	public void render(FormulaParser formulaParser) {
	}

	@Override
	public void writeRecord(RecordBuffer recordBuffer) {
	}
}
