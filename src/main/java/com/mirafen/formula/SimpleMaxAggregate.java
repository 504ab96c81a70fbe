/*
 * Keeps the largest value passed to accumulate and writes 0 when nothing was accumulated since
 * reset.
 */
package com.mirafen.formula;

final class SimpleMaxAggregate extends Accumulator2 {
	double max;

	boolean hasValue;

	@Override
	void reset() {
		this.hasValue = false;
		this.max = 0.0;
	}

	@Override
	void accumulate(double value) {
		// hasValue lets the first value win even when it is negative, so -3 then -7 leaves -3.
		if (!this.hasValue || value > this.max) {
			this.max = value;
			this.hasValue = true;
		}
	}

	@Override
	void writeResult(Cell cell) {
		cell.setNumber(this.max);
	}
}
