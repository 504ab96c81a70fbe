/*
 * Holds a chart element's fill format on top of CellFormatImpl: a visible switch, a reversed
 * switch and two palette indexes that become the fore and back colors. saveTo and loadFrom move
 * these settings to and from a CellStyle, and set flags to mark which attributes were given.
 * readRecord and writeRecord keep a FormatInfo in the record property 0x0186, and applyKind picks
 * the FormatInfo for a kind from the format table. setRange stores the indexes at once, but they
 * reach the colors only while the format is visible, or else on the next setVisible(true).
 */
package com.mirafen.chart;

import java.nio.ByteBuffer;

import com.mirafen.buffer.ByteBuffers;
import com.mirafen.core.CellSink;
import com.mirafen.core.Copyable;
import com.mirafen.core.Flagged;
import com.mirafen.core.FormatException;
import com.mirafen.core.Guid;
import com.mirafen.core.EvalContext;
import com.mirafen.border.CellFormatting.ChangeCounter;
import com.mirafen.border.CellFormatting.FormatKind;
import com.mirafen.border.PaletteColor;
import com.mirafen.border.CellFormatImpl;
import com.mirafen.format.FormatInfo;
import com.mirafen.format.FormatOwner;
import com.mirafen.format.FormatRecord;

public class ChartFormat extends CellFormatImpl
{
   /**
    * Flag marking that the reversed setting was given; checkFlag lets any ChangeCounter through
    * even when the superclass rejects it.
    */
   public static final ChangeCounter defaultStyle = new ChangeCounter ();

   private boolean visible;
   private boolean reversed;
   /**
    * Palette index applied as the fore color; secondIndex is applied as the back color.
    */
   private int firstIndex;
   private int secondIndex;

   /**
    * Shared by copy rather than duplicated. It is null until applyKind matches a kind or
    * readRecord reads property 0x0186, and writeRecord reads it without a check.
    */
   private FormatInfo formatInfo;

   public ChartFormat (FormatOwner parent)
   {
      super (parent);
   }

   @Override
   public void setDefaults ()
   {
      super.setDefaults ();

      // Defaults put palette index 0 behind and index 1 in front, so a fresh format shows index 1
      // on index 0.
      secondIndex = 0;
      setBackColor (new PaletteColor (secondIndex));

      firstIndex = 1;
      setForeColor (new PaletteColor (firstIndex));

      visible = true;
      reversed = false;

      setAutoColors (false);
   }

   @Override
   public boolean isVisible ()
   {
      return visible;
   }

   @Override
   public void setVisible (boolean flag)
   {
      // Turning the format on reapplies the stored range, so indexes changed through setRange
      // while hidden take effect here.
      if (flag)
         applyRange ();

      visible = flag;

      // The flag is set for either value, so a hidden state is recorded as given as well.
      setFlag (VISIBLE_FLAG, true);
   }

   @Override
   public void clear ()
   {
      // Hiding first keeps applyRange from running. The back color is then reset to the stored
      // back index before the superclass clears the rest.
      setVisible (false);

      setBackColor (new PaletteColor (secondIndex));

      super.clear ();
   }

   @Override
   public void setEnabled (boolean b)
   {
      // Disabling also hides the format; enabling leaves visibility as it was.
      if (!b)
         setVisible (false);

      super.setEnabled (b);
   }

   @Override
   public Copyable newInstance (EvalContext copyinfo)
   {
      return new ChartFormat ((FormatOwner) owner);
   }

