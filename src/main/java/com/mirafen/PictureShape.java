package com.mirafen;

/** A picture of the sheet as the View hands it out. */
public class PictureShape
{
   private final GRObject object;
   private final short type;

   /** type is the View's object type of pictures (3). */
   public PictureShape(GRObject object, short type)
   {
      this.object = object;
      this.type = type;
   }

   public GRObject getGRObject() { return object; }

   public short getType() { return type; }
}
