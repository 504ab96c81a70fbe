/*
 * Spreads labels by first setting every position, then advancing through the placement and
 * shrinking all label values at each step, until the smallest value would fall below the margin,
 * at which point finish is called. The first step scales values by the getMaxOffset percentage
 * when isFirst was true; every later step subtracts 5.
 */
package com.mirafen.chart;

import com.mirafen.border.AbstractCanvas;
import com.mirafen.distribution.DoubleCodec;

class LabelPlacer
{
   public void place (AbstractCanvas context, LabelPlacement placement)
   {
      initPositions (context, placement);

      placement.advance (context);

      boolean reached = placement.isFirst ();

      // finish runs only when a step fails. If hasMore ends the loop first, finish is not called.
      while (placement.hasMore (context))
      {
         if (tryPlace (placement, reached))
         {
            reached = false;

            placement.advance (context);
         }
         else
         {
            placement.finish (context);

            break;
         }
      }
   }

   private void initPositions (AbstractCanvas context,
      LabelPlacement placement)
   {
      int count = placement.getCount ();

      for (int i = 0; i < count; i++)
         placement.setPosition (context, i);
   }

   private boolean tryPlace (LabelPlacement placement, boolean start)
   {
      int min = minimumSpacing (placement);
      int margin = placement.getMargin ();

      int maxIndex = start ? placement.getMaxOffset () : -1;

      int lowerBound = computeOffset (min, maxIndex);

      // A step proceeds only if the smallest value, once shrunk, still reaches the margin. Each
      // value is then shrunk the same way and raised to at least the margin.
      if (lowerBound >= margin)
      {
         int count = placement.getCount ();

         for (int i = 0; i < count; i++)
            placement.setValue (i, DoubleCodec.max (computeOffset (placement.getValueAt (i), maxIndex), margin));

         return true;
      }
      else
      {
         return false;
      }
   }

   private int minimumSpacing (LabelPlacement placement)
   {
      int min = 0;

      int count = placement.getCount ();

      if (count > 0)
      {
         // With no labels the minimum stays 0.
         min = Integer.MAX_VALUE;

         for (int i = 0; i < count; i++)
            min = DoubleCodec.min (min, placement.getValueAt (i));
      }

      return min;
   }

   // without a maximum offset the spacing shrinks by 5, otherwise it is scaled in percent
   private int computeOffset (int min, int maxIndex)
   {
      int offset;

      // A maxIndex of -1 selects the fixed shrink of 5. Otherwise the value is scaled: a min of 40
      // with maxIndex 50 gives 20 before normalize.
      if (maxIndex == -1)
         offset = min - 5;
      else
         offset = min * maxIndex / 100;

      return DoubleCodec.normalize (offset);
   }
}
