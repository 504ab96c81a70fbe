package com.mirafen.model;

import com.mirafen.core2.PaintContext;

/** The painting environment a tree of paint nodes belongs to. */
public class CellValue
{
   public final PaintContext context;

   public CellValue(PaintContext context)
   {
      this.context = context;
   }
}
