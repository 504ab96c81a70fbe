/*
 * Per-constant record filled by EnumAdapter. It holds the constant, an optional published ordinal
 * (boxed, so null means none) and a published name that starts as the Java name and can be
 * replaced or cleared. The getters throw EnumAdapterException for an absent value, so callers
 * check hasOrdinal or hasName first.
 */
package com.mirafen.xml.enumadapter;

public final class ConstantInfo
{
   //// Public ///////////////////////////////////////////////////////
   public Enum getConstant()
   {
      return constant;
   }

   public boolean hasOrdinal()
   {
      return ordinal != null;
   }

   public int getOrdinal()
   {
      if (ordinal == null)
         throw new EnumAdapterException("No published ordinal");
      return ordinal;
   }

   public boolean hasName()
   {
      return name != null;
   }

   public String getName()
   {
      if (name == null)
         throw new EnumAdapterException("No published name");
      return name;
   }

   //// Package //////////////////////////////////////////////////////
   ConstantInfo(Enum constant)
   {
      this.constant = constant;
      this.ordinal = null;
      this.name = constant.name();
   }

   void setOrdinal(int ordinal)
   {
      this.ordinal = ordinal;
   }

   void setName(String publishedName)
   {
      this.name = publishedName;
   }

   void clearName()
   {
      name = null;
   }

   //// Private /////////////////////////////////////////////////////
   private final Enum constant;
   private Integer ordinal;
   private String name;
}
