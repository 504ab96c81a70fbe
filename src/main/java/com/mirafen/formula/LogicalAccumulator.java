/*
 * Folds arguments into a logical AND or OR. Each boolean or numeric argument updates running
 * all-true and any-true flags, and setResult picks one by isAnd unless nothing arrived or an error
 * was seen.
 */
package com.mirafen.formula;

import com.mirafen.core.CellContext;
import com.mirafen.core.CellValue;

class LogicalAccumulator extends Accumulator {

	boolean allTrue;
	boolean anyTrue;
	boolean hasValue;
	boolean hasError;
	boolean isAnd;

	LogicalAccumulator(boolean isAnd) {
		this.isAnd = isAnd;
	}

	void reset() {
		allTrue = true;
		anyTrue = false;
		hasValue = false;
		hasError = false;
	}

	void accumulateCell(EvalContext calc, Cell cell) {
		if (cell.hasValue(calc)) {
			boolean arg = cell.isNonZero();
			allTrue = allTrue && arg;
			anyTrue = anyTrue || arg;
			hasValue = true;
		} else {
			hasError = true;
		}
	}

	void accumulateValue(CellContext ctx, CellValue val) {
		// Values that are neither boolean, number nor error, such as text, leave every flag
		// unchanged.
		if (val.isBool() || val.isNumber()) {
			boolean arg = val.isNonZero();
			allTrue = allTrue && arg;
			anyTrue = anyTrue || arg;
			hasValue = true;
		} else if (val.isError()) {
			hasError = true;
		}
	}

	void setResult(Cell resultCell) {
		if (!hasValue || hasError) {
			resultCell.setError((short) 3);
		} else {
			resultCell.setBool(isAnd ? allTrue : anyTrue);
		}
	}
}
