package com.mirafen.core2;

import com.mirafen.border.Matrix2D;
import com.mirafen.drawing.BookRef;

import java.util.ArrayDeque;
import java.util.function.Supplier;

/**
 * What the painters of one drawing share: the document they paint for, the factory of
 * transforms and a pool of graphics surfaces for painting outside a paint pass (drag outlines).
 */
public class PaintContext
{
   public BookRef book;
   private final Factory factory;
   private final Supplier<PrintGraphics> surfaces;
   private final ArrayDeque<PrintGraphics> free = new ArrayDeque<>();

   public PaintContext(BookRef book, Factory factory, Supplier<PrintGraphics> surfaces, Selection selection,
                       java.util.function.Function<CellModel, ShapeHandle> nodes)
   {
      this.book = book;
      this.factory = factory;
      this.surfaces = surfaces;
      this.selection = selection;
      this.nodes = nodes;
   }

   public Factory getFactory() { return factory; }

   private final java.util.Map<Class<?>, SelectionPainter> painters = new java.util.HashMap<>();
   private SelectionPainter defaultPainter;
   private final Selection selection;
   private final java.util.function.Function<CellModel, ShapeHandle> nodes;

   /** The painter of objects of the given class (and its subclasses without a painter of their own). */
   public void setPainter(Class<?> kind, SelectionPainter painter) { painters.put(kind, painter); }

   public void setDefaultPainter(SelectionPainter painter) { defaultPainter = painter; }

   public SelectionPainter painterFor(CellModel shape)
   {
      for (Class<?> k = shape.getClass(); k != null; k = k.getSuperclass())
      {
         SelectionPainter p = painters.get(k);
         if (p != null) return p;
      }
      if (defaultPainter == null) throw new IllegalStateException("No painter for " + shape.getClass().getName());
      return defaultPainter;
   }

   /** The selection the paint tree is built for. */
   public com.mirafen.model.Selector selector() { return selection; }

   /** A new paint node for the object (a composite one for a group). */
   public ShapeHandle createNode(CellModel shape) { return nodes.apply(shape); }

   /** Forgets the surfaces handed back, before the tree is built again. */
   public void reset() { free.clear(); }

   /** A surface to paint on now; give it back with releaseGraphics. */
   public PrintGraphics acquireGraphics()
   {
      PrintGraphics g = free.poll();
      return g != null ? g : surfaces.get();
   }

   public void releaseGraphics(PrintGraphics g)
   {
      if (g != null && !free.contains(g)) free.push(g);
   }

   /** Makes the transforms the painters use. */
   public interface Factory
   {
      Matrix2D newTransform();
   }
}
