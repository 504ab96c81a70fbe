/*
 * Draws a selected shape and its selection marks. paint checks whether the shape may be drawn,
 * then saves and combines the drawing transform through applyPaintState, calls the fill, extra,
 * frame, note and overlay hooks in a fixed order, and reinstates the saved transform through
 * restorePaint. The extra, overlay and note hooks are empty here for subclasses to fill in.
 * applyPaintState and restorePaint share pointStack and cachedPaint, so each restore undoes the
 * most recent save. drawDrag draws a drag rectangle with the same transform handling, and
 * layoutHandles places the resize and rotate handles around a shape's bounds.
 */
package com.mirafen.core2;

import com.mirafen.border.Matrix2D;
import com.mirafen.core.Copyable;
import com.mirafen.core.EvalContext;
import com.mirafen.core.NodeArray;
import com.mirafen.core.CellSink;

public abstract class SelectionPainter
{
   protected PaintContext context;

   protected SelectionPainter(PaintContext context)
   {
      this.context = context;
   }

   /**
    * Inactive shapes are never painted. When printing, a shape whose print flag (property 959) is
    * set off is not drawn; an unset flag prints. The base fill, extras, frame and overlay are drawn in that order between one
    * apply/restore of the paint state; the box the overlay draws a note's text in is laid out just before it.
    */
   public void paint(PrintGraphics g, ShapeHandle handle)
   {
      if (!handle.getShape().active) return;
      if (g.isPrinting())
      {
         if (handle.getShape().hasProperty((short) 959) && !handle.getShape().getBoolProperty((short) 959))
            return;
      }

      applyPaintState(g, handle.getTransform());
      paintBase(g, handle);
      paintExtra(g, handle);
      paintFrame(g, handle);
      if (handle.getShape().hasNote()) paintLast(g, handle);
      paintOverlay(g, handle);
      restorePaint(g);
   }

   protected void paintBase(PrintGraphics g, ShapeHandle handle)
   {
      // shapeCache is one scratch fill object, set up again from the context and this shape on
      // every call instead of being allocated.
      shapeCache.configure(context, handle.getShape());
      g.setFill(shapeCache);
      g.fillPath(handle.getPath(), handle.getPathFlags());
   }

   protected void paintExtra(PrintGraphics g, ShapeHandle handle)
   {
   }

   protected void paintFrame(PrintGraphics g, ShapeHandle handle)
   {
      // rectCache is reused the same way for the outline, so the frame strokes the same path and
      // flags that paintBase filled.
      rectCache.configure(context, handle.getShape());
      g.setLine(rectCache);
      g.drawPath(handle.getPath(), handle.getPathFlags());
   }

   protected void paintOverlay(PrintGraphics g, ShapeHandle handle)
   {
   }

   protected void paintLast(PrintGraphics g, ShapeHandle handle)
   {
   }

   void drawDrag(PrintGraphics g, int xOrg, int yOrg, int w, int h,
                 short dashCount, short thickness, boolean overlay,
                 Matrix2D paint)
   {
      boolean acquired = false;
      // With no graphics passed in, one is borrowed from the context; the acquired flag makes the
      // finally block hand back only a borrowed one, and only once.
      if (g==null)
      {
         g = context.acquireGraphics();
         acquired = true;
      }

      applyPaintState(g, paint);

      int oldMode = 1;
      if (overlay)
      {
         oldMode = 4;
      }

      try
      {
         g.setMode(oldMode,1,4);
         g.beginDraw();
         // A negative width or height is normalised: xOrg 10 with w -4 gives left 6 and width 4,
         // so the rectangle is drawn the same whichever way the drag went.
         drawRect(g, thickness, Math.min(xOrg, xOrg + w), Math.min(yOrg, yOrg + h),
         Math.max(w, -w), Math.max(h, -h));
         g.endDraw();
      }
      finally
      {
         // In finally, so the transform is restored even when drawing throws.
         restorePaint(g);

         if (acquired)
         {
            context.releaseGraphics(g);
         }
      }
   }

   protected void drawRect(PrintGraphics g, short thickness, int xOrg, int yOrg, int w, int h)
   {
      g.drawRect(xOrg,yOrg,w,h);
   }

