/*
 * Gathers a chart element's format components, creating them against this owner and resetting them
 * to defaults on construction. It forwards the Cell3 and FormatOwner accessors to those
 * components: border to chartFormat, font to lineFormat, formula cell and target to areaFormat.
 * getAttributeKey and getAttributeHolder map attribute type numbers to a flag and to the component
 * holding it, and each number listed in one switch is listed in the other. Book-level lookups such
 * as palette, format context and evaluation go through the CellEnvironment passed in. The axis
 * setters for crossing, minor step and units wrap their change in a snapshot and restore.
 */
package com.mirafen.chart;

import com.mirafen.CellException;
import com.mirafen.core.CellContext;
import com.mirafen.core.CellSink;
import com.mirafen.core.Copyable;
import com.mirafen.core.Criteria;
import com.mirafen.core.FlagSet;
import com.mirafen.core.Flagged.Flag;
import com.mirafen.core.FormatException;
import com.mirafen.core.FormulaCell;
import com.mirafen.core.EvalContext;
import com.mirafen.border.CellFormatting.SelectionState;
import com.mirafen.border.Cell3;
import com.mirafen.border.CellAlignment;
import com.mirafen.border.CellFont;
import com.mirafen.border.FillFormat;
import com.mirafen.border.Palette;
import com.mirafen.border.PaletteColor;
import com.mirafen.drawing.ShapeFormat;
import com.mirafen.format.FormatConstants;
import com.mirafen.format.FormatContext;
import com.mirafen.format.FormatOwner;

/**
   The <code>ChartModel</code> keeps chart components and settings
   together in one place, even though the components are accessible
   as well.
*/
public class ChartModel extends Cell3 implements FormatOwner
{
   /**
    * The components are assigned only in createComponents. The getters hand out these live
    * objects, so callers edit the model's own state.
    */
   CellArray settings;
   ChartFormat chartFormat;
   ChartLineFormat lineFormat;
   DataLabelProps textFormat;
   SelectableCell areaFormat;
   AxisFormat axisFormat;

   CellBackground markerFormat;

   CellEnvironment chart;

   /** Values of the element the model was filled from, in the order they were added. */
   private final java.util.ArrayList<Double> entries = new java.util.ArrayList<Double> ();

   public CellAlignment getSettings ()
   {
      return settings;
   }

   public DataLabelProps getTextFormat ()
   {
      return textFormat;
   }

   public ChartFormat getChartFormat ()
   {
      return chartFormat;
   }

   public ChartLineFormat getLineFormat ()
   {
      return lineFormat;
   }

   @Override
   public CellAlignment getCellAlignment ()
   {
      return settings;
   }

   public CellEnvironment getChart ()
   {
      return chart;
   }

   /**
    * Values are appended in call order, and duplicates are kept.
    */
   public void addEntry (double value)
   {
      entries.add (value);
   }

   public short getFontSize ()
   {
      // Returns the index of the font size as a short.
      return textFormat.getFontSize ().getIndex ();
   }

   public String getLabelFontName ()
   {
      return textFormat.getFontName ();
   }

   public short getAlignment ()
   {
      // Maps label flag values back to the alignment codes that setAlignment takes: 0x2 gives 3,
      // 0x4 gives 1, 0x8 gives 2, 0xA gives 4, and 0x10 gives 5. Any other value, such as 0x6,
      // reads as 0.
      switch (textFormat.getFlags ())
      {
      case 0x2:
         return 3;
      case 0x4:
         return 1;
      case 0x8:
         return 2;
      case 0xA:
         return 4;
      case 0x10:
         return 5;
      default:
      }

      return 0;
   }

   public int getFlags ()
   {
      return textFormat.getFlags ();
   }

   @Override
   public FormatContext getFormatContext ()
   {
      return chart.getBook ().getFormatContext ();
   }

   // publicly inaccessible area formatting
   @Override
   protected com.mirafen.border.CellFormatImpl getBorderInfo ()
   {
      return chartFormat;
   }

   @Override
   protected CellFont getFont ()
   {
      return lineFormat;
   }

   @Override
   public CellContext getCellContext ()
   {
      return chart.getCellContext ();
   }

   public PaletteColor getAxisMinimum ()
   {
      return axisFormat.getMinimum ();
   }

   public PaletteColor getAxisCrossing ()
   {
      return axisFormat.getCrossing ();
   }

   public int getAxisUnits ()
   {
      return axisFormat.getUnits ();
   }

   public short getAxisNumberFormat ()
   {
      return axisFormat.getNumberFormat ();
   }

   @Override
   public FormulaCell getFormulaCell ()
   {
      return areaFormat;
   }

   @Override
   protected FormulaCell getTarget ()
   {
      return areaFormat;
   }

