/*
 * Supplies a start Rect, an end Rect and an index found for a given canvas.
 */
package com.mirafen.tool;

import com.mirafen.border.AbstractCanvas;
import com.mirafen.border.Rect;

public interface RangeProvider
{
  public int findIndex(AbstractCanvas drawer);

  public Rect getStart();

  public Rect getEnd();
}
