package com.mirafen;

import com.mirafen.core2.CellModel;
import com.mirafen.core2.SpShape;
import com.mirafen.drawing.CommentModel;
import com.mirafen.sheet.ShapeDrawing;

/**
 * A shape of the sheet (an autoshape or a form control) as the View hands it out. Form controls
 * come as FormControlShape.
 */
public class ShapeObj
{
   protected GRObject grObject;

   /**
    * The first shape at or after the given object in z-order (comments, pictures, charts and groups
    * are passed over), or null when there is none.
    */
   public static ShapeObj getNextShapeObj(GRObject object)
   {
      while (object != null)
      {
         CellModel shape = object.getShapeImpl();
         ShapeObj result = null;
         if (shape instanceof ShapeDrawing)
            result = new FormControlShape();
         else if (shape instanceof SpShape && !(shape instanceof CommentModel))
            result = new ShapeObj();
         if (result != null)
         {
            result.grObject = object;
            return result;
         }
         object = object.getNextObject();
      }
      return null;
   }

   public GRObject getGRObject()
   {
      return grObject;
   }
}
