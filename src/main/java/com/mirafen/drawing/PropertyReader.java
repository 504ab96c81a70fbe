package com.mirafen.drawing;

import java.nio.ByteBuffer;

/**
 * Read access to numbered shape properties (OfficeArt): simple values, complex (byte) values and
 * references (an index into a table of the drawing, such as the fill list).
 */
public interface PropertyReader
{
   int readInt(short id);

   double readDouble(short id);

   boolean readBoolean(short id);

   boolean hasBytes(short id);

   ByteBuffer readBytes(short id);

   String readString(short id);

   boolean hasReference(short id);
}
