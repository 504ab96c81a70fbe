package com.mirafen.drawing;

import com.mirafen.core.Guid;

/**
 * A picture of the drawing group's blip store, as fills refer to it: its GUID, its bytes and how
 * many fills use it.
 */
public class UnitRef
{
   private final Guid guid;
   private final byte[] bytes;
   private int references;

   public UnitRef(Guid guid, byte[] bytes)
   {
      this.guid = guid;
      this.bytes = bytes;
   }

   public Guid getGuid() { return guid; }

   public byte[] getBytes() { return bytes; }

   public int getReferences() { return references; }

   public void addReference() { references++; }

   /**
    * The value of the fill blip property (390): an 8 byte header (type 0xF01E, length), the GUID
    * at offset 8, a tag byte, then the picture from offset 25.
    */
   public byte[] getBlipData()
   {
      byte[] data = new byte[25 + bytes.length];
      data[2] = 0x1E;
      data[3] = (byte) 0xF0;
      int length = 17 + bytes.length;
      for (int i = 0; i < 4; i++) data[4 + i] = (byte) (length >>> (8 * i));
      System.arraycopy(guid.bytes, 0, data, 8, 16);
      data[24] = (byte) 0xFF;
      System.arraycopy(bytes, 0, data, 25, bytes.length);
      return data;
   }
}
