/*
 * Computes the harmonic mean from a sum of reciprocals, so every value must be positive. The first
 * zero or negative value sets error 6 and later values are ignored, and an empty input also ends
 * in error 6.
 */
package com.mirafen.formula;

class HarmonicMeanAggregate extends Accumulator2
{
   int count;

   double reciprocalSum;

   short errorCode;

   public void apply(EvalContext context, Cell[] list, int start, int end)
   {
      context.forEachNumber(this, end, start);
   }

   @Override
   void reset()
   {
      reciprocalSum = 0;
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
            reciprocalSum += 1 / value;
         }

         count++;
      }
   }

   @Override
   void writeResult(Cell cell)
   {
      if (count > 0 && errorCode == 0)
      {
         // Example: 1 and 4 give reciprocalSum 1.25, so 1 / (1.25 / 2) = 1.6.
         cell.setNumber(1 / (reciprocalSum / count));
      }
      else if (errorCode == 0)
      {
         errorCode = 6;
         cell.setError(errorCode);
      }
      else
      {
         cell.setError(errorCode);
      }
   }
}
