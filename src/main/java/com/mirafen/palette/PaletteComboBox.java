package com.mirafen.palette;

import javax.swing.JComboBox;
import javax.swing.plaf.basic.BasicComboBoxUI;
import javax.swing.plaf.basic.ComboPopup;

/**
 * A combo box whose drop-down shows a CellGrid (colors, line widths, ...) instead of a list: the
 * grid is painted in the popup and receives the popup's mouse events through ColorPopup.
 */
public class PaletteComboBox extends JComboBox {

	private CellGrid grid;

	/** The combo UI whose popup is a ColorPopup holding the grid. */
	private class PaletteUI extends BasicComboBoxUI {
		@Override
		protected ComboPopup createPopup() {
			ColorPopup popup = new ColorPopup(PaletteComboBox.this);
			if (grid != null)
				popup.add(grid);
			return popup;
		}
	}

	public PaletteComboBox() {
		setUI(new PaletteUI());
	}

	public CellGrid getGrid() {
		return grid;
	}

	/** Sets the grid shown in the drop-down; the UI is rebuilt so the popup holds it. */
	public void setGrid(CellGrid grid) {
		this.grid = grid;
		setUI(new PaletteUI());
	}
}
