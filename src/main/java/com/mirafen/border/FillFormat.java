/*
 * Holds a cell fill as a pattern code, a PaletteColor, an integer shade and two flags, and moves
 * it to and from a SheetController's fill. Setting color, pattern or shade directly clears the
 * automatic flag, while setAutomatic(true) resets the fill to pattern 1, color index 0 and shade
 * 0. Copying runs newInstance and then copy, which takes every field through copyFrom. compare
 * checks the same five fields but not the properties map. The inner Accessor exposes the fill
 * through the Annotation interface by mapping its calls onto these getters and setters.
 */
package com.mirafen.border;

import com.mirafen.core.Copyable;
import com.mirafen.core.EvalContext;
import com.mirafen.core.FormatException;
import com.mirafen.core.CellSink;
import com.mirafen.sheet.SheetController;

import java.util.HashMap;

/**
 * fill format object
 */

public class FillFormat extends FillStyle {
   /**
    * Each call reads or writes the enclosing format, so edits made through it clear automatic just
    * as direct setter calls do. isPinned and isSelected both report automatic, while setPinned
    * writes inverted, which isLocked reads back.
    */
   protected class Accessor implements Annotation {

      @Override
      public void setCaption(String caption) {
         setTag(caption);
      }

      @Override
      public String getCaption() {
         return getTag();
      }

      @Override
      public PaletteColor getTarget() {
         return getColor();
      }

      @Override
      public boolean isVisible() {
         return isEnabled();
      }

      @Override
      public void setSource(PaletteColor resolved) {
         setColor(resolved);
      }

      @Override
      public boolean isPinned() {
         return automatic;
      }

      @Override
      public void refresh() {
         // Pattern 255 is the value isEnabled tests for, and setPattern also clears automatic.
         setPattern(255);
      }

      @Override
      public boolean isLocked() {
         return inverted;
      }

      @Override
      public void setPinned(boolean reserved) {
         inverted = reserved;
      }

      @Override
      public boolean isSelected() {
         return automatic;
      }

      @Override
      public int getX() {
         return pattern;
      }

      @Override
      public void setX(int x) {
         setPattern(x);
      }

      @Override
      public int getY() {
         // Shade is multiplied by 635 on read and divided with integer truncation on write, so
         // setY(1000) stores shade 1 and getY then returns 635.
         return getShade() * 635;
      }

      @Override
      public void setY(int y) {
         setShade(y / 635);
      }

      @Override
      public void setTarget(PaletteColor resolved) {
         setColor(resolved);
      }

      @Override
      public HashMap<String, String> getProperties() {
         return FillFormat.this.getProperties();
      }
   }

   private PaletteColor color;
   private int pattern;
   private int shade;
   private boolean automatic;
   private boolean inverted;
   private HashMap<String, String> properties;

   public void setTag(String value) {
   }

   public String getTag() {
      return null;
   }

   /**
    * Used by newInstance; the fields declared here start at their defaults with color index 0
    * until copy fills them from a source.
    */
   protected FillFormat(FillFormat adapt, EvalContext copyinfo) {
      super(adapt, copyinfo);
      this.color = new PaletteColor(0);
   }

   @Override
   public Copyable newInstance(EvalContext copyinfo) {
      return new FillFormat(this, copyinfo);
   }

   @Override
   public void copy(CellSink composite, EvalContext copyinfo) {
      copyFrom((FillFormat) composite);
   }

   //
   // construction
   //

   public FillFormat() {
      this.color = new PaletteColor(0);
      // setAutomatic(true) goes through setFill, which sees pattern 0 differ from 1 and so leaves
      // pattern 1, color index 0, shade 0 and automatic set.
      setAutomatic(true);
   }

   //
   // general methods
   //

   public static void validatePattern(int value) throws FormatException {
      // Accepts 0 through 9 and 255 only; for example 10 or -1 throws FormatException.
      if (!(value >= 0 && value <= 9 ||
         value == 255)) {
         throw new FormatException();
      }
   }

