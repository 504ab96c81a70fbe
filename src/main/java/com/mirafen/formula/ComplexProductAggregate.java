/*
 * Multiplies a run of values as complex numbers. A plain number scales both parts, text is parsed
 * through the scratch cell argRef into real, imaginary and flag parts, and the first error seen is
 * kept. bindTo stores the context and walks the range. setResult then leaves a cell that already
 * holds an error untouched; otherwise it writes the error code, the text "0" in a dry run, or the
 * product formatted back through argRef. real is 1 only after reset, so without reset every
 * product would be 0.
 */
package com.mirafen.formula;

import com.mirafen.core.CellContext;
import com.mirafen.core.CellValue;

class ComplexProductAggregate extends Accumulator
{
   double real;

   double imag;

   int flags;

   int count;

   short errorCode;

   /**
    * Scratch cell for both parsing and formatting; bindTo gives it a context, which
    * accumulateValue and setResult rely on.
    */
   Cell argRef = new Cell(null, null);

   EvalContext context = null;

   void bindTo(EvalContext context, int start, int end)
   {
      this.context = context;

      this.argRef.context = context;

      this.argRef.cellContext = context.engine.host;

      context.forEachValue(this, start, end, false);
   }

   @Override
   void reset()
   {
      real = 1;

      imag = 0;

      count = 0;

      flags = 0;

      errorCode = 0;
   }

   @Override
   void accumulateCell(EvalContext context, Cell cell)
   {
      if (cell.isNumber())
      {
         // A plain number n is n + 0i, so both parts are just scaled by n.
         real *= cell.number;

         imag = cell.number * imag;

         count++;
      }
      else if (cell.isText())
      {
         if (!ComplexNumbers.parse(context, cell, argRef))
         {
            if (errorCode == 0)
            {
               errorCode = 6;

            }

            return;
         }

         CellValue[] values = argRef.array.row(0);

         // Complex product (a+bi)(c+di) = (ac-bd) + (ad+bc)i; the new real part is held aside
         // because the imaginary update still needs the old one. Example: (1+2i)(3+4i) gives -5 +
         // 10i.
         double newReal = real * values[0].number - imag * values[1].number;

         imag = real * values[1].number + imag * values[0].number;

         real = newReal;

         // Flags from each parsed text are merged with bitwise OR.
         flags |= (int) values[2].number;

         count++;
      }
      else if (cell.isError())
      {
         if (errorCode == 0)
         {
            errorCode = (short) cell.number;
         }
      }
      else if (errorCode == 0)
      {
         errorCode = 6;
      }
   }

   @Override
   void accumulateValue(CellContext cellContext, CellValue value)
   {
      if (value.isNumber())
      {
         real *= value.number;

         imag = value.number * imag;

         count++;
      }
      else if (value.isText())
      {
         if (!ComplexNumbers.parse(context, value, argRef))
         {
            if (errorCode == 0)
            {
               errorCode = 6;
            }

            return;
         }

         CellValue[] values = argRef.array.row(0);

         double newReal = real * values[0].number - imag * values[1].number;

         imag = real * values[1].number + imag * values[0].number;

         real = newReal;

         flags |= (int) values[2].number;

         count++;
      }
      else if (value.isError())
      {
         if (errorCode == 0)
         {
            errorCode = (short) value.number;
         }
      }
      else if (errorCode == 0)
      {
         errorCode = 6;
      }
   }

   @Override
   void setResult(Cell cell)
   {
      if (cell.isError())
      {
         return;
      }

      if (errorCode != 0)
      {
         cell.setError(errorCode);
      }
      else if (cell.context.dryRun)
      {
         cell.setText("0");
      }
      else
      {
         CellValue[] values = argRef.createArray(1, 3).row(0);

         values[0].setNumber(real);

         values[1].setNumber(imag);

         values[2].setInteger(flags);

         ComplexNumbers.format(cell, argRef, context);
      }
   }
}
