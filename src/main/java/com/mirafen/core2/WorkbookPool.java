package com.mirafen.core2;

import com.mirafen.core.CellContext;
import com.mirafen.core.EvalContext;

/**
 * Per-book resources of the drawing objects: the cell context (strings, locale), the copy context
 * used when contents are copied in, and the display scale.
 */
public class WorkbookPool
{
   private final CellContext context;
   private final EvalContext copyInfo = new EvalContext();
   public final Display display = new Display();

   public WorkbookPool(CellContext context)
   {
      this.context = context;
   }

   public CellContext getCellContext() { return context; }

   public EvalContext getCopyInfo() { return copyInfo; }

   /** Display scale: pixels per 1000 model units. */
   public static class Display
   {
      private int scale = 1000;

      public int getScale() { return scale; }

      public void setScale(int scale)
      {
         if (scale <= 0) throw new IllegalArgumentException("scale " + scale);
         this.scale = scale;
      }
   }
}
