/*
 * Computes the geometric mean: each positive value is multiplied into product, and writeResult
 * takes the count-th root. The first value that is zero or negative sets error 6 and later values
 * are ignored; with no values the result is also error 6.
 */
package com.mirafen.formula;

class GeometricMeanAggregate extends Accumulator2
{
   int count;

   double product;

   short errorCode;

   public void apply(EvalContext context, Cell[] args, int start, int end)
   {
      context.forEachNumber(this, end, start);
   }

   @Override
   void reset()
   {
      product = 1;
      count = 0;
      errorCode = 0;
   }

   @Override
   void accumulate(double value)
   {
      if (errorCode == 0)
      {
         if (value <= 0)
         {
            errorCode = 6;
         }
         else
         {
            product *= value;
         }

         count++;
      }
   }

   @Override
   void writeResult(Cell cell)
   {
      if (count > 0 && errorCode == 0)
      {
         // Example: 2 and 8 give product 16, and 16^(1/2) = 4.
         cell.setNumber(Math.pow(product, 1.0 / count));
      }
      else if (errorCode == 0)
      {
         cell.setError((short) 6);
      }
      else
      {
         cell.setError(errorCode);
      }
   }
}
