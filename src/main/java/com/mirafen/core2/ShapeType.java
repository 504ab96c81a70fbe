package com.mirafen.core2;

import com.mirafen.core.TypeTag;

/** Kind of a drawing object, one instance per kind (compared by reference). */
public final class ShapeType extends TypeTag
{
   ShapeType(short code)
   {
      super(code);
   }
}
