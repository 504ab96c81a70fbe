/*
 * Keeps the smallest double fed since reset; hasValue lets the first value replace the 0
 * placeholder, and with no values the result is 0.
 */
package com.mirafen.formula;

final class MinAccumulator extends Accumulator2 {

  double minimum;
  boolean hasValue;

  @Override
  void reset() {
    minimum = 0;
    hasValue = false;
  }

  @Override
  void accumulate(final double operand) {
    if (!hasValue || operand < minimum) {
      minimum = operand;
      hasValue = true;
    }
  }

  @Override
  void writeResult(final com.mirafen.formula.Cell field) {
    field.setNumber(this.minimum);
  }
}
