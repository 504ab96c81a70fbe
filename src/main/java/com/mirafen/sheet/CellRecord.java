package com.mirafen.sheet;

/**
 * The stored (file) form of an object or chart record: its bytes as last read or written, and a
 * dirty mark telling that the object changed since, so the bytes must be rebuilt before writing.
 */
public class CellRecord
{
   private byte[] data;
   private boolean dirty;

   public CellRecord()
   {
   }

   public CellRecord(byte[] data)
   {
      this.data = data;
   }

   public void markDirty() { dirty = true; }

   public boolean isDirty() { return dirty; }

   public byte[] getData() { return data; }

   /** New bytes, matching the object again. */
   public void setData(byte[] data)
   {
      this.data = data;
      dirty = false;
   }
}
