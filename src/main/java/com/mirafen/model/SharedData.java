package com.mirafen.model;

import com.mirafen.core.Guid;

import java.util.Arrays;

/**
 * Picture bytes shared by all records of the same image in one document: the id (ordinal) under
 * which the document's image cache finds them and their GUID.
 */
public class SharedData
{
   public final Guid guid;
   public byte[] bytes;
   public final int ordinal;

   public SharedData(int ordinal, Guid guid, byte[] bytes)
   {
      this.ordinal = ordinal;
      this.guid = guid;
      this.bytes = bytes;
   }

   public Guid guid() { return guid; }

   /** Drops the bytes (the last record using them let go). */
   public void clear() { bytes = null; }

   @Override
   public int hashCode() { return bytes == null ? 0 : Arrays.hashCode(bytes); }

   @Override
   public boolean equals(Object other)
   {
      return other instanceof SharedData && Arrays.equals(bytes, ((SharedData) other).bytes);
   }
}
