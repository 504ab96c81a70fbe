/*
 * Holds a fill picture's name, bytes, GUID and reference count. ImageCache.find picks an instance
 * out by comparing GUIDs.
 */
package com.mirafen.drawing;

import com.mirafen.core.Guid;

/** A picture a fill shows: its name, bytes, GUID and reference count. */
public class ReferenceObject
{
   private final String name;
   private final byte[] data;
   private final Guid guid;
   /**
    * This is set only by the constructor, since the class has no method that changes it.
    */
   private int references;

   public ReferenceObject(String name, byte[] data, Guid guid, int references)
   {
      this.name = name;
      this.data = data;
      this.guid = guid;
      this.references = references;
   }

   public String getName() { return name; }

   public byte[] getData() { return data; }

   public Guid getGuid() { return guid; }

   public int getReferences() { return references; }
}
