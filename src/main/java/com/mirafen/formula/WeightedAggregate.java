/*
 * Accumulates discounted sums, with negative and non-negative values kept apart and the k-th value
 * divided by its multiplier raised to k.
 */
package com.mirafen.formula;

final class WeightedAggregate extends Accumulator2 {
	double multiplierA;

	double powerA;

	double sumNegative;

	double multiplierB;

	double powerB;

	double sumPositive;

	int count;

	@Override
	void reset() {
		this.powerA = this.multiplierA;
		this.powerB = this.multiplierB;
		this.sumPositive = 0.0;
		this.sumNegative = 0.0;
		this.count = 0;
	}

	@Override
	void accumulate(final double value) {
		// Example: with multiplierB 2, values 4 then 8 add 4/2 + 8/4 = 4 to sumPositive. A
		// negative value adds its magnitude to sumNegative, zero counts as positive, and both
		// powers advance for every value.
		if (value < 0.0) {
			this.sumNegative -= value / this.powerA;
		} else {
			this.sumPositive += value / this.powerB;
		}
		this.powerA *= this.multiplierA;
		this.powerB *= this.multiplierB;
		++this.count;
	}

	@Override
	void writeResult(Cell cell) {
	}
}
