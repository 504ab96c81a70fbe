/*
 * Treats a PointList as an open chain of segments, so a point counts as contained when it lies on
 * a segment between two consecutive points. There is no closing segment from the last point back
 * to the first.
 */
package com.mirafen.border;

import com.mirafen.core.Copyable;
import com.mirafen.core.EvalContext;
import com.mirafen.core.CellSink;
import com.mirafen.distribution.DoubleCodec;

/**
 * A polyline is a set of vertices used to describe a line segmented path.
 *
 *
 */

public class Polyline extends PointList {
   public Polyline() {
   }

   public Polyline(int initialSize) {
      super(initialSize);
   }

   @Override
   public Copyable newInstance(EvalContext copyinfo) {
      Polyline pline = new Polyline(count);
      pline.count = 0;
      return pline;
   }

   @Override
   public void copy(CellSink composite, EvalContext copyinfo) {
      super.copy(composite, copyinfo);
   }

   @Override
   public boolean containsPoint(int ax, int ay) {
      if (getBounds().containsPoint(ax, ay)) {
         if (count > 1) { // polylines must have at least 2 points
            for (int i = 0; i < count - 1; i++) {
               // Each pair i and i + 1 forms one segment; points outside the bounding box are
               // rejected before any segment test.
               if (DoubleCodec.onSegment(xs[i], ys[i], xs[i + 1], ys[i + 1], ax, ay)) {
                  return true;
               }
            }
         }
      }
      return false;
   }

   public void setSegment(int x1, int y1, int x2, int y2) {
      // Writes slots 0 and 1 directly without growing the arrays, so capacity must be at least 2,
      // as the default constructor's 4 provides.
      xs[0] = x1;
      xs[1] = x2;
      ys[0] = y1;
      ys[1] = y2;
      count = 2;
   }
}
