package com.mirafen.drawing;

import com.mirafen.core.TypeTag;

/** A shape kind of ShapeTypes, by its code (one instance per kind). */
public final class ScratchHolder extends TypeTag
{
   public ScratchHolder(short code)
   {
      super(code);
   }
}
