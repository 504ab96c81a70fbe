/*
 * Lays out a scroll pane that has only a viewport, a vertical bar and an upper-right corner, and
 * asserts that headers, other corners and a horizontal bar are absent. layoutContainer shrinks the
 * pane's bounds by its insets and the viewport border, reserves a column for the corner, and
 * decides from the policy whether the bar is needed. It then sizes the viewport and checks that
 * decision again against the final size. The two helpers move width between the viewport and the
 * bar column by editing the shared available rectangle. For a CellEditorScrollPane the viewport
 * height is rounded down to a multiple of its line height.
 */
package com.mirafen.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.ScrollPaneLayout;
import javax.swing.Scrollable;
import javax.swing.border.Border;

public class SheetScrollPaneLayout extends ScrollPaneLayout {
	/**
	 * Lays out the viewport, the vertical scrollbar and the upper right corner of the scrollpane.
	 * Headers, the horizontal scrollbar and the other corners are not supported.
	 */
	@Override
	public void layoutContainer(Container parent) {
		JScrollPane scrollPane = (JScrollPane) parent;

		vsbPolicy = scrollPane.getVerticalScrollBarPolicy();
		hsbPolicy = scrollPane.getHorizontalScrollBarPolicy();

		assert hsbPolicy == ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER;

		Rectangle availR = scrollPane.getBounds();
		// getBounds is relative to the parent, so the origin is reset to get local coordinates.
		availR.x = availR.y = 0;

		Insets insets = parent.getInsets();
		availR.x = insets.left;
		availR.y = insets.top;
		availR.width -= insets.left + insets.right;
		availR.height -= insets.top + insets.bottom;

		boolean isLTR = scrollPane.getComponentOrientation().isLeftToRight();

		Rectangle colHeadR = new Rectangle(0, availR.y, 0, 0);
		Rectangle rowHeadR = new Rectangle(0, 0, 0, 0);

		assert colHead == null || colHead.isVisible() == false;
		assert rowHead == null || rowHead.isVisible() == false;
		
		Border vpBorder = scrollPane.getViewportBorder();
		Insets vpInsets = (vpBorder != null) ? vpBorder.getBorderInsets(parent) : new Insets(0, 0, 0, 0);
		availR.x += vpInsets.left;
		availR.y += vpInsets.top;
		availR.width -= vpInsets.left + vpInsets.right;
		availR.height -= vpInsets.top + vpInsets.bottom;

		Component view = (viewport == null) ? null : viewport.getView();
		Dimension viewPrefSize = (view == null) ? new Dimension(0, 0) : view.getPreferredSize();

		Dimension extentSize = (viewport == null) ? new Dimension(0, 0) : viewport.toViewCoordinates(availR.getSize());

		boolean viewTracksViewportWidth = false;
		boolean viewTracksViewportHeight = false;
		boolean isEmpty = (availR.width < 0 || availR.height < 0);
		Scrollable sv;

		if (isEmpty == false && view instanceof Scrollable) {
			sv = (Scrollable) view;
			viewTracksViewportWidth = sv.getScrollableTracksViewportWidth();
			viewTracksViewportHeight = sv.getScrollableTracksViewportHeight();
		}

		else {
			sv = null;
		}

		/* If there's a visible upper right corner, allocate space for it. */

		Rectangle upperRightCornerR = new Rectangle(0, availR.y - vpInsets.top, 0, 0);
		Rectangle vsbR = new Rectangle(0, availR.y - vpInsets.top, 0, 0);

		boolean upperRightCornerExists = (upperRight != null && upperRight.isVisible());

		boolean upperCornerIsSquare = false;

		// upperRightCornerR is passed as the bar rectangle, so the corner receives the reserved
		// width and x position.
		layoutVerticalBar(upperRightCornerExists, availR, upperRightCornerR, vpInsets, isLTR);

		int upperCornerEdge = Math.max(0, Math.min(vsb.getPreferredSize().width, availR.width));

		if (upperRightCornerExists) {
			// The corner counts as square when it and a bar of the same width, stacked, fit within
			// the full height; for example, a width of 16 needs a height of at least 32.
			upperCornerIsSquare = upperCornerEdge * 2 <= availR.height + vpInsets.top + vpInsets.bottom;
		}

		boolean vsbNeeded;

		if (isEmpty) {
			vsbNeeded = false;
		}

		else if (vsbPolicy == VERTICAL_SCROLLBAR_ALWAYS) {
			vsbNeeded = true;
		}

		else if (vsbPolicy == VERTICAL_SCROLLBAR_NEVER) {
			vsbNeeded = false;
		}

		else { // vsbPolicy == VERTICAL_SCROLLBAR_AS_NEEDED
			vsbNeeded = !viewTracksViewportHeight && (viewPrefSize.height > extentSize.height);
		}

		// a square upper right corner is drawn with the vertical scrollbar
		boolean vsbVisible = vsbNeeded || upperCornerIsSquare;

		//first time through we precompute the viewport size and scrollbars
		if (vsb != null && vsbVisible) {
			layoutVerticalBarWithCorner(true, upperRightCornerExists, availR, vsbR, upperRightCornerR, vpInsets, isLTR);
			// The extent is recomputed because placing the bar may have narrowed availR.
			extentSize = viewport.toViewCoordinates(availR.getSize());
		}

		Rectangle hsbR = new Rectangle(availR.x - vpInsets.left, 0, 0, 0);
		
		if (viewport != null) {
			Rectangle r = new Rectangle(availR);
			if (scrollPane instanceof CellEditorScrollPane) {
				//adjust the height to the multiple of line height
				int lineHeight = ((CellEditorScrollPane)scrollPane).getLineHeight();
				// Integer division rounds down; for example, 50 pixels with a line height of 14
				// gives 3 * 14 = 42. Only the viewport is snapped, and the bar still uses the
				// height of availR.
				r.height /= lineHeight;
				r.height *= lineHeight;
			}
			viewport.setBounds(r);

			/* We now have the final size of the viewport: adjust */
			/* the vertical scrollbar.                            */

			if (sv != null) {
				// Once the viewport has its final size the view may report different tracking, so
				// under AS_NEEDED the need for the bar is checked again.
				extentSize = viewport.toViewCoordinates(availR.getSize());

				boolean oldHSBNeeded = false;
				boolean oldVSBNeeded = vsbNeeded;

				viewTracksViewportWidth = sv.getScrollableTracksViewportWidth();
				viewTracksViewportHeight = sv.getScrollableTracksViewportHeight();

				if (vsb != null && vsbPolicy == VERTICAL_SCROLLBAR_AS_NEEDED) {
					boolean newVSBNeeded = !viewTracksViewportHeight && (viewPrefSize.height > extentSize.height);

					if (newVSBNeeded != vsbNeeded) {
						vsbNeeded = newVSBNeeded;
						boolean newVsbVisible = vsbNeeded || upperCornerIsSquare;

						if (newVsbVisible != vsbVisible) {
							vsbVisible = newVsbVisible;
							// Adds or removes the bar column, then resizes the viewport
							// horizontally while keeping its snapped height.
							layoutVerticalBarWithCorner(vsbVisible, upperRightCornerExists, availR, vsbR, upperRightCornerR, vpInsets, isLTR);
							extentSize = viewport.toViewCoordinates(availR.getSize());
							r.x = availR.x;
							r.width = availR.width;
							viewport.setBounds(r);
						} //OUTER IF
					} //INNER IF
				} //IF
			} //IF
		} //IF

		// The bar spans the full height, including the viewport border insets.
		vsbR.height = availR.height + vpInsets.top + vpInsets.bottom;

		if (upperRightCornerExists) {
			// When the bar shares the corner's column, the corner takes a square of the bar's
			// width at the top and the bar starts below it.
			if (vsbVisible && vsbR.x == upperRightCornerR.x) {
				//the corner shares the column of the scrollbar
				upperRightCornerR.height = vsbR.width;
				vsbR.y += upperRightCornerR.height;
				vsbR.height -= upperRightCornerR.height;
			} else {
				upperRightCornerR.height = vsbR.height;
			}
		}

		if (vsb != null) {
			if (vsbVisible) {
				vsb.setVisible(true);
				vsb.setBounds(vsbR);
				// A bar that is shown only to fill a square corner is left disabled.
				vsb.setEnabled(vsbNeeded);
			} else {
				vsb.setVisible(false);
			}
		}

		assert lowerLeft == null;
		assert lowerRight == null;
		assert upperLeft == null;
		if (upperRight != null) {
			upperRight.setBounds(upperRightCornerR);
		}
	}

