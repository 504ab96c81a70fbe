/*
 * Keeps an 86-entry table of RGB values and resolves int color values against it: 0 to 85 is a
 * palette index, anything else is an explicit color. argb marks low explicit colors with alpha 1
 * so they are not read as indices. findNearest maps an RGB value back to the closest entry in 8 to
 * 63. Every method that writes the table ends in notifyChanged, which reports the written range,
 * clamped to 8..63, to the registered PaletteListener objects through one reused PaletteChange.
 */
package com.mirafen.border;

import com.mirafen.core.Copyable;
import com.mirafen.core.Composite;
import com.mirafen.core.EvalContext;
import com.mirafen.core.CellSink;

import java.util.Vector;

/**
 * An active color palette that can notify listeners when colors change.
 *
 */
public class Palette extends Composite {
   /**
    * Created together with listeners on the first addListener and reused for every notification,
    * so each change overwrites what the previous one reported. Both fields are transient, so a
    * deserialized palette notifies no one until addListener runs.
    */
   private transient PaletteChange changeInfo = null;
   private transient Vector listeners = null;

   private int[] colors;
   /**
    * Holds one value per index, matching getSize, so resetAll fills the whole table.
    */
   private static final int[] defaultColors = { 0, 0xFFFFFF, 0x808080, 0xC0C0C0, 0x000000, 0xFFFFFF,
         0xFF0000, 0x00FF00, 0x000000, 0xFFFFFF, 0xFF0000, 0x00FF00, 0x0000FF, 0xFFFF00, 0xFF00FF, 0x00FFFF,
         0x800000, 0x008000, 0x000080, 0x808000, 0x800080, 0x008080, 0xC0C0C0, 0x808080, 0x9999FF, 0x993366,
         0xFFFFCC, 0xCCFFFF, 0x660066, 0xFF8080, 0x0066CC, 0xCCCCFF, 0x000080, 0xFF00FF, 0xFFFF00, 0x00FFFF,
         0x800080, 0x800000, 0x008080, 0x0000FF, 0x00CCFF, 0xCCFFFF, 0xCCFFCC, 0xFFFF99, 0x99CCFF, 0xFF99CC,
         0xCC99FF, 0xFFCC99, 0x3366FF, 0x33CCCC, 0x99CC00, 0xFFCC00, 0xFF9900, 0xFF6600, 0x666699, 0x969696,
         0x003366, 0x339966, 0x003300, 0x333300, 0x993300, 0x993366, 0x333399, 0x333333, 0x0000FF, 0x808080,
         0xC0C0C0, 0x404040, 0xFFFF00, 0x00FFFF, 0xFF00FF, 0x404040, 0x404040, 0x808080, 0x316AC5, 0x0000C0, 0xB6CAE9, 0xFFC36B,
         0xFFFFFF, 0xD2D2D2, 0x316AC5, 0xFFEFC6, 0xFF8239, 0x000000, 0xDAE6FE, 0xE3E8EB };

   public int blueAt(int index) {
      return blue(resolve(index));
   }

   private boolean isGray(int rgb) {
      int gray = red(rgb);
      // Gray means equal components strictly between 15 and 240, so pure black and pure white do
      // not count.
      return gray == green(rgb) && gray == blue(rgb) && gray < 240 && gray > 15;
   }

   public int lumaAt(int index) {
      return luma(resolve(index));
   }

   public int greenAt(int index) {
      return green(resolve(index));
   }

   public int resolveColor(PaletteColor color) {
      // Index-only colors are looked up in this palette; others return their stored rgb unchanged.
      if (color.indexOnly) {
         return resolve(color.getIndex());
      } else {
         return color.getRgb();
      }
   }

   public boolean isDefault() {
      // Only entries 8 to 63 are compared, so edits outside that range still leave the palette
      // counted as default.
      for (int i = 8; i <= 63; i++) {
         if (defaultColors[i] != colors[i]) {
            return false;
         }
      }
      return true;
   }

   public int redAt(int index) {
      return red(resolve(index));
   }

   public Palette() {
      colors = new int[getSize()];
      resetAll();
   }

   public void addListener(PaletteListener listener) {
      if (listeners == null) {
         // The vector and the shared PaletteChange are created only when the first listener
         // arrives.
         listeners = new Vector(1);
         changeInfo = new PaletteChange();
      }
      listeners.addElement(listener);
   }

   @Override
   public void clear() {
      resetAll();
   }

   @Override
   public Copyable newInstance(EvalContext copyinfo) {
      return new Palette();
   }

   @Override
   public void copy(CellSink composite, EvalContext copyinfo) {
      copyFrom((Palette) composite);
   }

   public void copyFrom(Palette palette) {
      // Copies exactly this table's length from the source, then reports the whole table, which
      // notifyChanged narrows to 8..63.
      System.arraycopy(palette.colors, 0, colors, 0, colors.length);
      notifyChanged(0, colors.length - 1);
   }

   public static int colorDistance(int rgb1, int rgb2) {
      int dr = abs(red(rgb1) - red(rgb2));
      int dg = abs(green(rgb1) - green(rgb2));
      int db = abs(blue(rgb1) - blue(rgb2));
      // Squared Euclidean distance over red, green and blue, ignoring alpha; black to pure red
      // gives 65025, and the largest possible value, 195075, fits easily in an int.
      return dr * dr + dg * dg + db * db;
   }

   public static int abs(int x) {
      return x < 0 ? -x : x;
   }

   public static int alpha(int rgb) {
      return rgb >>> 24 & 0xff;
   }

   public static int blue(int rgb) {
      return rgb & 0xff;
   }