   @Override
   public void copy (CellSink source, EvalContext copyinfo)
   {
      super.copy (source, copyinfo);

      // Only the reference is taken, so the source and the copy share one FormatInfo.
      this.formatInfo = ((ChartFormat) source).formatInfo;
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
         // Failures for ChangeCounter flags are swallowed so that defaultStyle passes the check;
         // any other failure is rethrown.
         if (!(flag instanceof ChangeCounter))
         {
            throw finalType;
         }
      }
   }

   void setRange (int index1, int index2)
   {
      firstIndex = index1;
      secondIndex = index2;

      if (isVisible ())
         applyRange ();
   }

   void applyRange ()
   {
      setBackColor (new PaletteColor (secondIndex));
      setForeColor (new PaletteColor (firstIndex));
   }

   public void saveTo (CellStyle style)
   {
      if (isEnabled ())
      {
         // The branches exclude each other: visible wins over empty, and empty over colors, so a
         // style gets only one fill kind.
         if (isVisible () && isFlagSet (VISIBLE_FLAG))
         {
            style.markVisible ();
         }
         else if (!isSolid () && isFlagSet (EMPTY_FLAG))
         {
            style.markEmpty ();
         }
         else if (isFlagSet (COLOR_FLAG))
         {
            if (isGradient ())
               style.setColors (getForeColor (), getBackColor ());
            else
            {
               style.markSolid ();
               style.setColor (getForeColor ());
            }
         }

         if (isFlagSet (defaultStyle))
            style.setReversed (reversed);

         if (isFlagSet (TRANSPARENCY_FLAG))
            style.setTransparency (1 - getTransparency ());
      }
   }

   public void loadFrom (CellStyle style)
   {
      if (style.hasColor ())
      {
         super.setForeColor (style.getColor ());
      }
      else
      {
         // Without a single color, all three color flags are marked as given. Two colors are
         // copied only when the style has both and is not visible.
         setFlag (COLOR_FLAG, true);
         setFlag (FORE_FLAG, true);
         setFlag (BACK_FLAG, true);

         if (style.hasColors () && !style.isVisible ())
            setColors (new PaletteColor (style.getForeIndex ()), new PaletteColor (style.getBackIndex ()));
      }

      setFlag (VISIBLE_FLAG, true);
      setFlag (defaultStyle, true);
      setFlag (EMPTY_FLAG, true);

      visible = style.isVisible ();
      fillEnabled = !style.isFilled ();
      reversed = style.isReversed ();

      // A transparency of zero in the style is skipped, which leaves the current value in place.
      if (style.getTransparency () != 0)
         setTransparency (1 - style.getTransparency ());
   }

   @Override
   protected void applyKind (FormatKind kind)
   {
      // Kind position i selects entry i of the format table. A kind that is not listed leaves
      // formatInfo unchanged.
      for (int i = 0; i < KINDS.length; ++i)
         if (kind == KINDS[i])
         {
            formatInfo = new FormatInfo (getFormatTable ().get (i));
            break;
         }
   }

   @Override
   protected void readRecord (FormatRecord record)
   {
      if (record.hasProperty ((short) 0x0186))
      {
         byte[] data = record.getProperty ((short) 0x0186).array ();

         // The GUID starts at byte 8 of the property data. The kind is the KINDS entry at the
         // position the GUID has in the table.
         Guid id = new Guid (data, 8);

         formatInfo = new FormatInfo (getFormatTable ().find (id));

         formatKind = KINDS [getFormatTable ().indexOf (id)];
      }
      else
         super.readRecord (record);
   }

   @Override
   protected void writeRecord (FormatRecord record)
   {
      int index = formatInfo.getCurrentIndex ();

      short major = formatInfo.getMajor (index);
      short minor = formatInfo.getMinor (index);

      // The extra bytes are the primary data, the secondary data if present, one byte when the
      // format is not default, and the extra data. The 8 covers the two shorts and the length
      // field.
      int extra = formatInfo.getPrimary ().bytes.length +
         (formatInfo.hasSecondary () ? formatInfo.getSecondary ().bytes.length : 0) +
         (formatInfo.isDefault () ? 0 : 1) +
         formatInfo.getExtraData ().length;

      ByteBuffer buf = record.allocate ((short) 0x0186, 8 + extra);

      // The minor number is shifted left by four before the major number is written.
      buf.putShort ((short) (minor << 4));
      buf.putShort (major);

      // size marks where the length field sits. Afterwards the field receives the byte count from
      // that point to the end, which includes the field's own 4 bytes.
      int size = buf.position ();
      ByteBuffers.advance (buf, 4); // placeholder for length

      formatInfo.write (index, buf);

      buf.putInt (size, buf.position () - size);

      record.putProperty ((short) 0x0186, buf);
   }
}
