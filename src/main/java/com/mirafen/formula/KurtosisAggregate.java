/*
 * Computes sample excess kurtosis in two passes over the same numbers. The first pass gathers
 * count, sum and sum of squares, and its writeResult derives the mean and the sample standard
 * deviation and sets finalized. The second pass runs only when list[start] is not an error; it
 * adds each value's fourth standardized power, and its writeResult applies the bias-corrected
 * formula. A final writeResult sets error 2 for fewer than four values or a zero deviation.
 */
package com.mirafen.formula;

class KurtosisAggregate extends Accumulator2
{
   int count;

   double sum;

   double sumSquares;

   double stdDev;

   double fourthMoment;

   boolean finalized;

   double mean;

   public void apply(EvalContext context, Cell[] list, int start, int end)
   {
      finalized = false;

      context.forEachNumber(this, end, start);

      if (!list[start].isError())
      {
         context.forEachNumber(this, end, start);
      }
   }

   @Override
   void reset()
   {
      // Once finalized, the first pass's totals are kept for the second pass.
      if (!finalized)
      {
         count = 0;

         sum = 0;

         sumSquares = 0;

         fourthMoment = 0;
      }
   }

   @Override
   void accumulate(double value)
   {
      if (!finalized || stdDev == 0)
      {
         sum += value;

         sumSquares += value * value;

         count++;
      }
      else
      {
         double temp = (value - mean) / stdDev;

         fourthMoment += temp * temp * temp * temp;
      }
   }

   @Override
   void writeResult(Cell cell)
   {
      if (!finalized && count > 3)
      {
         mean = sum / count;

         stdDev = Math.sqrt((count * sumSquares - sum * sum) / ((double) count * (count - 1)));

         finalized = true;
      }
      else if (count > 3 && stdDev != 0)
      {
         double countMinusOne = count - 1.0;

         double countMinusTwo = count - 2.0;

         double countMinusThree = count - 3.0;

         // For four values the scale factor is 4*5/(3*2*1), and the subtracted term is 3*3*3/(2*1)
         // = 13.5.
         double temp = count * (count + 1.0) * fourthMoment / (countMinusOne * countMinusTwo * countMinusThree);

         temp -= 3.0 * countMinusOne * countMinusOne / (countMinusTwo * countMinusThree);

         cell.setNumber(temp);
      }
      else
      {
         cell.setError((short) 2);
      }
   }
}
