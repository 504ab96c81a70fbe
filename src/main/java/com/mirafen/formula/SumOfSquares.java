/*
 * Squares the number that the correlation calculation leaves on top of the stack.
 */
package com.mirafen.formula;

class SumOfSquares extends CorrelationFunction {

  public void calculate(EvalContext ctx, Cell[] stack, int top) {
    super.calculate(ctx, stack, top);
    Cell cell = stack[ top];
		if ( cell.isNumber()) cell.number *= cell.number;
  }

}
