/*
 * A Panel whose scroll steps snap to a grid: one unit moves to the next or previous multiple of
 * gridSize, and one block moves the visible extent minus one cell. It never stretches to fill the
 * viewport.
 */
package com.mirafen;

import com.mirafen.ui.ComponentBase;

import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.Scrollable;
import javax.swing.SwingConstants;

public class GridScrollPanel extends Panel implements Scrollable {

	private int gridSize = 1;

	public GridScrollPanel(ComponentBase componentBase, int gridSize) {
		super(componentBase);

		this.gridSize = gridSize;
	}

	@Override
	public Dimension getPreferredScrollableViewportSize() {
		return getPreferredSize();
	}

	@Override
	public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
		int currentPosition = 0;
		if (orientation == SwingConstants.HORIZONTAL) {
			currentPosition = visibleRect.x;
		} else {
			currentPosition = visibleRect.y;
		}
		// Example, gridSize 10: at 23, up returns 3 to reach 20 and down returns 7 to reach 30; at
		// 20, up returns 10.
		if (direction < 0) {
			int newPosition = currentPosition - (currentPosition / gridSize) * gridSize;
			return (newPosition == 0) ? gridSize : newPosition;
		} else {
			return ((currentPosition / gridSize) + 1) * gridSize - currentPosition;
		}
	}

	@Override
	public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
		if (orientation == SwingConstants.HORIZONTAL) {
			// Keeping one cell back leaves a strip of the previous view still on screen.
			return visibleRect.width - gridSize;
		} else {
			return visibleRect.height - gridSize;
		}
	}

	@Override
	public boolean getScrollableTracksViewportWidth() {
		return false;
	}

	@Override
	public boolean getScrollableTracksViewportHeight() {
		return false;
	}
}
