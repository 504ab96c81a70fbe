/*
 * Level content that adds an enabled flag and a percent to the state kept by ZoomBase. copy,
 * assign and reset keep these two fields in step with the base state, and isActive combines the
 * flag with placement and the sheet model's setting.
 */
package com.mirafen.chart;

import com.mirafen.CellException;
import com.mirafen.core.Copyable;
import com.mirafen.core.EvalContext;
import com.mirafen.core.CellSink;

public class ZoomLevel extends ZoomBase
{
   ZoomLevel(CellBase cell)
   {
      super(cell);
   }

   protected ZoomLevel(ZoomLevel other, EvalContext context)
   {
      super(other, context);
   }

   @Override
   public Copyable newInstance(EvalContext context)
   {
      return new ZoomLevel(this, context);
   }

   @Override
   public void copy(CellSink source, EvalContext context)
   {
      // The cast requires source to be a ZoomLevel. The two local fields are taken before the base
      // state is copied.
      ZoomLevel other = (ZoomLevel)source;
      enabled = other.enabled;
      percent = other.percent;
      super.copy(source, context);
   }

   @Override
   public boolean isActive()
   {
      if(isUnplaced())
      {
         return false;
      }
      // Placed content is active when enabled. When the sheet model reports the sheet as not
      // enabled, it is active whatever the flag says.
      return enabled || !getSheetModel().isSheetEnabled();
   }

   @Override
   public int getCount()
   {
      int i = getCell().getLevelChecked(true);
      return CellEnvironment.convert(i);
   }

   @Override
   public double getAdjustedValue()
   {
      double d1 = value;
      int i = getLevel() + 1;
      // The value is capped at getLevel() + 1 and then lowered by one. With level 2, a value of 5
      // gives 2, while an unbounded 1.5 gives 0.5; when bounded the result is always getLevel().
      if(bounded || d1 > (double)i)
      {
         d1 = (double)i;
      }
      return d1 - 1;
   }

   @Override
   public short getCode()
   {
      return 0;
   }

   @Override
   public boolean isEnabled()
   {
      return enabled;
   }

   @Override
   public void setEnabled(boolean flag)
   {
      // Only a real change marks the content dirty.
      if(enabled != flag)
      {
         enabled = flag;
         setDirty(true);
      }
   }

   @Override
   boolean isValidValue(double value)
   {
      return ChartValidator.isValidPoint((int)value);
   }

   @Override
   public int getLevelCount()
   {
      return 1;
   }

   @Override
   double getDefaultRatio()
   {
      return isActive() ? 0.5 : 0;
   }

   @Override
   void reset()
   {
      super.reset();
      enabled = true;
      percent = 100;
   }

   public void assign(ZoomLevel other)
   {
      super.assign(other);
      enabled = other.enabled;
      percent = other.percent;
   }

   public boolean enabled;
   public short percent;

   /**
    * Whether the value axis crosses this category axis between categories rather than on them.
    */
   public boolean isBetween()
   {
      return getCell().getCategoryScale().isBetween();
   }
}
