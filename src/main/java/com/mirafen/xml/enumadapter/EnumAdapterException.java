/*
 * Thrown when ConstantInfo is asked for an ordinal or name it does not hold.
 */
package com.mirafen.xml.enumadapter;

public class EnumAdapterException extends RuntimeException
{
   //// Package //////////////////////////////////////////////////////
   EnumAdapterException(String message)
   {
      super(message);
   }
}
