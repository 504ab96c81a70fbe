/*
 * Computes the mean absolute deviation in two passes over the same arguments. The first pass sums
 * the values and turns that sum into the mean, and the second pass sums each value's distance from
 * the mean.
 */
package com.mirafen.formula;

class AverageAggregate extends Accumulator2 {
	int count;

	double sum;

	boolean done;

	double average;

	public void accumulateRange(EvalContext evalContext, Cell[] cells, int index,
			int argCount) {
		// done must be false for the first pass so that reset clears the totals. The second pass
		// runs only when cells[index] is not an error after the first.
		this.done = false;
		evalContext.runAccumulator(this, argCount, index);
		if (!cells[index].isError()) {
			evalContext.runAccumulator(this, argCount, index);
		}
	}

	@Override
	void reset() {
		if (!this.done) {
			this.count = 0;
			this.sum = 0.0;
			this.average = 0.0;
		}
	}

	@Override
	void accumulate(double value) {
		if (this.done) {
			this.sum += Math.abs(value - this.average);
		} else {
			this.sum += value;
			++this.count;
		}
	}

	@Override
	void writeResult(Cell cell) {
		// Example: values 2, 4, 6 give mean 4 on the first call, and the second pass writes (2 + 0
		// + 2) / 3. With no values, error 6 is written.
		if (!this.done && this.count != 0) {
			this.average = this.sum / this.count;
			this.done = true;
			this.sum = 0.0;
		} else if (this.count != 0) {
			cell.setNumber(this.sum / this.count);
		} else {
			cell.setError((short) 6);
		}
	}
}