   @Override
   public short getFillCode ()
   {
      // A solid state reports 0x59 for the default pattern, or else the pattern's own code. A
      // pattern state reports the pattern code, and any other state falls back to the superclass's
      // getValidationType.
      SelectionState state =
         chartFormat.getSelectionState ();

      if (state == FormatConstants.STATE_SOLID)
         return chartFormat.isDefaultPattern () ? 0x59 : chartFormat.getPattern ().getCode ();

      if (state == FormatConstants.STATE_PATTERN)
         return chartFormat.getPatternCode ();

      return super.getValidationType ();
   }

   @Override
   public Palette getPalette ()
   {
      return chart.getBook ().getPalette ();
   }

   /**
    * createComponents must run before reset, because reset calls setDefaults on every component.
    */
   ChartModel (CellEnvironment ntv)
   {
      this.chart = ntv;

      createComponents ();

      reset ();
   }

   @Override
   protected Copyable createCopy (EvalContext copyinfo)
   {
      // Models are not copied; both copy hooks throw UnsupportedOperationException.
      throw new UnsupportedOperationException ();
   }

   @Override
   protected void copyBase (CellSink source, EvalContext copyinfo)
   {
      throw new UnsupportedOperationException ();
   }

   @Override
   public void reset ()
   {
      settings.setDefaults ();
      chartFormat.setDefaults ();
      lineFormat.setDefaults ();
      textFormat.setDefaults ();
      areaFormat.setDefaults ();
      axisFormat.setDefaults ();
      markerFormat.setDefaults ();
   }

   public boolean hasMarkers ()
   {
      return markerFormat.isActive ();
   }

   public boolean isHidden ()
   {
      return axisFormat.isHidden ();
   }

   @Override
   public boolean isFillVisible ()
   {
      return chartFormat.isVisible ();
   }

   public boolean isAreaVisible ()
   {
      return areaFormat.getSelected ();
   }

   public CellBackground getMarkerFormat ()
   {
      return markerFormat;
   }

   public AxisFormat getAxisFormat ()
   {
      return axisFormat;
   }

   public SelectableCell getAreaFormat ()
   {
      return areaFormat;
   }

   @Override
   public void applyInherited (boolean b)
   {
      // The switch reaches the text, axis and marker formats directly, and the superclass then
      // applies its own all-setting with the same value.
      textFormat.setInherited (b);
      axisFormat.setInherited (b);

      markerFormat.setInherited (b);

      super.setUnderlineAll (b);
   }

   @Override
   public void applyAutomatic (boolean b)
   {
      // Same pattern as applyInherited: three components first, then the superclass's bold-all
      // with the same value.
      textFormat.setAutomatic (b);
      axisFormat.setAutomatic (b);

      markerFormat.setAutomatic (b);

      super.setBoldAll (b);
   }

   public void setFontSize (short size) throws CellException
   {
      textFormat.setFontSize (size);
   }

   public void setLabelFontName (String name)
   {
      textFormat.setFontName (name);
   }

   public void setAlignment (short mode) throws CellException
   {
      // Codes 0 to 5 map to label flags, the reverse of getAlignment, so mode 4 applies 0xA. Any
      // other mode is passed to throwBadArgument.
      int type = 0;

      switch (mode)
      {
      case 0:
         type = 0;
         break;
      case 1:
         type = 0x4;
         break;
      case 2:
         type = 0x8;
         break;
      case 3:
         type = 0x2;
         break;
      case 4:
         type = 0xA;
         break;
      case 5:
         type = 0x10;
         break;
      default:
         throwBadArgument ();

         break;
      }

      textFormat.applyFlags (type);
   }

   public void setFlags (int flags) throws CellException
   {
      textFormat.setFlags (flags);
   }

   /** The edited settings are checked before an element takes them: the marker pattern must be a known one. */
   public void validate () throws CellException
   {
      // A disabled marker format is not checked, so its shade code is not validated.
      if (!markerFormat.isDisabled ())
      {
         FillFormat.validatePattern (markerFormat.getShade ().getCode ());
      }
   }

   public void setMarkers (boolean v)
   {
      markerFormat.setActive (v);
   }

   @Override
   public void setMarkerAutomatic (boolean b)
   {
      if (b)
      {
         // Automatic resets the mode; turning automatic off selects the mode only when the format
         // is not disabled.
         markerFormat.resetMode ();
      }
      else if (!markerFormat.isDisabled ())
      {
         markerFormat.setSelectedMode ();
      }
   }

   @Override
   public void setMarkerColor (PaletteColor val)
   {
      // The mode is saved before the color is set and put back afterwards, so a color change never
      // alters the mode.
      CellBackground.ModeKind old = markerFormat.getMode ();

      markerFormat.setColorSilently (val);

      markerFormat.setMode (old);
   }

