package com.mirafen.model;

import com.mirafen.drawing.Picture;
import com.mirafen.image2.DecoderRegistry;
import com.mirafen.image2.ImageFormats;

/** A stored picture: its bytes and the decoder of their format. */
public interface ImageSource
{
   /**
    * Decoders by OfficeArt blip type (the index of a BLIP record's type and flags): 3 WMF,
    * 5 JPEG, 6 PNG, 7 DIB; no decoder reads 0 and 1 (error, unknown), 2 (EMF) or 4 (PICT).
    */
   DecoderRegistry[] DECODERS = { null, null, null, Picture.WMF, null, ImageFormats.jpegDecoder,
                                  ImageFormats.pngDecoder, Picture.DIB };

   byte[] getBytes();

   DecoderRegistry getDecoder();
}