   void layoutHandles(ShapeHandle handle)
   {
      // Position the resize handles and the rotate handle.
      com.mirafen.border.Rect bounds = handle.getBounds(selBounds);
      int midx = bounds.left + bounds.getWidth() / 2;
      int midy = bounds.top + bounds.getHeight() / 2;

      // Handles are numbered clockwise from top-centre (1) through the right and bottom to
      // left-middle (7), with top-left at 8; slot 0 is not positioned here.
      handle.getResizeHandles()[8].setLocation(bounds.left, bounds.top);
      handle.getResizeHandles()[1].setLocation(midx, bounds.top);
      handle.getResizeHandles()[2].setLocation(bounds.right, bounds.top);
      handle.getResizeHandles()[7].setLocation(bounds.left, midy);

      handle.getResizeHandles()[3].setLocation(bounds.right, midy);
      handle.getResizeHandles()[6].setLocation(bounds.left, bounds.bottom);
      handle.getResizeHandles()[5].setLocation(midx, bounds.bottom);
      handle.getResizeHandles()[4].setLocation(bounds.right, bounds.bottom);

      // Bounds with left 0, top 0 and width 100 give midx 50, so the rotate handle sits at (50,
      // -18), 18 units above the top edge's centre.
      handle.getRotateHandle().setLocation(midx, bounds.top - 18);
   }

   /** Returns whether the height of these bounds exceeds 22. */
   final boolean isWideEnough(com.mirafen.border.Rect rect)
   {
      return rect.getHeight() > 22;
   }

   /** Returns whether the width of these bounds exceeds 22. */
   final boolean isTallEnough(com.mirafen.border.Rect rect)
   {
      return rect.getWidth() > 22;
   }

   int dirOffsets[][] = {{ -1,1,3,3,1,-1,-3,-3,-1}, { -3, -3, -1,1,3,3,1,-1, -3}};

   ///////////////////////////////////////////////////////////////////////////////
   // Stack of drawing transformations.
   ///////////////////////////////////////////////////////////////////////////////
   PointStack pointStack = new PointStack();

   /** To avoid paint allocations. */
   Matrix2D cachedPaint = null;

   protected void applyPaintState(PrintGraphics g, Matrix2D matrix)
   {
      // The combining matrix is made once and kept, avoiding a new transform on every paint.
      if (cachedPaint ==null)
         cachedPaint = context.getFactory().newTransform();

      if (matrix !=null)
      {
         // The graphics' current transform is pushed before being replaced, so restorePaint can
         // put it back.
         Matrix2D newState = g.getTransform();
         pointStack.push(newState);
         cachedPaint.preMultiplyBy(newState);
         cachedPaint.multiplyBy(matrix);
         g.setTransform(cachedPaint);           // apply to the actual printer.
      }
   }

   protected void restorePaint(PrintGraphics g)
   {
      Matrix2D newState = (Matrix2D) pointStack.pop();
      // pop gives null on an empty stack, and then the graphics keep their current transform.
      if (newState!=null) g.setTransform(newState);
   }

   private final NoteRenderer renderer = new NoteRenderer();

   /** Draws the note texts of the painted objects. */
   public NoteRenderer getRenderer() { return renderer; }

   /** Cache holders. */
   protected LineStyle rectCache = new LineStyle();
   private com.mirafen.border.Rect selBounds = new com.mirafen.border.Rect();
   private FillStyle shapeCache = new FillStyle();

   private class PointStack extends NodeArray
   {
      private int depth = 0;

      @Override
      public Copyable newInstance(EvalContext copyinfo) { return new PointStack(); }

      @Override
      protected void copyFrom(CellSink src, EvalContext copyinfo, boolean isFull)
      {
         super.copyFrom(src, copyinfo, isFull);
         // The stack depth is copied only on a full copy; otherwise this copy keeps its own depth.
         if (isFull) depth = ((PointStack) src).depth;
      }

      public Object pop()
      {
         return depth ==0 ? null : get(--depth);
      }

      public void push(Object transform)
      {
         // The slot array grows by one only when depth reaches its size, so earlier slots keep
         // their matrix objects for reuse.
         if (depth == size()) add(null);
         Matrix2D currentMatrix = (Matrix2D) get(depth);
         if (currentMatrix ==null)
         {
            // A matrix is made only the first time a depth is reached; later pushes at that depth
            // reuse it.
            currentMatrix = context.getFactory().newTransform();
            set(depth, currentMatrix);
         }
         depth++;
         currentMatrix.preMultiplyBy((Matrix2D) transform);
      }

      public PointStack()
      {
         super(Matrix2D.class);
      }
   }
}
