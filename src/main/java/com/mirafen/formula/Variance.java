/*
 * Computes skewness in two passes over the same values. In the first pass, accumulate sums the
 * values and their squares, and writeResult then sets the mean, the sample standard deviation and
 * ready. In the second pass, accumulate sums the cubed standardized deviations.
 */
package com.mirafen.formula;

class Variance extends Accumulator2 {
  double sum;
  double sumSquares;
  double sumCubes;
  double mean;
  double stdDev;
  int count;
  boolean ready;

  public void accumulate(EvalContext ctx, Cell[] stack, int top, int level) {
    ready = false;
    ctx.aggregate( this, level, top);
    if ( !stack[ top].isError()) ctx.aggregate( this, level, top); // for skew
  }
  void reset() {
    // When ready is true, the first pass's count, mean and sums are kept for the second pass.
    if ( !ready) {
      sum = sumSquares = sumCubes = 0;
      count = 0;
    }
  }
  void accumulate(double d) {
    if ( ready && stdDev != 0) {
      double stddev = (d - mean) / stdDev;
      sumCubes += stddev * stddev * stddev;
    } else {
      sum += d;
      sumSquares += d * d;
      count++;
    }
  }
  void writeResult( Cell result) {
    if ( ready || count <= 2) {
      // The result is Σz³·n/((n−1)(n−2)); fewer than three values or a zero deviation give error
      // code 2.
      if ( stdDev == 0 || count <= 2) result.setError( (short)2);
      else result.setNumber( sumCubes * count / ((count-1)*(count-2)));
    } else {      
      mean = sum / count;
      stdDev = Math.sqrt( ((count * sumSquares) - (sum*sum)) / ((double)count * (count-1)));
      ready = true;
    }
  }
}
