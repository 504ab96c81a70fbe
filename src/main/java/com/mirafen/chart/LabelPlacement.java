/*
 * Callback interface that LabelPlacer drives: it steps through positions with hasMore and advance,
 * and exposes per-label values that the placer reads and rewrites by index.
 */
package com.mirafen.chart;

import com.mirafen.border.AbstractCanvas;

public interface LabelPlacement
{
   boolean hasMore (AbstractCanvas context);

   void advance (AbstractCanvas context);

   boolean isFirst ();

   int getCount ();

   int getValueAt (int index);

   int getMargin ();

   int getMaxOffset ();

   void setPosition (AbstractCanvas context, int index);

   void setValue (int index, int value);

   void finish (AbstractCanvas context);
}
