package com.mirafen.core2;

import com.mirafen.drawing.ImageData;

/**
 * The image of a DrawingML picture, as read from or written to a media part; EMF data must stay a
 * metafile.
 */
public class ImagePart extends ImageData
{
   public ImagePart(byte[] data)
   {
      super(data);
   }

   public ImagePart(byte[] data, boolean emf)
   {
      super(data);
      setMetafile(emf);
   }

   public void setEmf(boolean emf) { setMetafile(emf); }

   /** New bytes: format and size are found again on the next prepare. */
   public void setData(byte[] data)
   {
      this.data = data;
      this.format = NONE;
      this.width = 0;
      this.height = 0;
   }
}
