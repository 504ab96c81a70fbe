package com.mirafen.core2;

import com.mirafen.core.Copyable;

/**
 * Placement content of a drawing object (a cell anchor, or chart bounds). A CellModel stores a
 * clone of it and copies later contents into that clone.
 */
public interface ShapeContent extends Copyable
{
   /** Takes over the placement of the other content. */
   default void set(ShapeContent other)
   {
      copy(other, null);
   }
}
