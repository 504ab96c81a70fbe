package com.mirafen.core2;

import com.mirafen.border.Rect;
import com.mirafen.core.EvalContext;

/**
 * Per-object attributes beside the properties: two toggled flags, explicit bounds (which replace
 * the anchor content while set) and a value such as a rotation or control value.
 */
public class ShapeAttributes
{
   private boolean flagA;
   private boolean flagB;
   private Rect bounds;
   private double value;

   public ShapeAttributes()
   {
   }

   public void copy(ShapeAttributes source, EvalContext copyinfo)
   {
      flagA = source.flagA;
      flagB = source.flagB;
      bounds = source.bounds == null ? null : new Rect(source.bounds);
      value = source.value;
   }

   public boolean isFlagA() { return flagA; }
   public boolean isFlagB() { return flagB; }
   public void setFlagA(boolean on) { flagA = on; }
   public void setFlagB(boolean on) { flagB = on; }
   public void toggleFlagA() { flagA = !flagA; }
   public void toggleFlagB() { flagB = !flagB; }

   public boolean hasBounds() { return bounds != null; }

   public void resetBounds() { bounds = null; }

   /** Null clears the bounds. The rectangle is copied. */
   public void setBounds(Rect rect) { bounds = rect == null ? null : new Rect(rect); }

   public void setBoundsRect(int left, int top, int width, int height)
   {
      bounds = new Rect(left, top, left + width, top + height);
   }

   /** The explicit bounds, or an empty rectangle when there are none. */
   public Rect getBounds() { return bounds != null ? bounds : new Rect(); }

   public double getValue() { return value; }
   public void setValue(double value) { this.value = value; }
   public void scaleValue(double factor) { value *= factor; }
}
