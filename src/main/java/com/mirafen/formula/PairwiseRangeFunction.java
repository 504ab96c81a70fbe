/*
 * Base for two-argument functions over paired cells: calculate checks that both arguments are a
 * number, array or range and pass isSingle, then walks them together in row-major order.
 * Subclasses see only positions where both values are numbers, through reset, accumulate and
 * writeResult, and the first argument cell doubles as the result cell.
 */
package com.mirafen.formula;

import com.mirafen.core.CellGrid;
import com.mirafen.core.CellValue;
import com.mirafen.core.Composite;

abstract class PairwiseRangeFunction extends Composite {

   CellGrid firstRange;
   CellGrid secondRange;
   Cell firstOperand;
   Cell secondOperand;
   int firstRows;
   int secondRows;
   int firstCols;
   int secondCols;
   int count;

   public void calculate(final EvalContext context, final Cell[] varList, final int varOffset) {
      this.firstOperand = varList[varOffset];
      this.secondOperand = varList[varOffset + 1];
      if (((this.firstOperand.isNumber() || this.firstOperand.isArray() || this.firstOperand.isRange()) && (this.secondOperand.isNumber() || this.secondOperand.isArray() || this.secondOperand.isRange()) && this.firstOperand.isSingle() && this.secondOperand.isSingle())) {
         this.firstRange = this.firstOperand.asGrid();
         this.secondRange = this.secondOperand.asGrid();
         this.firstRows = this.firstRange.getHeight();
         this.secondRows = this.secondRange.getHeight();
         this.firstCols = this.firstRange.getWidth();
         this.secondCols = this.secondRange.getWidth();
         // Only total cell counts must match, not shapes: a 2x3 and a 3x2 range pair up, while 2x3
         // against 2x2 sets error 7.
         if ((this.firstRows * this.firstCols) != (this.secondRows * this.secondCols)) {
            this.firstOperand.setError((short) 7);
         } else {
            this.forEachPair();
            // No numeric pair, e.g. ranges holding only text, sets error 2 unless writeResult
            // already stored an error.
            if ((!this.firstOperand.isError()) && (this.count <= 0)) {
               this.firstOperand.setError((short) 2);
            }
         }
      } else {
         // Any other argument kind, or one failing isSingle, gives error 3.
         this.firstOperand.setError((short) 3);
      }
   }

   abstract void reset();

   abstract void accumulate(double number1, double number2);

   abstract void writeResult(Cell cell);

   /**
    * Each range keeps its own row and column cursor, so position k maps to (k / width, k % width)
    * in each; for 2x3 against 3x2, k=3 pairs (1,0) with (1,1).
    */
   public void forEachPair() {
      CellValue[] cell1 = null;
      CellValue[] cell2 = null;
      this.count = 0;
      int i1 = -1;
      // Starting the column cursors at the width makes the first step load row 0.
      int j1 = this.firstCols;
      int i2 = -1;
      int j2 = this.secondCols;
      this.reset();
      while (true) {
         ++j1;
         if (j1 >= this.firstCols) {
            j1 = 0;
            ++i1;
            if (i1 >= this.firstRows) {
               // The loop ends when either range runs out; with equal cell counts they run out
               // together.
               break;
            }

            cell1 = this.firstRange.getRow(i1);
         }

         ++j2;
         if (j2 >= this.secondCols) {
            j2 = 0;
            ++i2;
            if (i2 >= this.secondRows) {
               break;
            }

            cell2 = this.secondRange.getRow(i2);
         }

         final CellValue value1 = cell1[j1];
         // A pair counts only when both values are numbers; other pairs are skipped and not
         // counted.
         if (value1.isNumber()) {
            final double number1 = value1.number;
            final CellValue value2 = cell2[j2];
            if (value2.isNumber()) {
               this.accumulate(number1, value2.number);
               ++this.count;
            }
         }
      }
      // The result goes into the first argument cell.
      this.writeResult(this.firstOperand);
   }
}
