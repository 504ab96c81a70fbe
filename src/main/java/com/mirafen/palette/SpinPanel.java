/*
 * Combo box showing a SpinButton grid; setValue passes the number to the button's getCellBounds
 * and repaints.
 */
package com.mirafen.palette;

import com.mirafen.CellArray;

public class SpinPanel extends PaletteComboBox {
  private SpinButton spinButton;

  public SpinPanel(CellArray cellarray) {
    spinButton = new SpinButton(cellarray);
    setGrid(spinButton);
  }

  public void setValue(int i) {
    spinButton.getCellBounds(i);
    repaint();
  }
}
