/*
 * Sums values divided by successive powers of (1 + rate): the k-th value, counting from 1, is
 * divided by (1 + rate)^k. For rate 0.1 and values 110 and 121 that is 100 + 100 = 200.
 */
package com.mirafen.formula;

final class DiscountAccumulator extends Accumulator2 {

   double ratio;
   double factor;
   boolean active;
   double total;

   DiscountAccumulator() {
      super();
      this.active = true;
   }

   double computeWith(final com.mirafen.formula.EvalContext evalContext, final com.mirafen.formula.Cell[] cells, final int index, final int length, final double rate) {
      // While computeWith runs, active is false, so writeResult leaves the cell alone and the
      // total is returned instead.
      this.active = false;
      this.ratio = rate + 1.0;
      evalContext.collect(this, length, index);
      final double total = this.total;
      this.active = true;
      return total;
   }

   @Override
   void reset() {
      // Starts the divisor at one period, so ratio must already be set, as computeWith does before
      // collecting.
      this.factor = this.ratio;
      this.total = 0.0;
   }

   @Override
   void accumulate(final double operand) {
      this.total += operand / this.factor;
      this.factor *= this.ratio;
   }

   @Override
   void writeResult(final com.mirafen.formula.Cell field) {
      if (this.active) {
         field.setNumber(this.total);
      }
   }
}
