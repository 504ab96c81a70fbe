/*
 * Signals a misconfigured enum found while building an EnumAdapter.
 */
package com.mirafen.xml.enumadapter;

public class EnumAdapterError extends Error
{
   //// Package //////////////////////////////////////////////////////
   EnumAdapterError(String message)
   {
      super(message);
   }
}
