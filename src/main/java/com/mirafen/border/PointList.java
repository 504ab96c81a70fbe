/*
 * Stores points in parallel xs and ys arrays in which only the first count entries are valid, so
 * capacity may be larger than count. addPoint doubles the arrays as they fill, and setFrom and
 * setRectangle zero count before appending. getBounds recomputes the bounding Box into one reused
 * object on every call. containsPoint uses that box as a quick reject before the polygon test.
 */
package com.mirafen.border;

import com.mirafen.core.Copyable;
import com.mirafen.core.Composite;
import com.mirafen.core.EvalContext;
import com.mirafen.core.CellSink;
import com.mirafen.distribution.DoubleCodec;

/**
 * A class for representing an array of points in space specifying horizontal and vertical positions.
 *
 */
public class PointList extends Composite {
   public int count;
   public int[] xs;
   public int[] ys;
   /**
    * Reused across computeBounds calls, so a Box obtained from getBounds changes whenever bounds
    * are read again.
    */
   private Box bounds;

   public PointList() {
      count = 0;
      xs = new int[4];
      ys = new int[4];
   }

   public PointList(int initialSize) {
      // count starts at initialSize, so the list holds that many points at (0, 0) until they are
      // overwritten.
      count = initialSize;
      xs = new int[count];
      ys = new int[count];
   }

   @Override
   public Copyable newInstance(EvalContext copyinfo) {
      // Sized to this list's count, with count reset to 0, so a following copy from a list of that
      // size needs no growth.
      PointList verts = new PointList(count);
      verts.count = 0;
      return verts;
   }

   @Override
   public void copy(CellSink composite, EvalContext copyinfo) {
      PointList source = (PointList) composite;
      // Arrays are replaced only when too small; stale entries past count stay but are ignored.
      if (xs.length < source.count) {
         xs = new int[source.count];
         ys = new int[source.count];
      }
      count = source.count;
      System.arraycopy(source.xs, 0, xs, 0, count);
      System.arraycopy(source.ys, 0, ys, 0, count);
      bounds = source.bounds != null ? (Box) source.bounds.clone(copyinfo) : null;
   }

   public void append(PointList points) {
      for (int i = 0; i < points.count; i++) {
         addPoint(points.xs[i], points.ys[i]);
      }
   }

   public void addRectangle(Box rectangle) {
      // Adds the four corners in order: origin, top right, bottom right, then bottom left.
      addPoint(rectangle.originX, rectangle.originY);
      addPoint(rectangle.getRight(), rectangle.originY);
      addPoint(rectangle.getRight(), rectangle.getBottom());
      addPoint(rectangle.originX, rectangle.getBottom());
   }

   public void addPoint(int x, int y) {
      if (count == xs.length) {
         // Capacity doubles, 4 to 8 to 16, and a zero-length array from PointList(0) grows to 4.
         int capacity = count == 0 ? 4 : count * 2;
         int[] resized = new int[capacity];
         System.arraycopy(xs, 0, resized, 0, count); // optimization can be applied here by doing everything at once.
         xs = resized;
         resized = new int[capacity];
         System.arraycopy(ys, 0, resized, 0, count);
         ys = resized;
      }
      xs[count] = x;
      ys[count] = y;
      count++;
   }

   public boolean containsPoint(int ax, int ay) {
      // The cheap box test runs first, so the polygon test only sees points inside the bounds.
      if (getBounds().containsPoint(ax, ay)) {
         return DoubleCodec.pointInPolygon(xs, ys, count, ax, ay, false);
      } else {
         return false;
      }
   }

   public boolean sameAs(PointList point) {
      // Compares only the valid entries; spare capacity and bounds play no part.
      if (count != point.count) {
         return false;
      }
      for (int i = 0; i < count; i++) {
         if (xs[i] != point.xs[i] || ys[i] != point.ys[i]) {
            return false;
         }
      }
      return true;
   }

   private Box computeBounds() {
      int right = Integer.MIN_VALUE;
      int bottom = Integer.MIN_VALUE;
      int top = Integer.MAX_VALUE;
      int left = Integer.MAX_VALUE;
      for (int i = 0; i < count; i++) {
         int x = xs[i];
         // For points (0,0), (10,0) and (10,5) this yields left 0, top 0, width 10 and height 5.
         left = DoubleCodec.min(left, x);
         right = DoubleCodec.max(right, x);
         int y = ys[i];
         top = DoubleCodec.min(top, y);
         bottom = DoubleCodec.max(bottom, y);
      }
      if (bounds == null) {
         bounds = new Box();
      }
      bounds.setBounds(left, top, right - left, bottom - top);
      return bounds;
   }

   public Box getBounds() {
      return computeBounds();
   }

   public void setFrom(PointList points) {
      count = 0;
      append(points);
   }

   public void setRectangle(Box rectangle) {
      count = 0;
      addRectangle(rectangle);
   }

   public void translate(int ox, int oy) {
      // Walks from the last point down; shifting an already computed Box keeps it in step until
      // the next recompute.
      for (int i = count; i-- > 0;) {
         xs[i] += ox;
         ys[i] += oy;
      }
      if (bounds != null) {
         bounds.offset(ox, oy);
      }
   }

   @Override
   public String toString() {
      return super.toString();
   }
}
