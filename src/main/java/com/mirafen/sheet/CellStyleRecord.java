package com.mirafen.sheet;

/** The stored form of the style of one chart point; rebuilt when marked dirty. */
public class CellStyleRecord extends CellRecord
{
   public CellStyleRecord()
   {
   }

   public CellStyleRecord(byte[] data)
   {
      super(data);
   }
}
