package com.mirafen.model;

/** The extent of a drawn shape on the sheet, hit-tested by points (ui.ShapeRegion). */
public abstract class Region
{
   /** Whether the point hits the shape: inside it when strict, else near its outline. */
   public abstract boolean hitTest(int x, int y, boolean strict);

   /** Places the shape in the box from (left, top) to (right, bottom). */
   public abstract void setBounds(int left, int top, int right, int bottom);
}
