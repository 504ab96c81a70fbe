/*
 * A Slot that carries one boolean flag; setFlag returns the value it stores.
 */
package com.mirafen.formula;

import com.mirafen.core.Slot;

public class FlaggedReference  extends Slot
{
   public boolean flag;

   public boolean isFlag()
   {
      return flag;
   }

   public boolean setFlag(boolean flag)
   {
      return this.flag = flag;
   }
}
