/*
 * Represents a color either as a palette index or as an explicit RGB value; indexOnly chooses
 * which of the two value() returns and which one Palette.resolveColor uses. The constructors
 * differ in how they fill rgb and index. copyOf duplicates a color while keeping the ThemeColor or
 * TransformColor subclass. equals and hashCode compare rgb, index and auto, but not indexOnly.
 */
package com.mirafen.border;

/**
 * An object which represents an indexed or custom RGB color.
 *
 *
 */
public class PaletteColor extends DirectColor {
   private int rgb;
   private int index;
   boolean indexOnly;
   boolean auto;

   public PaletteColor(boolean auto) {
      super(0);
      rgb = 0;
      index = 0;
      indexOnly = true;
      this.auto = auto;
   }

   /**
    * Stores the index as both rgb and index, so FillFormat.setFill can compare getRgb against the
    * int it was given.
    */
   public PaletteColor(int index) {
      super(index);
      this.rgb = index;
      this.index = index;
      indexOnly = true;
      auto = false;
   }

   public PaletteColor(PaletteColor icolor) {
      super(icolor.index);
      rgb = icolor.rgb;
      index = icolor.index;
      indexOnly = icolor.indexOnly;
      auto = icolor.auto;
   }

   public PaletteColor(int rgb, int index) {
      super(index);
      this.rgb = rgb & ~0;
      this.index = index;
      indexOnly = false;
      auto = false;
   }

   public PaletteColor(int rgb, boolean indexOnly) {
      // Non-index colors pass a full alpha byte to the superclass, while the stored rgb and index
      // both keep only the low 24 bits.
      super(indexOnly ? rgb : rgb | 0xFF000000);
      this.rgb = rgb & 0xFFFFFF;
      this.index = this.rgb;
      this.indexOnly = indexOnly;
      auto = false;
   }

   public static PaletteColor copyOf(PaletteColor a) {
      if (a == null) {
         return null;
      }
      if (a instanceof ThemeColor) {
         return new ThemeColor((ThemeColor) a);
      } else if (a instanceof TransformColor) {
         return new TransformColor((TransformColor) a);
      } else {
         return new PaletteColor(a);
      }
   }

   public boolean isIndexOnly() {
      return indexOnly;
   }

   public boolean isAuto() {
      return auto;
   }

   public int value() {
      if (isIndexOnly()) {
         return getIndex();
      } else {
         return getRgb();
      }
   }

   public int getRgb() {
      return rgb & ~0;
   }

   public void setRgb(int rgb) {
      // Switches to the explicit rgb and leaves index as it was.
      this.rgb = rgb;
      indexOnly = false;
   }

   public void setRgb(int rgb, boolean indexOnly) {
      this.rgb = rgb;
      this.indexOnly = indexOnly;
   }

   public byte getIndex() {
      // 0x7FFF reads as 0; other values are narrowed to a byte, so an index of 200 reads as -56.
      return index == 0x7FFF ? 0 : (byte) index;
   }

   public void setIndex(int index) {
      this.index = index;
   }

   @Override
   public boolean equals(Object o) {
      // Only a PaletteColor can be equal. indexOnly is not compared.
      if (!(o instanceof PaletteColor)) {
         return false;
      }
      PaletteColor a = (PaletteColor) o;
      boolean equals = rgb == a.rgb && index == a.index && auto == a.auto;
      return equals;
   }

   @Override
   public int hashCode() {
      // Built from the fields equals compares, so equal colors hash alike.
      return rgb ^ index;
   }

   public boolean sameAs(PaletteColor a) {
      // Same test as equals, but without the type check.
      return rgb == a.rgb && index == a.index && auto == a.auto;
   }

   public PaletteColor duplicate() {
      return copyOf(this);
   }

   @Override
   public String toString() {
      return "RGBColor(auto=" + auto + ",m_rgb=0x" + HexFormat.toUnsignedHex(rgb) + ",index=" + index + ",indexOnly=" + indexOnly + ")";
   }
}
