/*
 * Tracks the largest number across directly supplied cells and range values, together with a count
 * and the first error met. Direct text or boolean cells must pass checkValue, and empty direct
 * cells count as 0. In ranges, text counts as 0 and booleans count with their number. setResult
 * reports the first error, otherwise 0 when nothing was counted, otherwise the maximum.
 */
package com.mirafen.formula;

import com.mirafen.core.CellContext;
import com.mirafen.core.CellValue;

class MaxAggregate extends Accumulator {
	double max;

	int count;

	short errorCode;

	public void accumulateRange(EvalContext evalContext, Cell[] cells, int index,
			int argCount) {
		evalContext.runAccumulator(this, argCount, index, true);
	}

	@Override
	void reset() {
		// Starts at the most negative finite double so that any number replaces it.
		this.max = -1.7976931348623157E308;
		this.count = 0;
		this.errorCode = 0;
	}

	@Override
	void accumulateCell(EvalContext evalContext, Cell cell) {
		if (!cell.isNumber()) {
			if (cell.isText() || cell.isBool()) {
				if (!cell.checkValue(evalContext)) {
					// Only the first error is kept, and later errors leave errorCode unchanged.
					if (this.errorCode == 0) {
						this.errorCode = (short) cell.number;
					}
					return;
				}
			} else if (cell.isError()) {
				if (this.errorCode == 0) {
					this.errorCode = (short) cell.number;
				}
				return;
			} else {
				// Other non-empty kinds are skipped without counting, while an empty cell is
				// counted as 0.
				if (!cell.isEmpty()) {
					return;
				}
				cell.number = 0.0;
			}
		}
		if (cell.number > this.max) {
			this.max = cell.number;
		}
		++this.count;
	}

	@Override
	void accumulateValue(CellContext cellContext, CellValue cellValue) {
		if (cellValue.isNumber()) {
			if (cellValue.number > this.max) {
				this.max = cellValue.number;
			}
			++this.count;
		} else if (cellValue.isText()) {
			// Example: a range holding -5 and a text value gives max -5, and the text then lifts
			// it to 0.
			if (this.max < 0.0) {
				this.max = 0.0;
			}
			++this.count;
		} else if (cellValue.isBool()) {
			if (cellValue.number > this.max) {
				this.max = cellValue.number;
			}
			++this.count;
		} else if (cellValue.isError() && this.errorCode == 0) {
			this.errorCode = (short) cellValue.number;
		}
	}

	@Override
	void setResult(Cell cell) {
		// An error already in the result cell is left in place.
		if (!cell.isError()) {
			if (this.errorCode != 0) {
				cell.setError(this.errorCode);
			} else if (this.count == 0) {
				cell.setNumber(0.0);
			} else {
				cell.setNumber(this.max);
			}
		}
	}
}
