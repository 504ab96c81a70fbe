package com.mirafen.core2;

import com.mirafen.border.Matrix2D;
import com.mirafen.border.Point2;
import com.mirafen.border.Rect;
import com.mirafen.drawing.Handles;
import com.mirafen.model.CellValue;
import com.mirafen.ui.TransformMatrix;

import java.awt.Point;
import java.awt.geom.Path2D;

/**
 * A view of one drawing object on screen or paper, and a node of the paint tree of a drawing
 * (model.CompositeNode holds the nodes of a group): the outline path built from the object's
 * bounds, the eight resize handles (slots 1 to 8, clockwise from the top middle) plus the rotate
 * handle, the transform applied while painting, and the painter that paints it. Nodes of one
 * level are chained through sibling(). The object tells its node when it changes.
 */
public class ShapeHandle
{
   private CellModel shape;
   private CellValue cell;
   private ShapeHandle parent;
   private ShapeHandle sibling;
   private boolean selected;
   private boolean attached;
   private final Point[] resizeHandles = new Point[9];
   private final Point rotateHandle = new Point();
   private final Path2D.Double path = new Path2D.Double();
   private final Handles handles = new Handles();
   private Matrix2D transform;
   private boolean valid;
   private int refreshCount;

   /** The box the object's text is laid out in, as the last paint step computed it. */
   public final Rect displayRect = new Rect();

   /** A node to be set up with init. */
   public ShapeHandle()
   {
      for (int i = 0; i < resizeHandles.length; i++) resizeHandles[i] = new Point();
   }

   /** A view of the object, told of its changes from now on. */
   public ShapeHandle(CellModel shape)
   {
      this();
      this.shape = shape;
      attach();
   }

   /** Sets the node up for an object of a paint tree; match tells whether it is selected. */
   public void init(CellModel shape, boolean match, CellValue cell, ShapeHandle parent)
   {
      this.shape = shape;
      this.selected = match;
      this.cell = cell;
      this.parent = parent;
      this.valid = false;
   }

   public CellModel getShape() { return shape; }

   /** The object, as the painters of drawing/ and model/ name it. */
   public CellModel getCell() { return shape; }

   public CellModel model() { return shape; }

   /** The painting environment of the tree. */
   public CellValue cell() { return cell; }

   public ShapeHandle getParent() { return parent; }

   /** The painter of the node's object. */
   public SelectionPainter owner()
   {
      if (cell == null) throw new IllegalStateException("The node is not in a paint tree");
      return cell.context.painterFor(shape);
   }

   public SelectionPainter getOwner() { return owner(); }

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

   /** The object's bounds, as a new rectangle. */
   public Rect getRect() { return getBounds(new Rect()); }

   /** The eight resize handles laid out on the object's bounds. */
   public Handles getHandles()
   {
      Rect r = getRect();
      handles.setBounds(r.left, r.top, r.getWidth(), r.getHeight());
      return handles;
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

   public void invalidate() { invalidateView(); }

   /** Rebuilds the outline (a rectangle over the bounds; an ellipse, a line for those shapes) now. */
   public void refresh()
   {
      Rect r = shape.getBounds();
      path.reset();
      if (shape.status == 1)
         path.append(new java.awt.geom.Ellipse2D.Double(r.left, r.top, r.getWidth(), r.getHeight()), false);
      else if (shape.status == 2)
      {
         path.moveTo(r.left, r.top);
         path.lineTo(r.right, r.bottom);
      }
      else
      {
         path.moveTo(r.left, r.top);
         path.lineTo(r.right, r.top);
         path.lineTo(r.right, r.bottom);
         path.lineTo(r.left, r.bottom);
         path.closePath();
      }
      valid = true;
      refreshCount++;
   }

   public void recalc() { refresh(); }

   /** How often the outline was rebuilt. */
   public int getRefreshCount() { return refreshCount; }

   /** Drops what the node derived from its object. */
   public void reset()
   {
      valid = false;
      transform = null;
   }

   // ---------------------------------------------------------------- tree

   public boolean isComposite() { return false; }

   public boolean isLeaf() { return !isComposite(); }

   public ShapeHandle sibling() { return sibling; }

   /** Puts this node after prev (at the head when prev is null); returns the chain's head. */
   public ShapeHandle link(ShapeHandle first, ShapeHandle prev)
   {
      sibling = null;
      if (prev == null) return this;
      prev.sibling = this;
      return first;
   }

   /** Takes this node out of the chain starting at first; returns what is left of the chain. */
   public ShapeHandle next(ShapeHandle first)
   {
      if (first == this) return sibling;
      for (ShapeHandle p = first; p != null; p = p.sibling)
      {
         if (p.sibling == this)
         {
            p.sibling = sibling;
            break;
         }
      }
      return first;
   }

   /** The node of the given object in the chain, or null. */
   public static ShapeHandle findFor(ShapeHandle first, CellModel shape)
   {
      for (ShapeHandle p = first; p != null; p = p.sibling)
         if (p.shape == shape) return p;
      return null;
   }

   public void setSelected(boolean selected) { this.selected = selected; }

   public boolean isSelected() { return selected; }

   /** The object's two attribute flags (as CellModel.isMergedTop/Bottom read them). */
   public boolean isFlagA() { return shape.isMergedTop(); }

   public boolean isFlagB() { return shape.isMergedBottom(); }

   /** Starts listening to the object (once). */
   public void attach()
   {
      if (attached) return;
      shape.addListener(this);
      attached = true;
   }

   /** Stops listening to the object. */
   public void dispose()
   {
      if (!attached) return;
      shape.removeListener(this);
      attached = false;
   }

   public void detach() { dispose(); }

   /** The node holding the object, or null. */
   public Object find(Object object) { return object == shape ? this : null; }

   public boolean hitTest(int x, int y) { return getRect().containsPoint(x, y); }

   // ---------------------------------------------------------------- painting

   /** Paints the object with its painter, under the given transform (none when null). */
   public void draw(PrintGraphics g, Point2 origin, Matrix2D t)
   {
      transform = t;
      owner().paint(g, this);
   }

   /** Paints the object as it shows a value (number format and value given); the same as draw here. */
   public void drawValue(PrintGraphics g, short numberFormat, double[] values, Point2 origin)
   {
      owner().paint(g, this);
   }

   /** Paints the object scaled by the given factor on top of the transform. */
   public void drawScaled(PrintGraphics g, double scale, Matrix2D t)
   {
      Matrix2D scaled = t != null ? t.duplicate() : new TransformMatrix();
      scaled.scale(scale);
      transform = scaled;
      owner().paint(g, this);
   }
}
