package com.mirafen.sheet;

import java.util.ArrayList;
import java.util.List;

/** The embedded objects (overlays) of one sheet's drawing; the list is made on first use. */
public class ObjectContainer implements OverlayOwner
{
   private List<EmbeddedObject> objects;

   public void ensureInitialized()
   {
      if (objects == null) objects = new ArrayList<>();
   }

   public boolean isInitialized() { return objects != null; }

   public void add(EmbeddedObject object)
   {
      ensureInitialized();
      if (!objects.contains(object)) objects.add(object);
   }

   public void remove(EmbeddedObject object)
   {
      if (objects != null) objects.remove(object);
   }

   public int size() { return objects == null ? 0 : objects.size(); }

   public EmbeddedObject get(int index) { return objects.get(index); }
}
