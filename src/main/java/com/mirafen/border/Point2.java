/*
 * Holds a mutable column and row pair that is copied by newInstance, which returns a point at (0,
 * 0), followed by copy, and is moved with set or offset.
 */
package com.mirafen.border;

import com.mirafen.core.Composite;
import com.mirafen.core.Copyable;
import com.mirafen.core.EvalContext;
import com.mirafen.core.CellSink;

/**
 * a class for representing a point in space specifying horizontal and vertical positions.
 *
 */

public class Point2 extends Composite implements Cloneable {
   public int column;
   public int row;

   public Point2() {
   }

   public Point2(int x, int y) {
      set(x, y);
   }

   @Override
   public Copyable newInstance(EvalContext copyinfo) {
      return new com.mirafen.border.Point2();
   }

   @Override
   public int compare(CellSink value) {
      Point2 point = (Point2) value;
      // ORing the two differences gives 0 only when both coordinates match; (3, 4) against (3, 5)
      // gives 1.
      int diff = point.column - column | point.row - row;
      return diff;
   }

   @Override
   public void copy(CellSink value, EvalContext copyinfo) {
      copyFrom((com.mirafen.border.Point2) value);
   }

   public void copyFrom(com.mirafen.border.Point2 point) {
      column = point.column;
      row = point.row;
   }

   public boolean matches(int column, int row) {
      return column == this.column && row == this.row;
   }

   @Override
   public boolean isEmpty() {
      // A point at the origin counts as empty, even when it was set there on purpose.
      return column == 0 && row == 0;
   }

   public void offset(int horizontal, int vertical) {
      column += horizontal;
      row += vertical;
   }

   public void set(int x, int y) {
      column = x;
      row = y;
   }

   @Override
   public String toString() {
      return super.toString();
   }
}
