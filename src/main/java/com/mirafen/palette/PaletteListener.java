/*
 * Callbacks that PaletteBar invokes for swatch releases and combo selections.
 */
package com.mirafen.palette;

import java.util.EventListener;

public interface PaletteListener extends EventListener {

  public void selectionChanged( PaletteEvent pe );

  public void comboSelectionChanged( PaletteEvent pe );
}
