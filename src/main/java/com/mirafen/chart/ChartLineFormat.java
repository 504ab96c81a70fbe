/*
 * Extends CellFont with a shown switch for chart lines, marked as given by the defaultStyle flag.
 * applyChanged merges in a TextStyle: if the flag is already defined, it stays set only while the
 * stored and incoming shown values agree; otherwise the incoming value is taken. writeTo pushes
 * shown into a TextStyle when the format is enabled and the flag is set, and the AUTO flag then
 * resets a shown style.
 */
package com.mirafen.chart;

import com.mirafen.core.CellSink;
import com.mirafen.core.Copyable;
import com.mirafen.core.Flagged;
import com.mirafen.core.FormatException;
import com.mirafen.core.EvalContext;
import com.mirafen.border.BorderKinds;
import com.mirafen.border.BorderKinds.BorderCounter;
import com.mirafen.border.CellFont;
import com.mirafen.border.CellSource;
import com.mirafen.border.TextStyle;

public class ChartLineFormat extends CellFont implements FormatRecord
{
   public static final BorderKinds.BorderCounter defaultStyle = new BorderKinds.BorderCounter ();

   private boolean shown;

   public ChartLineFormat (CellSource parent)
   {
      super (parent);
   }

   @Override
   public Copyable newInstance (EvalContext copyinfo)
   {
      return new ChartLineFormat ((ChartModel) com.mirafen.core.CopyUtil.copyOf (context, copyinfo));
   }

   public boolean getShown ()
   {
      return shown;
   }

   public void setShown (boolean shown)
   {
      this.shown = shown;

      // Each call marks the value as given, even when the value is unchanged.
      setFlag (defaultStyle, true);
   }


   @Override
   public String toString ()
   {
      return super.toString ();
   }

   @Override
   public void checkFlag (Flagged.Flag flag) throws FormatException
   {
      try
      {
         super.checkFlag (flag);
      }
      catch (FormatException finalType)
      {
         // BorderCounter flags pass even when the superclass rejects them; other failures are
         // rethrown.
         if (!(flag instanceof BorderCounter))
         {
            throw finalType;
         }
      }
   }

   @Override
   public void applyChanged (TextStyle style)
   {
      super.applyChanged (style);

      if (isFlagDefined (defaultStyle))
      {
         // A disagreement clears the flag, so after several styles are merged it stays set only if
         // all of them agreed.
         setFlag (defaultStyle,
            isFlagSet (defaultStyle) && shown == style.isShown ());
      }
      else
         setShown (style.isShown ());
   }

   @Override
   public void writeTo (TextStyle style)
   {
      super.writeTo (style);

      if (isEnabled ())
      {
         if (isFlagSet (defaultStyle))
         {
            if (shown)
               style.show ();
            else
               style.hide ();
         }

         // This runs after the shown value is written, so with AUTO set a style that was just
         // shown is reset again.
         if (isFlagSet (AUTO_FLAG))
         {
            if (style.isShown ())
               style.resetShown ();
         }
      }
   }

   @Override
   public void assignAll (TextStyle style)
   {
      super.assignAll (style);

      setShown (style.isShown ());
   }

   @Override
   public void copy (CellSink source, EvalContext copyinfo)
   {
      super.copy (source, copyinfo);

      // Only shown is copied here; the defaultStyle flag comes from the superclass copy.
      this.shown = ((ChartLineFormat) source).shown;
   }
}
