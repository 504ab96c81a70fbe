package com.mirafen.border;

/**
 * this object is passed in the PaletteListener.onPaletteChanged() event.
 *
 *
 */
public class PaletteChange {
   /**
    * start and end are inclusive. This object is overwritten on each notification.
    */
   private Palette palette;
   private int start;
   private int end;

   public int getEnd() {
      return end;
   }

   public int getStart() {
      return start;
   }

   //
   // setting properties
   //

   public void setRange(Palette palette, int start, int end) {
      this.palette = palette;
      this.start = start;
      this.end = end;
   }
}
