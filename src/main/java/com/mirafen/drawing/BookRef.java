package com.mirafen.drawing;

import com.mirafen.model.ColorContext;

import java.util.ArrayList;
import java.util.List;

/**
 * The document side a drawing paints with: its colours, the fills of its fill list (referred to
 * by one-based index) and the owner its pictures are cached for.
 */
public class BookRef
{
   public ColorContext colorSource;
   public final List<FillFormat> fillList = new ArrayList<>();
   /** The pictures that fills refer to. */
   public final BlipStore blipStore = new BlipStore();
   private final Object owner;
   private boolean sheetOpen;

   public BookRef(Object owner, ColorContext colorSource)
   {
      this.owner = owner;
      this.colorSource = colorSource;
   }

   public Object getOwner() { return owner; }

   /** Whether a sheet is open to paint (no painting tree is built otherwise). */
   public boolean isSheetOpen() { return sheetOpen; }

   public void setSheetOpen(boolean open) { sheetOpen = open; }
}
