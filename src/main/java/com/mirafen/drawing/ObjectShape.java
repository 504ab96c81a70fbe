package com.mirafen.drawing;

import com.mirafen.core.CellSink;
import com.mirafen.core.Copyable;
import com.mirafen.core.EvalContext;
import com.mirafen.core2.Book;
import com.mirafen.core2.CellModel;
import com.mirafen.core2.ShapeContent;

/** A picture on the sheet (cell type 3): the image and the anchor that places it. */
public class ObjectShape extends CellModel
{
   private ImageData image;

   protected ObjectShape(ObjectShape source, EvalContext copyinfo)
   {
      super(source, copyinfo);
      image = source.image;
   }

   public ObjectShape(Book book, ShapeContent anchor, ImageData image)
   {
      this(book, anchor, image, (short) 3);
   }

   /** For objects of another cell type that may show a picture (controls, cell type 2). */
   protected ObjectShape(Book book, ShapeContent anchor, ImageData image, short cellType)
   {
      super(book, anchor, cellType);
      this.image = image;
   }

   @Override
   protected Copyable createCopy(EvalContext copyinfo) { return new ObjectShape(this, copyinfo); }

   /** Copies share the image data, which is never changed in place. */
   @Override
   protected void copyBase(CellSink source, EvalContext copyinfo)
   {
      super.copyBase(source, copyinfo);
      image = ((ObjectShape) source).image;
   }

   public ImageData getImage() { return image; }

   public void setImage(ImageData image)
   {
      this.image = image;
      updateListeners();
   }
}
