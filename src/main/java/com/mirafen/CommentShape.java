package com.mirafen;

import com.mirafen.core2.CellModel;

/** A cell comment as the View hands it out. */
public class CommentShape
{
   private final CellModel shape;

   public CommentShape(CellModel shape)
   {
      this.shape = shape;
   }

   /** The comment's drawing object (a drawing.CommentModel). */
   public CellModel getShape()
   {
      return shape;
   }
}
