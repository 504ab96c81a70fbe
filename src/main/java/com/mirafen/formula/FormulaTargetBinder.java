/*
 * On restoreState, copies the target field into boundAccumulator of the table's context and skips
 * this when that context is null; getTable() must return a StatisticsAccumulator.
 */
package com.mirafen.formula;

import com.mirafen.core.CellContext;
import com.mirafen.n.pivot.CopyEngine;

class FormulaTargetBinder extends CriteriaState
{
   FormulaTargetBinder(CopyEngine copyEngine, CellContext cellContext)
   {
      super(copyEngine, cellContext);
   }

   private StatisticsAccumulator target = null;

   @Override
   protected void restoreState()
   {
      StatisticsAccumulator binder = (StatisticsAccumulator) getTable();
      if (binder.context != null)
      {
         binder.context.boundAccumulator = target;
      }
   }
}