   public void copyFrom(FillFormat format) {
      // The color object is shared by reference, not duplicated, so a later setRgb or setIndex on
      // it shows in both formats.
      color = format.color;
      pattern = format.pattern;
      shade = format.shade;
      automatic = format.automatic;
      inverted = format.inverted;
      // Entries are merged, so keys present only in this map survive the copy.
      getProperties().putAll(format.getProperties());
   }

   public HashMap<String, String> getProperties() {
      if (properties == null) {
         properties = new HashMap<String, String>();
      }
      return properties;
   }

   @Override
   public int compare(CellSink composite, EvalContext copyinfo) {
      if (composite == this) {
         return 0;
      }
      if (!(composite instanceof FillFormat)) {
         return 1;
      }
      FillFormat format = (FillFormat) composite;
      // Returns only 0 or 1, never a negative ordering; properties are not checked, and color
      // equality ignores indexOnly.
      return color.equals(format.color) &&
              pattern == format.pattern &&
              shade == format.shade &&
              automatic == format.automatic &&
              inverted == format.inverted ? 0 : 1;
   }

   @Override
   public int getLevel() {
      // getIndex narrows the index to a byte and maps 0x7FFF to 0; writeTo sends this value as the
      // color.
      return color.getIndex();
   }

   //
   // getting properties
   //

   public PaletteColor getColor() {
      return color;
   }

   /**
    * The color as a palette color value: its index when it has only an index, else its rgb.
    */
   public int getColorValue() {
      return color.value();
   }

   public int getPattern() {
      return pattern;
   }

   public int getShade() {
      return shade;
   }

   public boolean isAutomatic() {
      return automatic;
   }

   public boolean isHatched() {
      // Pattern 0 counts as none of hatched, plain or enabled.
      return pattern >= 2 && pattern <= 9;
   }

   @Override
   public boolean isEnabled() {
      return pattern == 255;
   }

   public boolean isPlain() {
      return pattern == 1;
   }

   //
   // setting properties
   //

   public boolean setFill(int pattern, int color, int shade, boolean automatic) {
      // When nothing changed, the existing color object is kept. inverted is never touched.
      boolean changed = this.pattern != pattern ||
              this.color.getRgb() != color ||
              this.shade != shade ||
              this.automatic != automatic;
      // The color is compared through getRgb against the given int. When anything differs, the
      // color is replaced by an index-only PaletteColor whose rgb and index both equal that int:
      // setFill(3, 5, 0, false) on a fresh format returns true and stores index 5.
      if (changed) {
         this.pattern = pattern;
         this.color = new PaletteColor(color);
         this.shade = shade;
         this.automatic = automatic;
      }
      return changed;
   }

   public void setAutomatic(boolean automatic) {
      // automatic is assigned before setFill runs, so its flag comparison already matches;
      // setAutomatic(false) only clears the flag and leaves the fill as it is.
      this.automatic = automatic;
      if (automatic) {
         setFill(1, 0, 0, automatic);
      }
   }

   public void setColor(PaletteColor color) {
      // This setter and the three below all clear automatic, so any explicit edit takes the format
      // off automatic.
      this.color = color;
      automatic = false;
   }

   public void setColorIndex(int index) {
      this.color = new PaletteColor(index);
      automatic = false;
   }

   public void setPattern(int pattern) {
      this.pattern = pattern;
      automatic = false;
   }

   public void setShade(int shade) {
      this.shade = shade;
      automatic = false;
   }

   //
   // object
   //

   @Override
   public String toString() {
      return super.toString();
   }

   public Annotation createAccessor() {
      return new Accessor();
   }

   public void readFrom(SheetController fill) {
      // Each setter clears automatic, so a format filled here is never automatic; the int cast
      // truncates the double shade.
      setPattern(fill.getFill().getPattern().getCode());
      setShade((int) fill.getFill().getShade());
      setColor(new PaletteColor(fill.getFill().getColor()));
   }

   public void writeTo(SheetController fill) {
      // filled is true for every pattern except 255, and the color is written as the byte index
      // from getLevel, not as its rgb.
      fill.getFill().setFilled(!isEnabled());
      fill.getFill().setShade((double) getShade());
      fill.getFill().setColor(getLevel());
   }
}
