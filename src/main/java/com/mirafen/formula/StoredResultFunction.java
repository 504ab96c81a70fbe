/*
 * Runs the linear regression, then, unless firstOperand holds an error, replaces its value with
 * the intercept.
 */
package com.mirafen.formula;

class StoredResultFunction extends LinearRegression
{
   @Override
   public void calculate(EvalContext context, Cell[] cellRefs, int numCells)
   {
      super.calculate(context, cellRefs, numCells);

      if (!firstOperand.isError())
      {
         firstOperand.setNumber(intercept);
      }
   }
}
