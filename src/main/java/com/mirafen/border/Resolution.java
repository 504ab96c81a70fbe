package com.mirafen.border;

import com.mirafen.core.CellContext;
import com.mirafen.core.ContextSlot;
import com.mirafen.core.SheetHolder;

/**
 * Holds the horizontal and vertical resolution used for a context.
 */
public class Resolution extends SheetHolder {
   /**
    * One Resolution per context, created on the first from() call.
    */
   private static ContextSlot factory = new ContextSlot() {
      @Override
      protected Object create(CellContext context) {
         return new Resolution(context);
      }
   };

   public static Resolution from(CellContext context) {
      return (Resolution) factory.valueFor(context);
   }

   /**
    * Both default to 96 until setDpi. isDpiSet separates an explicit 96 from the default.
    */
   private int dpiX = 96;
   private int dpiY = 96;
   private boolean set = false;

   private Resolution(CellContext context) {
      super(context);
   }

   /**
    * returns the horizontal dpi. The default is 96.
    */
   public int getDpiX() {
      return dpiX;
   }

   /**
    * returns the vertical dpi. The default is 96.
    */
   public int getDpiY() {
      return dpiY;
   }

   /**
    * sets the horizontal and vertical resolution.
    */
   public void setDpi(int x, int y) {
      // Values are stored without validation.
      dpiX = x;
      dpiY = y;
      set = true;
   }

   /**
    * returns true once the resolution has been set explicitly.
    */
   public boolean isDpiSet() {
      return set;
   }
}
