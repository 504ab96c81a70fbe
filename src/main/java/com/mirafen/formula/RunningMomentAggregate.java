/*
 * Folds each value into decay-weighted sums; reset and writeResult are empty, so these fields are
 * never cleared or written out here.
 */
package com.mirafen.formula;

class RunningMomentAggregate extends Accumulator2
{
   double decay;

   double weight;

   double sum;

   double variance;

   private int index;

   @Override
   void reset()
   {
   }

   @Override
   void accumulate(double value)
   {
      sum += value / weight;

      weight *= decay;

      variance -= index * value / weight;

      index++;
   }

   @Override
   void writeResult(Cell cell)
   {
   }
}
