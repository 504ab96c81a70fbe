/*
 * Gathers static range checks for chart settings, clamping helpers, lookups in fixed tables, and
 * copy helpers that resolve references through the inherited CopyUtil. Most checks are inclusive
 * bounds on one value. clampValue and clampAngleInRange take their bounds from getDefaultStart and
 * getDefaultAngle, chosen by a range type number, and the angle clamp handles ranges that wrap
 * past 360. The symbol and table lookups wrap their index with a modulo, but getAngle indexes
 * directly.
 */
package com.mirafen.chart;

import com.mirafen.core.CopyUtil;
import com.mirafen.core.EvalContext;
import com.mirafen.core.Owner;
import com.mirafen.distribution.DoubleCodec;

public class ChartValidator extends CopyUtil
{
   public static boolean isValidPercent (int without_mask)
   {
      return without_mask >= 1 && without_mask <= 100;
   }

   public static boolean isValidCategoryValue (short category, int i)
   {
      return category >= 0 && category <= 7 &&
         i >= 1 && i <= 31999;
   }

   public static boolean isValidCount (int mask)
   {
      return mask >= 1 && mask <= 31999;
   }

   public static boolean isValidType (short mask)
   {
      return mask >= 0 && mask <= 10;
   }

   public static boolean isValidMask (int test)
   {
      return test >= 0 && test <= 268435455;
   }

   public static boolean isValidLevel (short mask)
   {
      return mask >= 1 && mask <= 4;
   }

   public static boolean isValidLevel (int level)
   {
      return level >= 1 && level <= 4;
   }

   public static boolean isValidStyle (short mask)
   {
      // Accepts 0 to 9 but rejects 7.
      return mask >= 0 && mask <= 9 && mask != 7;
   }

   public static boolean isValidOffset (int test)
   {
      return test >= -100 && test <= 100;
   }

   public static boolean isValidIndex (int test)
   {
      return test >= 0 && test <= 31;
   }

   public static boolean isValidPosition (int test)
   {
      // Allows -1 in addition to positions 0 to 32767.
      return test >= -1 && test <= 32767;
   }

   public static boolean isValidPoint (int test)
   {
      // A 1-based point position, at most the highest position.
      return test >= 1 && test <= 32767;
   }

   public static int clampValue (int value, short safe_range_type)
   {
      // The true call gives the lower bound and the false call the upper. Type 6 clamps into 10 to
      // 80, so 95 becomes 80; type 4 uses 0 to 44, and any other type uses -90 to 90.
      return DoubleCodec.clamp (getDefaultStart (true, safe_range_type),
         value, getDefaultStart (false, safe_range_type));
   }

   public static boolean isValidPermille (int test)
   {
      return test >= 0 && test <= 1000;
   }

   public static boolean isValidWidth (int test)
   {
      return test >= 40 && test <= 1440;
   }

   // when the start lies above the end, the range wraps around 360
   public static int clampAngleInRange (int value, short safe_range_type,
      boolean k)
   {
      int min = getDefaultAngle (true, safe_range_type, k);
      int max = getDefaultAngle (false, safe_range_type, k);

      // Type 4 gives 0 to 44 and type 6 gives 0 to 360. Other types give 0 to 360 when k is true
      // and 315 to 44 otherwise, which is the wrapping case. With 315 to 44, a value of 100 lies
      // within 0 to 180 and becomes 44, while 200 or -10 becomes 315.
      if (min > max)
      {
         if (value >= 0 && value <= 180)
         {
            return DoubleCodec.clamp (0, value, max);
         }
         else
         {
            return DoubleCodec.clamp (min, value, 360);
         }
      }
      else
      {
         return DoubleCodec.clamp (min, value, max);
      }
   }

   public static boolean isValidAlignment (short mask)
   {
      return mask >= 0 && mask <= 2;
   }

   public static boolean isValidPreset (short test)
   {
      return test >= 0 && test <= 23;
   }

   public static boolean isValidPercentOffset (int test)
   {
      return test >= 0 && test <= 99;
   }

   public static boolean isValidAngle (int test)
   {
      return test >= 0 && test <= 360;
   }

   public static boolean isValidPlacement (short test)
   {
      return test >= 0 && test <= 3;
   }

   public static boolean isNonNegative (double test)
   {
      return test >= 0;
   }

   public static boolean isValidOrder (int mask)
   {
      return mask >= 2 && mask <= 6;
   }

   /**
    * Line series (type 1) keep their own item when their group becomes type 5.
    */
   public static boolean isTrackerType (short type)
   {
      return type == 1;
   }

