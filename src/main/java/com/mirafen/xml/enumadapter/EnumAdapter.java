/*
 * Reads an enum class's annotations into ConstantInfo records. @EnumOrdinalBase numbers the
 * constants from a base, @PublishOrdinal overrides single ordinals, and @PublishName or
 * @UnpublishName replace or drop names. Ordinals and names are then checked for uniqueness.
 * Ordinals go into an array when non-negative and below three times the constant count, and into a
 * hash map otherwise. A misconfigured enum throws EnumAdapterError during construction.
 */
package com.mirafen.xml.enumadapter;

import com.mirafen.core.ReflectionException;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings({"unchecked"})
public final class EnumAdapter
{
   public EnumAdapter(Class enumClass)
   {
      Enum[] constants = (Enum[])enumClass.getEnumConstants();

      this.enumClass = enumClass;

      this.constants = newConstantArray(constants.length);
      for (int i = 0; i < constants.length; i++ )
      {
         Enum constant = constants[i];

         this.constants[i] = new ConstantInfo(constant); 
      }

      // The range starts as 0..-1, which is empty, yet it keeps 0 as its lower bound. A single
      // @PublishOrdinal(5) therefore yields range 0..5.
      int minOrdinal = 0;
      int maxOrdinal = -1;

      if ((enumClass.getModifiers() & Modifier.PUBLIC) == 0)
         throw new EnumAdapterError("enums used with the EnumAdapter framework must be public");

      EnumOrdinalBase anno = (EnumOrdinalBase)enumClass.getAnnotation(EnumOrdinalBase.class);
      if (anno != null)
      {
         int base = anno.base();

         // Initialize base ordinals
         for (int i = 0; i < this.constants.length; i++)
            this.constants[i].setOrdinal(base + i);

         minOrdinal = base;
         maxOrdinal = base + this.constants.length - 1;
      }

      // _Override_ the base ordinals
      Field[] fields = enumClass.getDeclaredFields();
      // Declared fields also include non-constant fields, so only enum constants are used. Each
      // constant is mapped to its record through its Java ordinal.
      for (Field field : fields )
      {
         if (field.isEnumConstant())
         {
            Enum constant = readConstant(field);

            PublishOrdinal addAnno = field.getAnnotation(PublishOrdinal.class);
            PublishName pnAnno = field.getAnnotation(PublishName.class);
            UnpublishName upnAnno = field.getAnnotation(UnpublishName.class);

            if (pnAnno != null && upnAnno != null)
            {
               throw new EnumAdapterError("@PublishName and @UnpublishName conflict for "
                                          + enumClass.getName() + "." + field.getName());
            }

            if (addAnno != null)
            {
               int ordinal = addAnno.ordinal();

               // Overrides only widen the range. With base 10 and one override to 0, the range
               // becomes 0..12 although no constant holds 1..9.
               minOrdinal = Math.min(minOrdinal, ordinal);
               maxOrdinal = Math.max(maxOrdinal, ordinal);

               // A clash with another constant's ordinal is only detected when the lookup is built
               // below.
               this.constants[constant.ordinal()].setOrdinal(ordinal);
            }

            if (pnAnno != null)
            {
               this.constants[constant.ordinal()].setName(pnAnno.publishedName());
            }
            else if (upnAnno != null)
            {
               this.constants[constant.ordinal()].clearName();
            }
         }
      }

      // Construct a lookup array or map, depending on the ordinal range
      if (maxOrdinal < minOrdinal)
      {
         // Reached only when no ordinal was published at all.
         this.constantsByOrdinalArray = newConstantArray(0);
         this.constantsByOrdinalMap = null;
      }
      // Use an array only when the ordinal range is dense enough
      else if (minOrdinal >= 0 &&
               maxOrdinal < this.constants.length * 3)
      {
         // Example: with 4 constants, a maximum up to 11 qualifies, so the array has at most 12
         // slots. A negative minimum goes to the map instead.
         this.constantsByOrdinalArray = newConstantArray(maxOrdinal + 1);
         this.constantsByOrdinalMap = null;

         for (ConstantInfo constantInfo : this.constants)
         {
            if (constantInfo.hasOrdinal())
            {
               int ordinal = constantInfo.getOrdinal();
               // An occupied slot means two constants published the same ordinal.
               if (this.constantsByOrdinalArray[ordinal] != null)
                  throw new EnumAdapterError("Duplicate @PublishOrdinal annotations in "
                                             + enumClass.getName() + ": " + ordinal);
               this.constantsByOrdinalArray[ordinal] = constantInfo;
            }
         }
      }
      else
      {
         this.constantsByOrdinalArray = null;
         this.constantsByOrdinalMap = new HashMap();

         for (ConstantInfo constantInfo : this.constants)
         {
            if (constantInfo.hasOrdinal())
            {
               Object prev = this.constantsByOrdinalMap.put(constantInfo.getOrdinal(), constantInfo);
               if (prev != null)
               {
                  throw new EnumAdapterError("Duplicate @PublishOrdinal annotations in "
                                             + enumClass.getName() + ": " + constantInfo.getOrdinal());
               }
            }
         }
      }

      // Java names left in place count too, so a @PublishName equal to another constant's Java
      // name is a duplicate. Cleared names are skipped.
      for (ConstantInfo constantInfo : this.constants)
      {
         if (constantInfo.hasName())
         {
            Object prev = this.constantsByName.put(constantInfo.getName(), constantInfo);
            if (prev != null)
            {
               throw new EnumAdapterError("Duplicate @PublishName annotations in "
                                          + enumClass.getName() + ": " + constantInfo.getName());
            }
         }
      }
   }

   // The array is copied, but the ConstantInfo objects inside are shared with this adapter.
   public ConstantInfo[] getConstants()
   {
      return constants.clone();
   }

   //// Private //////////////////////////////////////////////////////
   private final Class enumClass;
   private final ConstantInfo[] constants;
   private final Map constantsByName = new HashMap();
   // Exactly one of the array and the map is non-null after construction.
   private final ConstantInfo[] constantsByOrdinalArray;
   private final Map constantsByOrdinalMap;

   private ConstantInfo[] newConstantArray(int length)
   {
      return (ConstantInfo[])Array.newInstance(ConstantInfo.class, length);
   }

   // Enum constants are static fields, so they are read with a null instance.
   // IllegalAccessException is wrapped in ReflectionException.
   private Enum readConstant(Field field)
   {
      try
      {
         return (Enum)field.get(null);
      }
      catch (IllegalAccessException iae)
      {
         throw new ReflectionException(iae);
      }
   }

}
