/*
 * Averages the values met during aggregation by keeping a running sum, a count and the first error
 * code seen; setResult() then turns them into the mean or an error.
 */
package com.mirafen.formula;

import com.mirafen.core.CellContext;
import com.mirafen.core.CellValue;

class Average extends Accumulator {
	double sum;
	int count;
	short errorCode; // first error code met, 0 if none
	
	public void accumulateRange(EvalContext ctx, Cell[] stack, int top, int level) {
		ctx.aggregate( this, level, top, true);
	}

	void reset() {
		sum = 0;
		count = 0;
		errorCode = 0;
	}
	
	/**
	 * Text counts toward the divisor without adding to the sum, a boolean for which isTruthy holds
	 * adds 1, and errors only record their code; e.g. 4, a text and such a boolean give (4+1)/3.
	 */
	void accumulateValue(CellContext ctx, CellValue cell) {
		if ( cell.isNumber()) {
			sum += cell.number;
			count++;
		} else if ( cell.isText()) {
			count++;
		} else if ( cell.isBool()) {
			if ( cell.isTruthy( ctx, true)) sum ++;
			count++;
		} else if ( cell.isError()) {
			if ( errorCode == 0) errorCode = (short)cell.number;
		}
	}

	void setResult( Cell result) {
		// An error already in result is kept; otherwise a recorded error wins over the mean, and
		// with nothing counted the result is error code 2.
		if ( result.isError()) return;
		if ( errorCode != 0) result.setError( errorCode);
		else if ( count <= 0) result.setError( (short)2);
		else result.setNumber( sum / count);
	}

	/**
	 * Unlike accumulateValue, text and booleans add their own number when isValid holds and
	 * otherwise supply the error code; an empty cell has its number set to 0 and is counted, so it
	 * lowers the mean.
	 */
	void accumulateCell(EvalContext ctx, Cell cell) {
		if ( cell.isNumber()) {
			sum += cell.number;
			count++;
		} else if ( cell.isText() || cell.isBool()) {
			if ( !cell.isValid( ctx)) {
				if ( errorCode == 0) errorCode = (short)cell.number;
			} else {
				sum += cell.number;
				count++;
			}
		} else if ( cell.isError()) {
			if ( errorCode == 0) errorCode = (short)cell.number;
		} else if ( cell.isEmpty() ) {
			cell.number = 0;
			sum += cell.number;
			count++;
		}
	}
	
}
