/*
 * Holds a workbook, a cell, a formula reference with its token, a row and a column count, plus
 * slots for cached minimum, maximum and sum with flags saying whether each is set. init sets every
 * field and clears the caches, so one instance can be reused. Copying is not supported: both copy
 * hooks throw UnsupportedOperationException.
 */
package com.mirafen.formula;

import com.mirafen.core.Copyable;
import com.mirafen.core.CellSink;
import com.mirafen.sheet.CachedValue;
import com.mirafen.sheet.Cell;
import com.mirafen.sheet.Workbook;

class RangeCellContext extends Base
{
   Workbook book;

   Cell cell;

   Formula reference;

   FormulaToken range;

   int row;

   int column;

   CachedValue minValue;

   boolean hasMin;

   CachedValue maxValue;

   boolean hasMax;

   CachedValue sumValue;

   boolean hasSum;

   void init(Workbook book, Cell cell, Formula reference, int rowCount, int columnCount)
   {
      this.book = book;

      this.cell = cell;

      this.reference = reference;

      // range stays null when reference is null.
      this.range = (reference == null) ? null : reference.token;

      this.row = rowCount;

      this.column = columnCount;

      this.sumValue = null;

      this.maxValue = null;

      this.minValue = null;

      this.hasSum = false;

      this.hasMax = false;

      this.hasMin = false;
   }

   /**
    * Gets the row.
    */
   final int getRow()
   {
      // Holds the rowCount given to init.
      return row;
   }

   /**
    * Gets the column.
    */
   final int getColumn()
   {
      return column;
   }


   @Override
   public final Copyable newInstance(com.mirafen.core.EvalContext copyContext)
   {
      throw new UnsupportedOperationException();
   }

   @Override
   public final void copy(CellSink copy, com.mirafen.core.EvalContext copyContext)
   {
      throw new UnsupportedOperationException();
   }
}
