package com.mirafen.core2;

import com.mirafen.core.CellSink;
import com.mirafen.core.Copyable;
import com.mirafen.core.EvalContext;
import com.mirafen.drawing.ShapeCell;

/**
 * A DrawingML shape (xdr:sp): its status is the geometry read (0 rectangle, 1 ellipse, 2 line,
 * 3 text box, 19 other preset, 4 note). The XML it was read from is kept so that an unlocked
 * shape can be written back unchanged.
 */
public class SpShape extends ShapeCell
{
   private String rawXml;

   protected SpShape(SpShape source, EvalContext copyinfo)
   {
      super(source, copyinfo);
      rawXml = source.rawXml;
   }

   public SpShape(Book book, ShapeContent anchor, short type)
   {
      super(book, anchor, type);
   }

   @Override
   protected Copyable createCopy(EvalContext copyinfo) { return new SpShape(this, copyinfo); }

   @Override
   protected void copyBase(CellSink source, EvalContext copyinfo)
   {
      super.copyBase(source, copyinfo);
      rawXml = ((SpShape) source).rawXml;
   }

   /** Gives a new shape the colours and flags of its kind. */
   public void initialize()
   {
      applyDefaults();
   }

   public String getRawXml() { return rawXml; }

   public void setRawXml(String xml) { rawXml = xml; }
}
