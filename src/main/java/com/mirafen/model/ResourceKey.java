package com.mirafen.model;

import com.mirafen.core.Resource;

/**
 * Message table of the errors of the drawing model, looked up by message id (0x4000xxxx, the low
 * 16 bits index the table).
 */
public class ResourceKey extends Resource implements Resource.StringSource
{
   /** Message texts; those the product does not ship are absent, and getMessage gives null. */
   protected static final String[] messages = {};

   private static int bundleId = nextSerial();

   public ResourceKey()
   {
      super(bundleId);
   }

   @Override
   public String getMessage(int id)
   {
      int index = lookupIndex(id, 0x40000000);
      return index >= 0 && index < messages.length ? messages[index] : null;
   }
}
