package com.mirafen.core2;

/** The drawing objects of a sheet, in z-order, as sheet code reads them (sheet.ObjectModel). */
public interface ObjectList
{
   int size();

   CellModel get(int index);
}
