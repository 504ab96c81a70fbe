package com.mirafen.formula;

final class Product extends Accumulator2 {

    /**
     * Set by accumulate and cleared by reset; writeResult reads it to choose between the product
     * and 0.
     */
    boolean seen;  // true only if at least one operand was a value.
	double product;	// current product		
						
	void reset() {
		seen = false;	
		product = 1;
	}

	void accumulate(double d) {
		product *= d;
		seen = true;
	}

	void writeResult(Cell result) {
		// With no values seen the result is 0, not the empty product 1.
		result.setNumber(seen ? product : 0);
	}

}
