/*
 * Folds non-negative numbers into either a greatest common divisor or a least common multiple,
 * chosen by isGcd at construction. Each value is resolved, truncated to a whole number and
 * combined with the running result through gcd. The first problem sets an error code and stops all
 * later input from counting: a value that is null or fails to resolve, a negative number, or a
 * value above MAX_EXACT.
 */
package com.mirafen.formula;

import com.mirafen.core.CellContext;
import com.mirafen.core.CellValue;

final class GcdLcmAggregate extends Accumulator
{
   double value;

   boolean isGcd;

   short errorCode;

   static final double MAX_EXACT = Double.longBitsToDouble(0x433fffffffffffffL);

   GcdLcmAggregate(boolean isGcd)
   {
      this.isGcd = isGcd;
   }

   @Override
   void reset()
   {
      errorCode = 0;
      // Zero is the neutral start for GCD, one for LCM.
      value = (isGcd ? 0 : 1);
   }

   @Override
   void accumulateCell(EvalContext context, Cell param)
   {
      accumulateValue(context.engine.host, param);
   }

   @Override
   void accumulateValue(CellContext cellContext, CellValue param)
   {
      if (errorCode != 0)
      {
         return;
      }

      if (param == null || !param.resolve(cellContext))
      {
         errorCode = 3;

         return;
      }

      double number;

      if ((number = param.number) < 0)
      {
         errorCode = 6;

         return;
      }

      // Fractions are dropped, so 0.5 counts as 0 and 4.7 as 4.
      number = Math.floor(number);

      if (number == 0)
      {
         // A zero makes any LCM zero, while GCD ignores it.
         if (!isGcd)
         {
            value = 0;
         }

         return;
      }

      // For GCD the first non-zero value is taken as is; an LCM already at zero stays zero.
      if (value == 0)
      {
         value = isGcd ? number : 0;

         return;
      }

      // Larger values are rejected before the long casts.
      if (!(value <= MAX_EXACT && number <= MAX_EXACT))
      {
         errorCode = 7;

         return;
      }

      if (isGcd)
      {
         value = (double) gcd((long) value, (long) number);
      }
      else
      {
         // Dividing before multiplying keeps the product smaller: lcm(4, 6) = 4 * (6 / 2) = 12.
         value = (long) value * ((long) number / gcd((long) value, (long) number));
      }
   }

   @Override
   void setResult(Cell cell)
   {
      if (!cell.isError())
      {
         if (errorCode != 0)
         {
            cell.setError(errorCode);
         }
         else if (cell.context.dryRun && !isGcd)
         {
            cell.setNumber(0);
         }
         else
         {
            cell.setNumber(value);
         }
      }
   }

   /**
    * Euclid's algorithm on the larger and smaller value; both must be positive. Example: gcd(12,
    * 18) takes 18 % 12 = 6, then 12 % 6 = 0, and returns 6.
    */
   static long gcd(long A, long B)
   {
      while (true)
      {
         long res = (A <= B) ? (B % A) : (A % B);

         if (res == 0)
         {
            return (A <= B) ? A : B;
         }

         if (res == 1)
         {
            return 1;
         }

         if (A > B)
         {
            A = res;
         }
         else
         {
            B = res;
         }
      }
   }
}
