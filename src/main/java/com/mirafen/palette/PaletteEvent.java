/*
 * Carries either a swatch index with its selected flag or a combo index with the chosen text. The
 * constructor used decides which pair is filled, and the other fields keep 0, null or false.
 */
package com.mirafen.palette;

import java.util.EventObject;

public class PaletteEvent extends EventObject {

  private short idx;
  private short chbidx;
  private String cs;
  private boolean pressed;

  PaletteEvent( PaletteBar tb, short idx, boolean pressed ) {
    super(tb);
    this.idx = idx;
    this.pressed = pressed;
  }

  PaletteEvent( PaletteBar tb, short chbidx, String cs ) {
    super(tb);
    this.chbidx = chbidx;
    this.cs = cs;
  }

  public short getIndex() {
    return idx;
  }

  public short getComboIndex() {
    return chbidx;
  }

  public String getText() {
    return cs;
  }

	public boolean isChecked() {
		return pressed;
	}
}
