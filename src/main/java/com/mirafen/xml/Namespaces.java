/*
 * Keeps an ordered table of prefix-to-URI bindings in two parallel lists. Index 0 is always "xml",
 * 1 is "xmlns" and 2 is the empty default prefix; later entries come from add. merge builds a
 * combined table, taking the default URI and bindings from its argument first, and caches each
 * result per argument until the next add. Equality and hashing cover both lists and kind.
 */
package com.mirafen.xml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Namespaces
{
   public Namespaces()
   {
      this("");
   }

   public Namespaces(String defaultNsUri)
   {
      add("xml", "http://www.w3.org/XML/1998/namespace");
      add("xmlns", "http://www.w3.org/2000/xmlns/");
      add("", defaultNsUri);

      // defaultNsUri must be non-null. kind is 2 for a non-empty default URI and 3 for an empty
      // one, and merge tests only for 2.
      kind = defaultNsUri.length() > 0 ? 2 : 3;
   }

   @Override
   public boolean equals(Object obj)
   {
      if (obj.getClass() != getClass())
         return false;

      Namespaces that = (Namespaces)obj;

      // List equality is order-sensitive, so the same bindings added in a different order compare
      // unequal.
      return this.prefixes.equals(that.prefixes) &&
             this.uris.equals(that.uris) &&
             this.kind == that.kind;
   }

   @Override
   public int hashCode()
   {
      return (prefixes.hashCode() ^ uris.hashCode()) + kind;
   }

   /**
    * Example: this holds {a→u1, c→u4} and that holds {a→u2, b→u3}. The result holds a→u2, b→u3,
    * c→u4, because this table's a is skipped as already present.
    */
   public Namespaces merge(Namespaces that)
   {
      if (that == null)
         return this;

      // The cache is created lazily and dropped by add, so a cached result is only reused while
      // this table is unchanged.
      if (cache == null)
         cache = new HashMap();
      else
      {
         Namespaces cached = (Namespaces)cache.get(that);
         if (cached != null)
            return cached;
      }

      Namespaces retval;
      if (that.kind == 2)
         retval = new Namespaces((String)that.uris.get(2));
      else
         retval = new Namespaces((String)this.uris.get(2));

      // Index 3 is the first binding after the three built-in ones.
      for (int i = 3; i < that.uris.size(); ++i)
         retval.add((String)that.prefixes.get(i), (String)that.uris.get(i));
      for (int i = 3; i < this.uris.size(); ++i)
      {
         String thisPrefix = (String)this.prefixes.get(i);
         // The presence check also covers "xml", "xmlns" and "", so this table cannot re-add those
         // prefixes.
         if (!retval.prefixes.contains(thisPrefix))
            retval.add(thisPrefix, (String)this.uris.get(i));
      }

      cache.put(that, retval);

      return retval;
   }

   /**
    * Appends even when the prefix already exists, and indexOfPrefix then keeps finding the first
    * occurrence.
    */
   public Namespaces add(String prefix, String uri)
   {
      prefixes.add(prefix);
      uris.add(uri);
      cache = null;
      return this;
   }

   public String getUri(int prefixIdx)
   {
      return (String)uris.get(prefixIdx);
   }

   /**
    * Linear scan where the first match wins; returns -1 when the prefix is absent.
    */
   public int indexOfPrefix(String prefix)
   {
      String existingPrefix;

      for (int i = 0; i < prefixes.size(); ++i)
      {
         existingPrefix = (String)prefixes.get(i);
         if (existingPrefix.equals(prefix))
            return i;
      }

      return -1;
   }

   //// Private //////////////////////////////////////////////////////////

   private final List prefixes = new ArrayList();
   private final List uris = new ArrayList();

   private final int kind;
   private Map cache;
}
