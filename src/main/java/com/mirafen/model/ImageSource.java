package com.mirafen.model;

import com.mirafen.image2.DecoderRegistry;

/** A stored picture: its bytes and the decoder of their format. */
public interface ImageSource
{
   byte[] getBytes();

   DecoderRegistry getDecoder();
}
