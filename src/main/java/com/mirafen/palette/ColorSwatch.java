/*
 * Shows palette colors as grid cells and converts between a cell position and a color index. With
 * a header, position 0 stands for defaultIndex; with a footer, the last position stands for
 * customIndex. Other positions map to 8 plus their offset, so position 3 maps to index 10 when
 * there is a header. Colors come from the CellArray sheet when one is set, and otherwise from the
 * Palette.
 */
package com.mirafen.palette;

import com.mirafen.CellArray;
import com.mirafen.border.Palette;

import java.awt.Color;
import java.awt.Graphics;

public class ColorSwatch
        extends CellGrid {
  private CellArray sheet;
  private Palette colorModel;
  private int defaultIndex = 0;
  private int customIndex;

  public ColorSwatch(CellArray cellarray) {
    super(8, 7, 14, 14, 4, 4,
            "Automatic", null);
    setSheet(cellarray);
  }

  public ColorSwatch(Palette palette) {
    this(null, 0, null, 0);
    colorModel = palette;
  }

  public ColorSwatch(String s, int i, String s1, int j) {
    super(8, 7, 14, 14, 4, 4, s, s1);
    defaultIndex = i;
    customIndex = j;
  }

  public Color getCellBounds(int i) {
    int j = toColorIndex(i);
    // An index outside 0 to 72, or having no color source, gives null.
    if (sheet != null && j >= 0 && j < 73) {
      return sheet.getColor(j);
    } else if (colorModel != null && j >= 0 && j < 73) {
      return new Color(colorModel.resolve(j));
    } else {
      return null;
    }
  }

  public Palette fireChooserChanged() {
    return colorModel;
  }

  private int toColorIndex(int i) {
    if (header != null && i == 0) {
      return defaultIndex;
    }
    if (footer != null && i >= getSlotCount() - 1) {
      return customIndex;
    }
    if (header != null) {
      i--;
    }
    // Negative positions map to -1, which getCellBounds turns into null.
    return i < 0 ? -1 : 8 + i;
  }

  public int getBlue() {
    return getRgb() & 0xff;
  }

  public Color getSelectedColor() {
    return getCellBounds(getSelectedIndex());
  }

  public int getGreen() {
    return getRgb() >> 8 & 0xff;
  }

  public int getIndex() {
    return toColorIndex(getSelectedIndex());
  }

  public int getRgb() {
    return colorModel.resolve(getIndex());
  }

  public int getRed() {
    // Channels are packed as 0xRRGGBB, so 0x336699 gives red 0x33.
    return getRgb() >> 16 & 0xff;
  }

  @Override
  public void paintCell(Graphics g, int i, int x, int y, int width, int height) {
    Color c;
    if (sheet == null) {
      // Cell i shows color index i + 8, and a disabled grid draws it darker.
      c = new Color(colorModel.resolve(i + 8));
    } else {
      c = sheet.getColor(i + 8);
    }
    if (!isEnabled()) {
      c = c.darker();
    }
    g.setColor(c);
    g.fillRect(x, y, width, height);
  }

  public void setSheet(CellArray cellarray) {
    sheet = cellarray;
    // The palette is read from the sheet, so cellarray must not be null here.
    colorModel = sheet.getPalette();
  }

  public void repaintCell(int i) {
    defaultIndex = i;
    // Stores i as the header color; if the current selection already resolves to i, it reselects
    // so the grid marks the matching position.
    if (i == getIndex()) {
      selectIndex(i);
    }
  }

  public void setModelIndex(int i) {
    colorModel.resetColor(i);
    repaint();
  }

  public void reset() {
    colorModel.resetAll();
    repaint();
  }

  public void setRange(int i, int j, int k, int l) {
    colorModel.setRgb(i, j, k, l);
    repaint();
  }

  public void setColor(Color color) {
    // Packs the color as 0xRRGGBB and selects the nearest palette entry; an entry at index 10
    // lands on position 2, or on position 3 with a header.
    int i = color.getRed() << 16 |
            color.getGreen() << 8 |
            color.getBlue();
    int j = colorModel.findNearest(i, 8) - 8;
    if (header != null) {
      j++;
    }
    super.setHoverIndex(j);
  }

  public void selectIndex(int i) {
    if (header != null && defaultIndex == i) {
      super.setHoverIndex(0);
    } else if (footer != null && customIndex == i) {
      super.setHoverIndex(getSlotCount() - 1);
    } else if (i >= 8 && i <= 63) { // predefined
      i -= 8;
      if (header != null) {
        i += (header != null) ? 1 : 0;
      }

      super.setHoverIndex(i);
    } else { // custom color
      if (sheet != null) {
        setColor(sheet.getColor(i));
      }
    }
  }

  public void setIndexFromValue(int i) {
    int j = colorModel.findNearest(i, 8) - 8;
    if (header != null) {
      j++;
    }

    super.setHoverIndex(j);
  }
}
