/*
 * Gathers numeric arguments into row 0 of the grid held by the first argument cell, keeping the
 * first error code seen. Both calculate variants bind that cell and its grid, then hand this
 * object to collectArgs or EvalContext.collect, which feed it through the accumulate methods.
 * setResult then writes the held error into the result cell, or calls resetValue on the bound
 * cell.
 */
package com.mirafen.formula;

import com.mirafen.core.CellContext;
import com.mirafen.core.CellGrid;
import com.mirafen.core.CellValue;

class ArrayAccumulator extends Accumulator {
   /**
    * First argument cell; its grid receives the collected numbers and its value is reset on
    * success.
    */
   Cell cell;
   CellGrid array;
   /**
    * Row 0 width read when calculate binds the grid; append compares the running count against it.
    */
   int capacity;
   int count;
   /**
    * First error code seen; 0 means none, and later errors never overwrite it.
    */
   short errorCode;

   /**
    * Binds varList[varOffset] as the target, creating its grid when absent, then passes this
    * object to function.collectArgs.
    */
   public void calculate(EvalContext context, Cell[] varList, int varOffset, int varCount, boolean horizontal, boolean allowEmpty, ExtendedFunction function) {
      this.cell = varList[varOffset];
      this.cell.prepare();
      this.array = this.cell.grid;
      if (this.array == null) {
         this.array = this.cell.createGrid();
      }

      // Width of row 0 is the starting room before append has to resize.
      this.capacity = this.array.getRowWidth(0);
      function.collectArgs(context, this, varCount, varOffset, horizontal, allowEmpty);
   }

   public void calculate(EvalContext context, Cell[] varList, int varOffset, int varCount) {
      this.cell = varList[varOffset];
      this.cell.prepare();
      this.array = this.cell.grid;
      if (this.array == null) {
         this.array = this.cell.createGrid();
      }

      this.capacity = this.array.getRowWidth(0);
      context.collect(this, varCount, varOffset, true);
   }

   @Override
   void reset() {
      this.count = 0;
      this.errorCode = 0;
   }

   @Override
   void accumulateCell(EvalContext context, Cell element) {
      // Numbers go into the grid; an error cell contributes its code only if none is held yet.
      if (element.isNumber()) {
         this.append(element.number);
      } else if (element.isError()) {
         if (this.errorCode == 0) {
            this.errorCode = (short)element.number;
         }

      } else {
         // Any other cell kind, such as text, yields code 3 unless an earlier error is held.
         if (this.errorCode == 0) {
            this.errorCode = 3;
         }

      }
   }

   @Override
   void accumulateValue(CellContext __uiEnv, CellValue value) {
      CellValue ref;
      // Unlike accumulateCell, non-number values other than errors are skipped without setting a
      // code.
      if (value.isNumber()) {
         ref = value;
         this.append(ref.number);
      } else {
         ref = value;
         if (ref.isError() && this.errorCode == 0) {
            this.errorCode = (short)ref.number;
         }
      }

   }

   @Override
   void setResult(Cell result) {
      if (this.errorCode != 0) {
         result.setError(this.errorCode);
      } else {
         this.cell.resetValue();
      }

   }

   /**
    * Resizes when count passes capacity, to 9 * ceil(count / 8) columns, capped at count + 1024:
    * count 9 gives 18, count 10000 gives 11250, capped to 11024. The number then lands in column
    * count - 1, e.g. column 8 for count 9.
    */
   void append(double value) {
      ++this.count;
      int capacity;
      if (this.count > this.capacity) {
         capacity = 9 * ((this.count + 7) / 8);
         int diff = capacity - this.count;
         if (diff > 1024) {
            capacity = this.count + 1024;
         }

         this.array.resize(1, capacity);
      }

      // Logical row length always tracks count, whatever size was allocated.
      this.array.setSize(1, this.count);
      capacity = this.count - 1;
      this.array.getCell(0, capacity).setNumber(value);
   }
}
