package com.mirafen.drawing;

import com.mirafen.core2.CellModel;
import com.mirafen.sheet.FormulaList;

/** A drawing object of a sheet with the formulas that link it to cells (text, source ranges). */
public class DrawingObject
{
   public final CellModel shape;
   public final FormulaList formulas;

   public DrawingObject(CellModel shape, FormulaList formulas)
   {
      this.shape = shape;
      this.formulas = formulas;
   }
}
