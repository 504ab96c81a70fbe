/*
 * Indexes overlays in an R-tree keyed on long coordinates, turning inclusive integer cell ranges
 * into boxes whose high edge lies one past the last cell. Each query passes top, left, bottom + 1
 * and right + 1, y before x, to findFirst or openCursor. Copying the tree copies each item through
 * its copyOverlay.
 */
package com.mirafen.sheet;

import com.mirafen.border.RTree;
import com.mirafen.border.Rectangle2;
import com.mirafen.core.Copyable;
import com.mirafen.core.EvalContext;
import com.mirafen.core.CellSink;

public class OverlayHost extends RTree
{
   Rectangle2 store = new Rectangle2();

   public OverlayHost()
   {
   }

   protected OverlayHost(OverlayHost src, EvalContext copyinfo)
   {
      super(src, copyinfo);

   }

   public Copyable newInstance(EvalContext copyinfo)
   {
      return new OverlayHost(this, copyinfo);
   }

   public void copy(CellSink source, EvalContext copyinfo)
   {
      super.copy(source, copyinfo);
   }

   protected Item copyItem(Item item, EvalContext copyinfo)
   {
      // Every item must be an Overlay; any other item fails the cast with ClassCastException.
      Overlay overlay = (Overlay) item;
      return overlay.copyOverlay(copyinfo);
   }

   public static final long toLong(int x)
   {
      return x;
   }

   public static final long lowEdge(int x)
   {
      return x;
   }

   public static final long highEdgeX(int x)
   {
      // The cast to long comes before adding one, so Integer.MAX_VALUE gives 2147483648 instead of
      // wrapping to a negative value. highEdgeX and highEdgeY compute the same value, so either
      // one fits either axis.
      return (long) x + 1;
   }

   public static final long highEdgeY(int x)
   {
      return (long) x + 1;
   }

   /**
    * Covers the single cell at left, top: column 3, row 7 becomes y 7 to 8 and x 3 to 4, and the
    * result is whatever findFirst returns for param.
    */
   public Item addItem(int left, int top, Item.Tag param)
   {
      long ly = toLong(top);
      long lx = lowEdge(left);
      long hy = highEdgeX(top);
      long hx = highEdgeY(left);
      return findFirst(ly, lx, hy, hx, param);
   }

   public Item addItem(RangeBase record, Item.Tag param)
   {
      long ly = toLong(record.getTop());
      long lx = lowEdge(record.getLeft());
      long hy = highEdgeX(record.getBottom());
      long hx = highEdgeY(record.getRight());
      return findFirst(ly, lx, hy, hx, param);
   }

   public Item addItem(int left, int top, int right, int bottom, Item.Tag param)
   {
      long ly = toLong(top);
      long lx = lowEdge(left);
      long hy = highEdgeX(bottom);
      long hx = highEdgeY(right);
      return findFirst(ly, lx, hy, hx, param);
   }

   public PooledCursor openRegion(Item.Tag param, RangeBase record)
   {
      long ly = toLong(record.getTop());
      long lx = lowEdge(record.getLeft());
      long hy = highEdgeX(record.getBottom());
      long hx = highEdgeY(record.getRight());
      return openCursor(param, ly, lx, hy, hx);
   }

   /**
    * Opens one cursor over two boxes, each built the same way as in the single-range form.
    */
   public PooledCursor openRegion(Item.Tag param, RangeBase first, RangeBase second)
   {
      long fy = toLong(first.getTop());
      long fx = lowEdge(first.getLeft());
      long fh = highEdgeX(first.getBottom());
      long fw = highEdgeY(first.getRight());
      long sy = toLong(second.getTop());
      long sx = lowEdge(second.getLeft());
      long sh = highEdgeX(second.getBottom());
      long sw = highEdgeY(second.getRight());
      return openCursor(param, fy, fx, fh, fw, sy, sx, sh, sw);
   }

   public PooledCursor openRegion(Item.Tag param, int left, int top, int right, int bottom)
   {
      long ly = toLong(top);
      long lx = lowEdge(left);
      long hy = highEdgeX(bottom);
      long hx = highEdgeY(right);
      return openCursor(param, ly, lx, hy, hx);
   }

   /**
    * Accepts null and then does nothing.
    */
   public static void releaseOverlay(Overlay overlay)
   {
      if (overlay != null)
      {
         overlay.release();
      }
   }

   /**
    * A tree item that also exposes a CellRange.
    */
   public interface ListHolder extends Item
   {
      CellRange getList();
   }
}
