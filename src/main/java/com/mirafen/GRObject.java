package com.mirafen;

import com.mirafen.core2.CellModel;
import com.mirafen.core2.RecordBase;
import com.mirafen.sheet.AnchorBounds;
import com.mirafen.sheet.BookContext;

/**
 * A graphic object of a sheet as the View hands it out: a handle on one drawing object. Objects
 * are walked in z-order (back to front) with getNextObject; deleted objects are skipped.
 */
public class GRObject
{
   private final CellModel shape;

   public GRObject(CellModel shape)
   {
      if (shape == null) throw new IllegalArgumentException("no drawing object");
      this.shape = shape;
   }

   /** The handle of an object: a GRChart for a chart, a plain one otherwise. */
   public static GRObject of(CellModel shape)
   {
      return shape instanceof BookContext ? new GRChart((BookContext) shape) : new GRObject(shape);
   }

   /** The drawing object itself. */
   public CellModel getShapeImpl()
   {
      return shape;
   }

   /** The next live top-level object after this one, or null after the last. */
   public GRObject getNextObject()
   {
      RecordBase root = shape.workbook.getRootGroup();
      int i = root.indexOfChild(shape);
      if (i < 0) return null;
      while (++i < root.childCount())
      {
         CellModel next = root.getChild(i);
         if (next != null && !next.isDeleted()) return of(next);
      }
      return null;
   }

   /** The position in cell units (column/row plus the fraction of the cell). */
   public GRObjectPos getPos()
   {
      Object content = shape.getContentRef();
      if (!(content instanceof AnchorBounds)) return null;
      AnchorBounds a = (AnchorBounds) content;
      return new GRObjectPos(a.getFirstColumn() + a.firstColumnOffset / 1024.0,
                             a.getFirstRow() + a.firstRowOffset / 256.0,
                             a.getLastColumn() + a.lastColumnOffset / 1024.0,
                             a.getLastRow() + a.lastRowOffset / 256.0);
   }

   /** Two handles are equal when they stand for the same object. */
   @Override
   public boolean equals(Object other)
   {
      return other instanceof GRObject && ((GRObject) other).shape == shape;
   }

   @Override
   public int hashCode()
   {
      return System.identityHashCode(shape);
   }
}