   public static boolean isValidMode (short test)
   {
      return test == 0 || test == 1 || test == 2 ||
         test == 3;
   }

   public static boolean isValidScale (int without_mask)
   {
      return without_mask >= 1 && without_mask <= 100;
   }

   /** A chart style number. */
   public static boolean isValidKind (short test)
   {
      return test >= 0 && test <= 48;
   }

   /** A legend position: 0 bottom, 1 corner, 2 top, 3 right, 4 left. */
   public static boolean isValidMarker (short test)
   {
      return test >= 0 && test <= 4;
   }

   public static boolean isValidDegrees (int test)
   {
      return test >= 0 && test <= 360;
   }

   /** A chart scale in percent, as LayoutState.setScalePercent takes it. */
   public static boolean isValidPercentScale (int test)
   {
      return test >= 10 && test <= 400;
   }

   /** The counterpart in the copy of an object referred to, not owned. */
   public static Owner copyReference (Object owner, EvalContext context)
   {
      return resolve (owner, context);
   }

   public static Owner resolveRef (Owner owner, EvalContext context)
   {
      return resolve (owner, context);
   }

   /** The copy of a value made under the context; null stays null. */
   public static Object resolveCopy (Object value, EvalContext context)
   {
      // Owners are copied through copyOf and any other value through copyValue.
      return value instanceof Owner ? copyOf (value, context) : copyValue (value, context);
   }

   public static int getDefaultStart (boolean end, short type)
   {
      // When end is true the result is the lower bound, which is how clampValue uses it.
      switch (type)
      {
      case 4:
         return getDefaultAngle (end, type, false);

      case 6:
         return end ? 10 : 80;

      default:
         return end ? -90 : 90;
      }
   }

   public static int getDefaultAngle (boolean v, short extractCharacterCode,
      boolean min)
   {
      // Passing true gives the start of the range and false its end. The min parameter matters
      // only for types other than 4 and 6.
      switch (extractCharacterCode)
      {
      case 4:
         return v ? 0 : 44;
      case 6:
         return v ? 0 : 360;
      default:
         if (min)
            return v ? 0 : 360;
         else
            return v ? 315 : 44;
      }
   }

   public static int getSymbolRotation (int count)
   {
      // A count whose symbol order is 4, 5 or 9 gives -1, for example count 3, which maps to order
      // 4. Other counts read FILL_TABLE, so count 0 gives 32.
      switch (getSymbolOrder (count))
      {
      case 0x4:
      case 0x5:
      case 0x9:
         return -1;

      default:
         return getTableValue (count, true);
      }
   }

   public static int getRotation (int count)
   {
      return getTableValue (count, false);
   }

   public static int getMaxPercent ()
   {
      return 100;
   }

   public static short getSymbolOrder (int value)
   {
      // The index wraps modulo the 9 entries, so 10 reads the same entry as 1. The value must not
      // be negative, because the remainder keeps its sign.
      return SYMBOL_INDEX [value % SYMBOL_INDEX.length];
   }

   public static int getTableValue (int value, boolean table)
   {
      byte [] tbl = table ? FILL_TABLE : ROTATION_TABLE;

      // The tables differ in length, 55 entries for FILL_TABLE and 56 for ROTATION_TABLE, so the
      // same value can wrap to different positions.
      return tbl [ value % tbl.length ];
   }

   public static short getAngle (int value)
   {
      // There is no wrap here, so the value must lie in 0 to 7, the eight entries of ANGLE_TABLE.
      return ANGLE_TABLE [value];
   }

   public static double clampInfinite (double value)
   {
      // clear the infinity value
      if (Double.isInfinite (value))
      {
         // Both infinities become 0, while NaN and finite values pass through unchanged.
         value = 0;
      }

      return value;
   }

   public static double infinity (boolean negative)
   {
      return negative ? Double.POSITIVE_INFINITY : Double.NEGATIVE_INFINITY;
   }

   private static final byte [] SYMBOL_INDEX = { 2, 1, 3, 4, 5, 8, 9, 6, 7 };

   private static final byte [] ROTATION_TABLE = { 24, 25, 26, 27, 28, 29, 30, 31,
      32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48,
      49, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62, 63, 8, 9,
      10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23 };

   private static final byte [] FILL_TABLE = { 32, 33, 34, 35, 36, 37, 38, 39,
      40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55, 56,
      57, 58, 59, 60, 61, 62, 63, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18,
      19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31 };

   private static final short [] ANGLE_TABLE = { 8, 1, 2, 7, 3, 6, 5, 4 };
}
