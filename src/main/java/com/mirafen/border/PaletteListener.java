package com.mirafen.border;

/**
 * interface that listens for palette color changes.
 *
 *
 */
public interface PaletteListener {
   /**
    * Called synchronously. info is shared, so copy anything needed later.
    */
   void onPaletteChanged(PaletteChange info);
}
