package com.mirafen.palette;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;

import javax.swing.plaf.basic.BasicComboPopup;

/**
 * A combo popup whose mouse events drive the owner's color grid instead of the list.
 */
public class ColorPopup extends BasicComboPopup {
  PaletteComboBox owner;

  class PopupMouseListener extends MouseAdapter {private final ColorPopup popup;

    protected PopupMouseListener(ColorPopup popup) {
      this.popup = popup;
    }

    @Override
		public void mouseClicked(MouseEvent ev){
      popup.owner.getGrid().mouseClicked(ev);
    }

    @Override
		public void mouseEntered(MouseEvent ev){
      popup.owner.getGrid().mouseEntered(ev);
    }

    @Override
		public void mouseExited(MouseEvent ev){
      popup.owner.getGrid().mouseExited(ev);
    }

    @Override
		public void mousePressed(MouseEvent ev){
      popup.owner.getGrid().mousePressed(ev);
    }

    @Override
		public void mouseReleased(MouseEvent ev){
      popup.owner.getGrid().mouseReleased(ev);
      // Closes after every release, so releasing on a color ends the popup.
      popup.hide();
    }
  }

  class PopupMouseMotionListener extends MouseMotionAdapter {private final ColorPopup popup;

    protected PopupMouseMotionListener(ColorPopup popup) {
      this.popup = popup;
    }

    @Override
		public void mouseDragged(MouseEvent ev){
      popup.owner.getGrid().mouseDragged(ev);
    }

    @Override
		public void mouseMoved(MouseEvent ev){
      popup.owner.getGrid().mouseMoved(ev);
    }

  }

  /**
   * Kept as a PaletteComboBox so the listeners can reach its grid.
   */
  public ColorPopup(PaletteComboBox combo) {
    super(combo);
    owner = combo;
  }

  @Override
	protected MouseListener createListMouseListener() {
    return new PopupMouseListener(this);
  }

  @Override
	protected MouseMotionListener createListMouseMotionListener() {
    return new PopupMouseMotionListener(this);
  }

  @Override
  public void show() {
    // Set the popup size depending on the maximum row count.
    // If there are not enough items, set the popup size depending
    // on the items count.
    Dimension d = comboBox.getSize();
    // Width follows the grid's preferred width, not the combo's; height follows the maximum row
    // count.
    d.setSize(owner.getGrid().getPreferredSize().width,
            getPopupHeightForRowCount(comboBox.getMaximumRowCount()));

    // Compute the popup bounds for a popup below the combo box
    Rectangle screenBounds = computePopupBounds(0, comboBox.getBounds().height,
            d.width, d.height);

    Dimension dim = screenBounds.getSize();
    // Make the width of the scroller match that of the popup
    scroller.setMaximumSize(dim);
    // Minimum, preferred and maximum are pinned to one size so layout cannot stretch or shrink the
    // scroller.
    scroller.setPreferredSize(dim);
    scroller.setMinimumSize(dim);
    // Invalidated so the new sizes apply at the next layout.
    list.invalidate();

    // Set the selection. If nothing is selected, the list.clearSelection
    // method deselects the current selection.
    int selectedIndex = comboBox.getSelectedIndex();

    if (selectedIndex == -1) {
      list.clearSelection();
    } else {
      list.setSelectedIndex(selectedIndex);
    }

    // With no selection this gets -1, and JList then leaves the scroll position unchanged.
    list.ensureIndexIsVisible(list.getSelectedIndex());

    // Copied from the combo on every open so later changes to its setting take effect.
    setLightWeightPopupEnabled(comboBox.isLightWeightPopupEnabled());

    // computePopupBounds may have moved the bounds to fit the screen.
    show(comboBox, screenBounds.x, screenBounds.y);
  }

}