   @Override
   public void setMarkerPattern (short val) throws CellException
   {
      FillFormat.validatePattern (val);

      markerFormat.setShadeCode (val);
   }

   public void setAxisVisible (boolean v)
   {
      // Showing resets the axis mode; hiding selects the mode only when the axis format is not
      // disabled.
      if (v)
      {
         axisFormat.resetMode ();
      }
      else if (!axisFormat.isDisabled ())
      {
         axisFormat.setSelectedMode ();
      }
   }

   public void setAxisMinimum (PaletteColor val)
   {
      axisFormat.setMinimum (val);
   }

   public void setAxisCrossing (PaletteColor val)
   {
      // The snapshot is restored after the change, so setting the crossing leaves the recorded
      // state as it was. setAxisMinimum and setAxisStep do not do this.
      AxisFormat.Snapshot state = axisFormat.getSnapshot ();

      axisFormat.setCrossing (val);

      axisFormat.restore (state);
   }

   public void setAxisStep (PaletteColor val)
   {
      axisFormat.setStep (val);
   }

   public void setAxisMinorStep (PaletteColor val)
   {
      AxisFormat.Snapshot state = axisFormat.getSnapshot ();

      axisFormat.setMinorStep (val);

      axisFormat.restore (state);
   }

   public void setAxisUnits (int val) throws CellException
   {
      AxisFormat.Snapshot state = axisFormat.getSnapshot ();

      axisFormat.setUnits (val);

      axisFormat.restore (state);
   }

   public void setAxisFormat (short val) throws CellException
   {
      axisFormat.setNumberFormat (val);
   }

   @Override
   public void setFillVisible (boolean v)
   {
      chartFormat.setVisible (v);
   }

   public void setAreaShown (boolean v)
   {
      areaFormat.setSelected (v);
   }

   @Override
   protected Flag getAttributeKey (short type) throws FormatException
   {
      // Type numbers 500 to 510 are chart attributes, while 18 and 34 to 38 map to shared color,
      // visibility and marker flags.
      switch (type)
      {
      case 18:
         return FormatConstants.COLOR_FLAG;

      case 34:
         return CellBackground.flagShade;
      case 35:
         return CellBackground.flagColor;
      case 36:
         return CellBackground.flagLevel;
      case 37:
         return CellBackground.flagMode;

      case 38:
         return FormatConstants.VISIBLE_FLAG;

      case 500:
         return DataLabelProps.flagValue;
      case 501:
         return DataLabelProps.flagFontSize;
      case 510:
         return DataLabelProps.flagFontName;

      case 502:
         return AxisFormat.MINIMUM_FLAG;
      case 503:
         return AxisFormat.CROSSING_FLAG;
      case 504:
         return AxisFormat.STEP_FLAG;
      case 505:
         return AxisFormat.MINOR_STEP_FLAG;
      case 506:
         return AxisFormat.UNITS_FLAG;

      case 507:
         return SelectableCell.FLAG_CHANGE;
      case 508:
         return CellBackground.flagActive;

      case 509:
         return ChartLineFormat.defaultStyle;

      default:
      }

      return super.getAttributeKey (type);
   }

   @Override
   protected FlagSet getAttributeHolder (short type)
   {
      // Must stay in step with getAttributeKey: each type returns the component that owns the flag
      // returned there.
      switch (type)
      {
      case 0x12:
         return chartFormat;
      case 0x26:
         return chartFormat;

      case 0x22:
      case 0x23:
      case 0x24:
      case 0x25:
         return markerFormat;

      case 500:
      case 501:
      case 510:
         return textFormat;

      case 502:
      case 503:
      case 504:
      case 505:
      case 506:
         return axisFormat;

      case 507:
         return areaFormat;
      case 508:
         return markerFormat;

      case 509:
         return lineFormat;

      default:
      }

      return super.getAttributeHolder (type);
   }

   @Override
   public void update ()
   {
      // After the superclass refresh, an enabled area format with a style receives the book's
      // evaluation of that style as its value.
      super.refresh ();

      if (areaFormat.isEnabled () && getStyle () != null)
      {
         areaFormat.setValue (chart.getBook ().evaluate (getStyle ()));
      }
   }

   void setLayoutData (Criteria mbx)
   {
      areaFormat.refreshFor (mbx);
   }

   private void createComponents ()
   {
      // Every component gets this model as its owner; DataLabelProps receives it twice.
      settings = new CellArray (this);
      chartFormat = new ChartFormat (this);
      lineFormat = new ChartLineFormat (this);
      textFormat = new DataLabelProps (this, this);
      areaFormat = new SelectableCell (this);
      axisFormat = new AxisFormat (this);
      markerFormat = new CellBackground (this);
   }
}
