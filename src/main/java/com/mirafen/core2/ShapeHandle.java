package com.mirafen.core2;

import com.mirafen.border.Matrix2D;
import com.mirafen.border.Rect;

import java.awt.Point;
import java.awt.geom.Path2D;

/**
 * A view of one drawing object on screen or paper: the outline path built from the object's
 * bounds, the eight resize handles (slots 1 to 8, clockwise from the top middle) plus the rotate
 * handle, and the transform applied while painting. The object tells it when it changes.
 */
public class ShapeHandle
{
   private final CellModel shape;
   private final Point[] resizeHandles = new Point[9];
   private final Point rotateHandle = new Point();
   private final Path2D.Double path = new Path2D.Double();
   private Matrix2D transform;
   private boolean valid;
   private int refreshCount;

   public ShapeHandle(CellModel shape)
   {
      this.shape = shape;
      for (int i = 0; i < resizeHandles.length; i++) resizeHandles[i] = new Point();
      shape.addListener(this);
   }

   public CellModel getShape() { return shape; }

   public Point[] getResizeHandles() { return resizeHandles; }

   public Point getRotateHandle() { return rotateHandle; }

   /** The transform from the object's space to the device, or null for none. */
   public Matrix2D getTransform() { return transform; }

   public void setTransform(Matrix2D transform) { this.transform = transform; }

   /** Copies the object's bounds into the given rectangle and returns it. */
   public Rect getBounds(Rect into)
   {
      into.copyFrom(shape.getBounds());
      return into;
   }

   /** The outline, rebuilt from the bounds when the object changed since it was built. */
   public Path2D getPath()
   {
      if (!valid) refresh();
      return path;
   }

   public int getPathFlags() { return path.getWindingRule(); }

   /** The object changed: the outline is rebuilt on next use. */
   public void invalidateView() { valid = false; }

   /** Rebuilds the outline (a rectangle over the bounds) now. */
   public void refresh()
   {
      Rect r = shape.getBounds();
      path.reset();
      path.moveTo(r.left, r.top);
      path.lineTo(r.right, r.top);
      path.lineTo(r.right, r.bottom);
      path.lineTo(r.left, r.bottom);
      path.closePath();
      valid = true;
      refreshCount++;
   }

   /** How often the outline was rebuilt. */
   public int getRefreshCount() { return refreshCount; }

   /** Stops listening to the object. */
   public void detach() { shape.removeListener(this); }
}
