package com.mirafen.drawing;

import com.mirafen.core.Guid;

import java.util.ArrayList;
import java.util.List;

/**
 * The pictures of a drawing group that fills refer to, by position.
 */
public class BlipStore
{
   private final List<UnitRef> blips = new ArrayList<>();

   public UnitRef getBlip(int index)
   {
      return blips.get(index);
   }

   /** Counts one more fill that uses the picture. */
   public void addReference(UnitRef unit)
   {
      unit.addReference();
   }

   /** The position of the picture with this GUID, or -1 when the store has none. */
   public int indexOf(Guid guid)
   {
      for (int i = 0; i < blips.size(); i++)
      {
         if (blips.get(i).getGuid().equals(guid))
            return i;
      }
      return -1;
   }
}
