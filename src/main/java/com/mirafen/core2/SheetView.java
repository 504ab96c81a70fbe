package com.mirafen.core2;

import com.mirafen.n.pivot.FilterPopup;

/** A sheet view as a drop-down on it sees it: the item selection of its list. */
public interface SheetView
{
   Selection getSelection();

   /** The component the view's popups are shown in. */
   java.awt.Container getContainer();

   /** The overlays drawn over the view (the active drop-down arrow). */
   Effects getEffects();

   interface Effects
   {
      /** Adds an overlay; the returned handle removes it again. */
      Object add(Object overlay);
   }

   /** The items selected in the list shown by a drop-down, and where its popup is shown. */
   interface Selection
   {
      boolean isActive();

      int getFirst();

      int getLast();

      void show(FilterPopup popup);
   }
}
