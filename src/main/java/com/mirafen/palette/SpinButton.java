/*
 * Draws in each cell a stroke across its vertical middle, 5 pixels in from each side, on a canvas
 * borrowed from the sheet and released afterward. getCellBounds sets the thickness passed to the
 * canvas, 4 by default, and repaints.
 */
package com.mirafen.palette;

import com.mirafen.CellArray;
import com.mirafen.border.AbstractCanvas;

import java.awt.Graphics;

public class SpinButton extends CellGrid {
  private int thickness = 4;
  private CellArray sheet;

  public SpinButton(CellArray cellarray) {
    super(1, 7, 50, 16, 4, 4, null, null);
    sheet = cellarray;
  }

  @Override
  public void paintCell(Graphics g, int i, int j, int k, int l, int i1) {
    getSize();
    AbstractCanvas canvas = sheet.createCanvas(this, g, sheet, false);
    canvas.setColor(i + 3, 20, thickness);
    canvas.setPosition(j + 5, k + i1 / 2);
    canvas.moveTo(j + l - 5, k + i1 / 2);
    sheet.releaseCanvas(canvas);
  }

  public void getCellBounds(int i) {
    thickness = i;
    repaint();
  }
}