	/**
	 * Takes the corner's width from the right side, or from the left when right-to-left, narrowing
	 * availR and placing x beyond the viewport border.
	 */
	private void layoutVerticalBar(boolean upperRightCornerExists, Rectangle availR, Rectangle vsbR, Insets vpInsets, boolean isLTR) {
		if (upperRightCornerExists) {
			int upperCornerEdge = Math.max(0, Math.min(vsb.getPreferredSize().width, availR.width));
			availR.width -= upperCornerEdge;
			vsbR.width = upperCornerEdge;

			if (isLTR) {
				vsbR.x = availR.x + availR.width + vpInsets.right;
			} else {
				vsbR.x = availR.x - vpInsets.left;
				availR.x += upperCornerEdge;
			}
		}
	}

	/**
	 * When vsbNeeded is set, the bar reuses the corner's column if the corner is square and
	 * otherwise takes a new column. When it is not set, the bar gives back oldWidth, unless it sat
	 * in the corner's column, which availR never lost.
	 */
	private void layoutVerticalBarWithCorner(boolean vsbNeeded, boolean upperRightCornerExists, Rectangle availR, Rectangle vsbR,
			Rectangle upperRightCornerR, Insets vpInsets, boolean isLTR) {
		int oldWidth = vsbR.width;

		if (vsbNeeded) {
			int upperCornerEdge = Math.max(0, Math.min(vsb.getPreferredSize().width, availR.width));

			if (upperRightCornerExists && upperCornerEdge * 2 <= availR.height + vpInsets.top + vpInsets.bottom) {
				vsbR.width = upperRightCornerR.width;
				vsbR.x = upperRightCornerR.x;
			} else {
				availR.width -= upperCornerEdge;
				vsbR.width = upperCornerEdge;

				if (isLTR) {
					vsbR.x = availR.x + availR.width + vpInsets.right;
				} else {
					vsbR.x = availR.x - vpInsets.left;
					availR.x += upperCornerEdge;
				}
			}
		} else if (vsbR.x != upperRightCornerR.x) {
			availR.width += oldWidth; //restore the width
			if (!isLTR) {
				availR.x -= oldWidth; //restore the x
			}
		}
	}


}
