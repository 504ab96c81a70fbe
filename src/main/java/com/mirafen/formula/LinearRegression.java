/*
 * Fits a least-squares line to paired values: accumulate() sums x, y, x² and xy, writeResult()
 * derives the slope and intercept, and calculate() leaves the slope as the result.
 */
package com.mirafen.formula;

class LinearRegression extends PairwiseRangeFunction {

  double sumX; // sum of x 
  double sumY; // sum of y 
  double sumX2; // sum of x^2 
  double sumXY; // sum of x*y 
  double meanX;
  double meanY;
  double slope, intercept;

	public void calculate(EvalContext ctx, Cell[] stack, int top) {
		super.calculate(ctx, stack, top);
		if ( !firstOperand.isError()) firstOperand.setNumber( slope);
	}

	void reset() { 
		sumX = sumY = sumX2 = sumXY = 0;
	}
	void accumulate( double y, double x) {
		sumX += x;
		sumY += y;
		sumX2 += x*x;
		sumXY += y*x;
	}
	void writeResult(Cell result) {
		if ( result.isError()) return;
		// Fewer than two pairs, or all x equal (n·Σx² = (Σx)²), gives error code 2; e.g. x 1,2 and
		// y 2,4 give (2·10−3·6)/(2·5−9) = 2.
		if ( count <= 1 || count * sumX2 == sumX * sumX) {
			result.setError( (short)2);
		} else {
			meanX = sumX / count;
			meanY = sumY / count;
			slope = (count * sumXY - (sumX * sumY)) / (count * sumX2 - (sumX * sumX));
			intercept = meanY - slope * meanX;
		}
	}

}
