/*
 * Maps XML names to the constants of one enum class. Each constant's published name is split into
 * a namespace prefix and a local name. The prefix is resolved to a URI through the shared
 * Namespaces, and the (URI, local name) pair keys a hash map back to the constant. Per-ordinal
 * arrays also keep each constant's URI, prefix, local name and TextBuffer copies of the prefix and
 * local name. lookup rebuilds the same kind of key from a parsed name.
 */
package com.mirafen.xml;

import com.mirafen.core.TextBuffer;
import com.mirafen.xml.enumadapter.ConstantInfo;
import com.mirafen.xml.enumadapter.EnumAdapter;

import java.util.HashMap;

@SuppressWarnings({"unchecked"})
public final class EnumMapper
{
   // Builds every table in one pass. Constants whose name was cleared in EnumAdapter are skipped:
   // they leave null in each per-ordinal array and get no map entry, so lookup never returns them.
   EnumMapper(Class clazz, Namespaces namespaces, boolean omitDefaultNs)
   {
      ConstantInfo[] constants = new EnumAdapter(clazz).getConstants();
      // Java ordinals size and index the arrays, whatever published ordinals EnumAdapter assigned.
      Enum[] enumConstants = (Enum[])clazz.getEnumConstants();

      this.namespaces = namespaces;

      uris = new String[enumConstants.length];
      prefixes = new String[enumConstants.length];
      localNames = new String[enumConstants.length];

      prefixWrappers = new TextBuffer[enumConstants.length];
      localWrappers = new TextBuffer[enumConstants.length];

      this.omitDefaultNs = omitDefaultNs;
      for (ConstantInfo constantInfo : constants)
      {
         if (constantInfo.hasName())
         {
            Enum constant = constantInfo.getConstant();

            int ordinal = constant.ordinal();

            String name = constantInfo.getName();

            // Splits at the first underscore only when it is not the first character. "xsi_type"
            // gives prefix "xsi" and local name "type", while "_id" or "name" keep the whole name
            // under an empty prefix.
            int dotPos = name.indexOf('_');
            String prefix = dotPos > 0 ? name.substring(0, dotPos) : "";
            String localName = dotPos > 0 ? name.substring(dotPos + 1) : name;

            // Unprefixed names get no namespace URI when omitDefaultNs is set
            String uri = dotPos > 0 || !omitDefaultNs ?
               namespaces.getUri(namespaces.indexOfPrefix(prefix)) : "";

            // A prefix absent from namespaces gives index -1, and getUri then throws from the
            // list. An empty prefix resolves to index 2, the default namespace URI.
            Key key = new Key(uri, localName);

            // Two constants with the same URI and local name collide here, and the later one in
            // getConstants order replaces the earlier.
            lookupMap.put(key, constant);

            this.uris[ordinal] = uri;
            this.prefixes[ordinal] = prefix;
            this.localNames[ordinal] = localName;

            prefixWrappers[ordinal] = new TextBuffer(prefix);
            localWrappers[ordinal] = new TextBuffer(localName);
         }
      }
   }

   public Enum lookup(String uri, String localName)
   {
      // A null uri matches constants stored under the empty URI. localName must be non-null
      // because Key.set hashes it. An unknown name gives null.
      return (Enum)lookupMap.get(new Key().set(uri, localName));
   }

   //// Private ///////////////////////////////////////////////////

   private static final class Key
   {
      /**
       * Mutates the key and caches its hash. A key must not be reset after it is put into the map,
       * because its bucket depends on that hash.
       */
      Key set(String uri, String localName)
      {
         this.uri = uri == null ? "" : uri; // a null URI means no namespace
         this.localName = localName;
         // XOR of both hashes, so ("a","b") and ("b","a") get equal hashes, and equals still tells
         // them apart.
         this.hash = this.uri.hashCode() ^ this.localName.hashCode();
         return this;
      }

      @Override
      public int hashCode()
      {
         return hash;
      }

      @Override
      public boolean equals(Object obj)
      {
         // Comparing cached hashes first rejects most mismatches before any string comparison.
         if (obj == this)
            return true;
         else if (obj.hashCode() != this.hashCode())
            return false;
         else if (!(obj instanceof Key))
            return false;

         Key that = (Key)obj;

         return this.localName.equals(that.localName) &&
                this.uri.equals(that.uri);
      }

      Key()
      {
      }

      Key(String uri, String localName)
      {
         set(uri, localName);
      }

      private String uri;
      private String localName;
      private int hash;
   }

   final private HashMap lookupMap = new HashMap();

   // Indexed by Java ordinal; the entry is null for a constant without a published name.
   final private String[] uris;
   final private String[] prefixes;
   final private String[] localNames;

   final private TextBuffer[] prefixWrappers;
   final private TextBuffer[] localWrappers;

   private final Namespaces namespaces;

   private final boolean omitDefaultNs;
}
