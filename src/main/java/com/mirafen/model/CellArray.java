package com.mirafen.model;

import com.mirafen.image2.DecoderRegistry;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import javax.imageio.ImageIO;

/** Decodes stored picture bytes for display (with the image I/O of the platform). */
public class CellArray
{
   /** The decoded picture; one whose format the platform cannot read has no image. */
   public DecodedImage create(ByteBuffer data, DecoderRegistry decoder)
   {
      if (data == null) return new DecodedImage(null);
      ByteBuffer b = data.duplicate();
      byte[] bytes = new byte[b.remaining()];
      b.get(bytes);
      try
      {
         return new DecodedImage(ImageIO.read(new ByteArrayInputStream(bytes)));
      }
      catch (IOException e)
      {
         return new DecodedImage(null);
      }
   }
}
