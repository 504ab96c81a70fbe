package com.mirafen.sheet;

/** The items of a sheet a search walks through, by index. */
public interface SheetItemList
{
   int getItemCount();

   CellData getItem(int index);
}