   public static int green(int rgb) {
      return rgb >> 8 & 0xff;
   }

   public static int luma(int rgb) {
      // The weights add up to 1000, so the result is brightness scaled by 1000: white gives 255000
      // and black gives 0.
      return 299 * (rgb >> 16 & 0xff) + 587 * (rgb >> 8 & 0xff) + 114 * (rgb & 0xff);
   }

   public int nearestColor(int rgb) {
      return nearestIndex(rgb, -1);
   }

   public int nearestIndex(int rgb, int fromIndex) {
      // A value already in the index range is returned as is, without searching.
      if (isIndex(rgb)) {
         return rgb;
      }
      return findNearest(rgb, fromIndex);
   }

   public int findNearest(int rgb, int fastHint) {
      // The hint is used only when it lies outside 8..63 and resolves to exactly rgb; the -1
      // passed by nearestColor never qualifies.
      if ((fastHint >= 0 && fastHint < 8 || fastHint > 63) && colorDistance(rgb, resolve(fastHint)) == 0) {
         return fastHint;
      }

      boolean isGray = isGray(rgb);
      // The search starts from index 8 and stops as soon as a distance of 0 is found; ties keep
      // the lower index because only a strictly smaller distance replaces the best.
      int nearest = 8;
      int nearestDistance = colorDistance(rgb, resolve(8));
      for (int i = 9; nearestDistance != 0 && i <= 63; i++) {
         int candidate = resolve(i);
         // For a gray input only gray candidates are compared, although index 8, taken as the
         // starting best, is not filtered.
         if (isGray && !isGray(candidate)) {
            continue;
         }
         int distance = colorDistance(rgb, resolve(i));
         if (distance == 0) {
            return i;
         }
         if (distance < nearestDistance) {
            nearest = i;
            nearestDistance = distance;
         }
      }
      return nearest;
   }

   public static int getSize() {
      return 86;
   }

   /** The RGB value of a palette index or explicit colour (same as resolve). */
   public int getColor(int index) {
      return resolve(index);
   }

   public int resolve(int index) {
      // Indices read the table; a value made negative by a high alpha byte, such as opaque(255, 0,
      // 0), is never an index and falls to the later branches.
      if (isIndex(index)) {
         return colors[index];
      } else if (alpha(index) == 1 && red(index) == 0 && green(index) == 0 && blue(index) >= 0 && blue(index) < getSize()) {
         return argb(0, red(index), green(index), blue(index));
      } else {
         return index;
      }
   }

   public static int red(int rgb) {
      return rgb >> 16 & 0xff;
   }

   public void removeListener(PaletteListener listener) {
      // Requires an earlier addListener, because the vector is only created there.
      listeners.removeElement(listener);
   }

   public static int rgb(int r, int g, int b) {
      // Adds no alpha and no marker, so rgb(0, 0, 5) returns 5, which would then read as palette
      // index 5; argb is the form that marks such values.
      return r << 16 | g << 8 | b;
   }

   public static int opaque(int r, int g, int b) {
      return argb(255, r, g, b);
   }

   public static int argb(int a, int r, int g, int b) {
      // an explicit color whose value falls in the index range is marked so it is not read as a palette index
      if (a == 0 && r == 0 && g == 0 && b >= 0 && b < getSize()) {
         a = 1;
      }
      // For example argb(0, 0, 0, 5) returns 0x01000005, which isIndex rejects, while argb(0, 0,
      // 1, 0) stays unmarked because 256 is already above the index range.
      return a << 24 | r << 16 | g << 8 | b;
   }

   public static boolean isIndex(int argb) {
      return argb >= 0 && argb < getSize();
   }

   public static boolean isAuto(int index) {
      return index >= 0 && index <= 1;
   }

   public static boolean isCustom(int index) {
      // 8 to 63 is the range findNearest searches, isDefault compares and notifyChanged reports.
      return index >= 8 && index <= 63;
   }

   public void resetColor(int index) {
      colors[index] = defaultColors[index];
      notifyChanged(index, index);
   }

   public void resetAll() {
      setColors(defaultColors);
   }

   public void setColors(int[] colors) {
      // The array is copied from its index 0, so its length must not exceed getSize or
      // System.arraycopy throws.
      setColors(0, colors.length, colors);
   }

   public void setColors(int start, int length, int[] colors) {
      System.arraycopy(colors, 0, this.colors, start, length);
      notifyChanged(start, start + length - 1);
   }

   public void setColor(int index, int rgb) {
      this.colors[index] = rgb;
      notifyChanged(index, index);
   }

   public void setRgb(int index, int red, int green, int blue) {
      colors[index] = rgb(red, green, blue);
      notifyChanged(index, index);
   }

   private void notifyChanged(int start, int end) {
      if (listeners != null && listeners.size() > 0) {
         // Listeners hear only about the 8..63 part of a write, so a full-table copyFrom reports
         // start 8 and end 63.
         if (start < 8) {
            start = 8;
         }
         if (end > 63) {
            end = 63;
         }
         changeInfo.setRange(this, start, end);
         for (int i = 0; i < listeners.size(); i++) {
            PaletteListener listener = (PaletteListener) listeners.elementAt(i);
            // Null entries in the vector are skipped rather than called.
            if (listener != null) {
               listener.onPaletteChanged(changeInfo);
            }
         }
      }
   }
   /**
    * Drops the whole top byte, including the alpha 1 marker set by argb, so rgbOnly(0x01000005) is
    * 5.
    */
   public static int rgbOnly(int rgb) { return rgb & 0xFFFFFF; }
}
