package com.mirafen.model;

import java.awt.image.BufferedImage;

/** A picture decoded for display; the image is null when its format cannot be shown. */
public class DecodedImage
{
   private final BufferedImage image;

   public DecodedImage(BufferedImage image)
   {
      this.image = image;
   }

   public BufferedImage getImage() { return image; }

   public boolean isDecoded() { return image != null; }

   public int getWidth() { return image == null ? 0 : image.getWidth(); }

   public int getHeight() { return image == null ? 0 : image.getHeight(); }
}
