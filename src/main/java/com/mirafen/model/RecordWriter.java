package com.mirafen.model;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Writes records (OfficeArt style): each one a header of type and length, then its body, which
 * the caller fills into the buffer beginRecord hands out.
 */
public class RecordWriter
{
   private final ByteArrayOutputStream out = new ByteArrayOutputStream();

   /** A little-endian buffer for a body of the given size. */
   public ByteBuffer beginRecord(short type, int size)
   {
      return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
   }

   /** Appends the record: type (2 bytes), length (4 bytes) and the body written so far. */
   public void endRecord(short type, ByteBuffer body)
   {
      int length = body.position();
      ByteBuffer header = ByteBuffer.allocate(6).order(ByteOrder.LITTLE_ENDIAN);
      header.putShort(type).putInt(length);
      out.write(header.array(), 0, 6);
      out.write(body.array(), 0, length);
   }

   public byte[] toByteArray() { return out.toByteArray(); }
}
