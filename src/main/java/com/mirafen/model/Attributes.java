package com.mirafen.model;

import com.mirafen.core2.CellModel;

import java.util.SortedMap;
import java.util.TreeMap;

/**
 * A snapshot of one property set of a drawing object: the properties with ids from the set's
 * first id on, 64 of them (the OfficeArt grouping, e.g. 320 for the geometry). Equal snapshots
 * make equal cache keys for drawn shapes.
 */
public class Attributes
{
   private SortedMap<Short, Object> values = new TreeMap<>();
   private short set = -1;

   public Attributes()
   {
   }

   /** Takes the object's properties of the set starting at the given id. */
   public void load(CellModel shape, short set)
   {
      this.set = set;
      values = shape.propertiesIn(set, (short) (set + 64));
   }

   /** The hash of the set's values (0 when another set was loaded). */
   public int hashFor(short set)
   {
      return set == this.set ? values.hashCode() : 0;
   }

   /** Whether both hold the same values of the given set. */
   public boolean matches(Attributes other, short set)
   {
      return other != null && set == this.set && set == other.set && values.equals(other.values);
   }
}
