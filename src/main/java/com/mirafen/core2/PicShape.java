package com.mirafen.core2;

import com.mirafen.core.CellSink;
import com.mirafen.core.Copyable;
import com.mirafen.core.EvalContext;
import com.mirafen.drawing.ObjectShape;

/** A DrawingML picture (xdr:pic): an ImagePart plus the picture locks of its non-visual part. */
public class PicShape extends ObjectShape
{
   /** Raw extension list read with the picture, written back as it was. */
   public String extLst;
   private PicProps picProps = new PicProps();

   protected PicShape(PicShape source, EvalContext copyinfo)
   {
      super(source, copyinfo);
      extLst = source.extLst;
      picProps.copyFrom(source.picProps);
   }

   public PicShape(Book book, ShapeContent anchor)
   {
      super(book, anchor, null);
   }

   @Override
   protected Copyable createCopy(EvalContext copyinfo) { return new PicShape(this, copyinfo); }

   @Override
   protected void copyBase(CellSink source, EvalContext copyinfo)
   {
      super.copyBase(source, copyinfo);
      PicShape other = (PicShape) source;
      extLst = other.extLst;
      picProps.copyFrom(other.picProps);
   }

   @Override
   public ImagePart getImage() { return (ImagePart) super.getImage(); }

   public void setImage(ImagePart image) { super.setImage(image); }

   /** Takes new image bytes, into the existing image part when there is one. */
   public void setImageData(byte[] data)
   {
      ImagePart image = getImage();
      if (image == null) setImage(new ImagePart(data));
      else image.setData(data);
   }

   public PicProps getPicProps() { return picProps; }

   /** A new picture keeps its aspect ratio and resizes relative to its original size. */
   public void initDefaults()
   {
      picProps.setNoChangeAspect(true);
      picProps.setPreferRelativeResize(true);
   }

   /** The a:picLocks and cNvPicPr flags. */
   public static class PicProps
   {
      private boolean preferRelativeResize;
      private boolean noChangeAspect;

      public boolean isPreferRelativeResize() { return preferRelativeResize; }
      public void setPreferRelativeResize(boolean on) { preferRelativeResize = on; }
      public boolean isNoChangeAspect() { return noChangeAspect; }
      public void setNoChangeAspect(boolean on) { noChangeAspect = on; }

      void copyFrom(PicProps other)
      {
         preferRelativeResize = other.preferRelativeResize;
         noChangeAspect = other.noChangeAspect;
      }
   }
}
