/*
 * Computes the Pearson correlation of pairs fed by forEachPair from running sums, taking number1
 * as y and number2 as x. The result is (n·Σxy − ΣxΣy) / sqrt((n·Σxx − Σx²)(n·Σyy − Σy²)); for
 * (number1, number2) = (1,2) and (2,4), n=2 gives 2 / sqrt(4 · 1) = 1.
 */
package com.mirafen.formula;

class CorrelationFunction extends PairwiseRangeFunction {

   double sumY;
   double sumYY;
   double sumXY;
   double sumX;
   double sumXX;

   @Override
   void reset() {
      this.sumX = 0;
      this.sumY = 0;
      this.sumXX = 0;
      this.sumYY = 0;
      this.sumXY = 0;
   }

   @Override
   void accumulate(final double number1, final double number2) {
      this.sumX += number2;
      this.sumY += number1;
      this.sumXX += number2 * number2;
      this.sumYY += number1 * number1;
      this.sumXY += number1 * number2;
   }

   @Override
   void writeResult(final Cell field) {
      // A cell already holding an error keeps it.
      if (!field.isError()) {
         // Zero pairs or a non-positive variance product, as when every x or every y is equal,
         // gives error code 2 instead of a division by zero.
         if (this.count <= 0 || ((this.count * this.sumXX - this.sumX * this.sumX)
                 * (this.count * this.sumYY - this.sumY * this.sumY)) <= 0) {
            field.setError((short) 2);
         } else {
            field.setNumber(
                    (this.count * this.sumXY - this.sumX * this.sumY) / Math.sqrt((this.count * this.sumXX - this.sumX * this.sumX) * (this.count * this.sumYY - this.sumY * this.sumY)));
         }
      }
   }


}
