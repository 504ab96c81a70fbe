/*
 * Draws a one-pixel frame whose colors follow a numeric state or, in flat mode, a two-pixel
 * vertical divider at the center. setState and setFlat change the look, and paint reads both
 * fields each time it runs.
 */
package com.mirafen.palette;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.SystemColor;

import javax.swing.JPanel;

public class BevelPanel extends JPanel {
  private short state;
  private boolean selected;
  private boolean flat;

  public BevelPanel() {
    setLayout(null);
    state = 0;
  }

  @Override
  public void paint( Graphics graphics ) {
    super.paint(graphics);
    Dimension dim = getSize();
    int width = dim.width - 1;
    int height = dim.height - 1;
    Color color, background1;
    // State 1 lights top and left and shades bottom and right, state 2 swaps them, state 0 uses
    // the background so no edge shows, and any other value draws black.
    if (state == 1) {
      background1 = SystemColor.controlLtHighlight;
      color = SystemColor.controlShadow;
    } else if (state == 2) {
      color = SystemColor.controlLtHighlight;
      background1 = SystemColor.controlShadow;
    } else if (state == 0) {
      color = background1 = getBackground();
    } else {
      color = background1 = Color.black;
    }
    if (!flat) {
      graphics.setColor(background1);
      graphics.drawLine(0, 0, width, 0);
      graphics.drawLine(0, 0, 0, height);
      graphics.setColor(color);
      graphics.drawLine(0, height, width, height);
      graphics.drawLine(width, 0, width, height);
    } else {
      graphics.setColor(background1);
      // For a panel 14 pixels wide, the two divider lines fall at x 6 and x 7.
      graphics.drawLine(dim.width / 2 - 1, 0, dim.width / 2 - 1, height);
      graphics.setColor(color);
      graphics.drawLine(dim.width / 2, 0, dim.width / 2, height);
    }
  }

  public void setState( short newState ) {
    // Repaint only happens when the state actually changes.
    if (state != newState) {
      state = newState;
      repaint();
    }
  }

  public void setFlat( boolean flag ) {
    flat = flag;
    if (flat) {
      // Flat panels get state 2, so the divider's left line is shadow and its right line is
      // highlight.
      setState((short) 2);
    }
  }

  public boolean isSelected() {
    return selected;
  }

  public void setSelected( boolean value ) {
    selected = value;
  }

  @Override
  public void requestFocus() { }
}
