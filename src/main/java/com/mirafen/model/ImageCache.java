package com.mirafen.model;

import com.mirafen.core.CellContext;
import com.mirafen.core.ContextSlot;
import com.mirafen.core.Guid;

import java.util.ArrayList;
import java.util.List;

/** The shared picture data of one document context, found by id or by GUID. */
public class ImageCache
{
   private static final ContextSlot SLOT = new ContextSlot()
   {
      @Override
      protected Object create(CellContext context)
      {
         return new ImageCache();
      }
   };

   private final List<SharedData> entries = new ArrayList<>();

   public static ImageCache forContext(CellContext context)
   {
      return (ImageCache) SLOT.valueFor(context);
   }

   /** Adds picture bytes and returns their shared data, numbered from 1 in order of adding. */
   public SharedData add(Guid guid, byte[] bytes)
   {
      SharedData data = new SharedData(entries.size() + 1, guid, bytes);
      entries.add(data);
      return data;
   }

   public SharedData find(int id)
   {
      return id >= 1 && id <= entries.size() ? entries.get(id - 1) : null;
   }

   public SharedData findByGuid(Guid guid)
   {
      for (SharedData data : entries)
         if (data.guid.sameAs(guid)) return data;
      return null;
   }
}
