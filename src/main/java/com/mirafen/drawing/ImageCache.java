package com.mirafen.drawing;

import com.mirafen.core.Guid;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/** The fill pictures of one document (owner), found again by GUID. */
public class ImageCache
{
   private static final Map<Object, ImageCache> CACHES = new WeakHashMap<>();

   private final List<ReferenceObject> images = new ArrayList<>();

   /** The cache of the given owner, made on first use. */
   public static synchronized ImageCache forOwner(Object owner)
   {
      return CACHES.computeIfAbsent(owner, k -> new ImageCache());
   }

   public synchronized ReferenceObject find(Guid guid)
   {
      for (ReferenceObject image : images)
         if (image.getGuid().sameAs(guid)) return image;
      return null;
   }

   public synchronized void add(ReferenceObject image)
   {
      images.add(image);
   }
}
