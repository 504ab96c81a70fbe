/*
 * Adds a run of values as complex numbers. A plain number adds to the real total only, while text
 * is parsed through the scratch cell argRef into real, imaginary and flag parts. The first error
 * met is remembered and later values cannot replace it; such an error comes from an error value,
 * from text that fails to parse or from any other kind of value. bindTo must run first so argRef
 * and the context field are set before text is parsed. setResult then writes the error or the
 * formatted sum and leaves a cell that already holds an error untouched.
 */
package com.mirafen.formula;

import com.mirafen.core.CellContext;
import com.mirafen.core.CellValue;

class ComplexSumAggregate extends Accumulator
{
   double total;

   double imagTotal;

   int flags;

   int count;

   short errorCode;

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
      total = 0;

      imagTotal = 0;

      count = 0;

      flags = 0;

      errorCode = 0;
   }

   @Override
   void accumulateCell(EvalContext context, Cell cell)
   {
      if (cell.isNumber())
      {
         // A plain number has no imaginary part, so only the real total grows.
         total += cell.number;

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

         // Row 0 holds real part, imaginary part and flags; a parsed 1 + 2i followed by the number
         // 3 gives total 4 and imagTotal 2.
         total += values[0].number;

         imagTotal += values[1].number;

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
         total += value.number;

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

         total += values[0].number;

         imagTotal += values[1].number;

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
      else
      {
         // The sum is packed as a 1x3 row (real, imaginary, flags) so ComplexNumbers.format can
         // build the result into cell.
         CellValue[] values = argRef.createArray(1, 3).row(0);

         values[0].setNumber(total);

         values[1].setNumber(imagTotal);

         values[2].setInteger(flags);

         ComplexNumbers.format(cell, argRef, context);
      }
   }
}
