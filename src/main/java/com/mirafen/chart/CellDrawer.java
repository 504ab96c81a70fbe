/*
 * Draws a border's marker symbol on a canvas in two steps. drawBorderEx or drawBorderStyled first
 * computes the box from the style and width around a centre point. drawBorder or drawLineStyle
 * then draws the shape for that style code inside the box. A custom border is drawn with the
 * BorderDefaults values for the series index instead of its own fields. One PointList is reused by
 * every polygon an instance draws.
 */
package com.mirafen.chart;

import com.mirafen.border.AbstractCanvas;
import com.mirafen.border.Box;
import com.mirafen.border.PointList;

public class CellDrawer {
	/**
	 * Scratch polygon reused across calls; each case sets count before filling the coordinates it
	 * uses.
	 */
	private PointList points = new PointList();

	public void drawBorder(AbstractCanvas cc, final CellBorder c, final Box t, final int n) {
		// For a custom border, the style and both colour indexes come from BorderDefaults for
		// series n; otherwise they come from the border. colorV becomes the fill index and colorH
		// the pen index.
		this.drawLineStyle(cc, t, c.custom ? BorderDefaults.getSymbolOrder(n) : c.style, c.custom ? BorderDefaults.getRotation(n) : (int) c.colorV.getIndex(), c.custom ? BorderDefaults.getSymbolRotation(n) : (int) c.colorH.getIndex());
	}

	public void drawLineStyle(final AbstractCanvas cc, final Box t, final short n, final int n2, final int n3) {
		// Style 0, and any code without a case, draws nothing.
		if (n != 0) {
			switch (n) {
				case 1: {
					this.setPen(cc, n2, n3);
					cc.drawClipRect(t);
					break;
				}
				case 2: {
					this.setPen(cc, n2, n3);
					this.points.count = 4;
					// A diamond through the middle of each edge: top, left, bottom, right.
					this.points.xs[0] = this.points.xs[2] = t.getCenterX();
					this.points.xs[1] = t.originX;
					this.points.xs[3] = t.getRight();
					this.points.ys[0] = t.originY;
					this.points.ys[1] = this.points.ys[3] = t.getCenterY();
					this.points.ys[2] = t.getBottom();
					cc.drawShapeSafe(this.points);
					break;
				}
				case 3:
				case 10: {
					this.setPen(cc, n2, n3);
					this.points.count = 3;
					this.points.xs[0] = t.getCenterX();
					this.points.xs[1] = t.originX;
					this.points.xs[2] = t.getRight();
					// Style 3 puts the apex at top centre and the base along the bottom. Style 10
					// flips this, with the apex at the bottom and the base along the top.
					this.points.ys[0] = (n != 3) ? t.getBottom() : t.originY;
					this.points.ys[1] = this.points.ys[2] = (n != 3) ? t.originY : t.originY + t.height;
					cc.drawShapeSafe(this.points);
					break;
				}
				case 4:
				case 5:
				case 9: {
					this.setPen(cc, n2, n3);
					// The outline is drawn with setRed in place of the fill. setPen then restores
					// pen and fill for the inner lines.
					cc.setRed();
					cc.drawClipRect(t);
					this.setPen(cc, n2, n3);
					// Inner lines are inset by identityIB(1) at the top and left and by
					// scaleInset(2) at the bottom and right.
					final int identityIB = cc.identityIB(1);
					final int inset = cc.scaleInset(2);
					// Style 4 draws both diagonals only, and style 5 adds the vertical centre
					// line. Style 9 skips the diagonals and draws the vertical and horizontal
					// centre lines.
					if (n != 9) {
						cc.lineTo(t.originX + identityIB, t.originY + identityIB, t.getRight() - inset, t.getBottom() - inset);
						cc.lineTo(t.originX + identityIB, t.getBottom() - inset, t.getRight() - inset, t.originY + identityIB);
					}
					if (n == 4) {
						break;
					}
					cc.lineTo(t.getCenterX(), t.originY + identityIB, t.getCenterX(), t.getBottom() - inset);
					if (n != 5) {
						cc.lineTo(t.originX + identityIB, t.getCenterY(), t.getRight() - inset, t.getCenterY());
					}
					break;
				}
				case 6:
				case 7:
				case 11: {
					// These styles take their pen from the fill index n2 and use setRed instead of
					// a fill.
					this.setPen(cc, -1, n2);
					if (n == 6) {
						// Style 6 fills the right half of the box, style 11 a half-width rectangle
						// from the left edge, and style 7 the whole box.
						cc.dispatchRect(t.getCenterX(), t.originY, t.getRight() - t.getCenterX(), t.height);
						break;
					}
					if (n == 11) {
						cc.dispatchRect(t.originX, t.originY, t.getRight() - t.getCenterX(), t.height);
						break;
					}
					cc.drawClipRect(t);
					break;
				}
				case 8: {
					this.setPen(cc, n2, n3);
					// a circle: the box with its corners rounded all the way
					cc.dispatchRoundRect(t.originX, t.originY, t.width, t.height, t.width, t.height);
					break;
				}
				default:
					break;
			}
		}
	}

	private void setPen(final AbstractCanvas cc, final int n, final int n2) {
		// A pen index of -1 turns the pen off; any other value selects the pen mode.
		if (n2 == -1) {
			cc.clearPen();
		} else {
			cc.setPenMode(n2);
		}
		// A fill index of -1 means setRed; other values go to setFill with 15 as its first
		// argument.
		if (n == -1) {
			cc.setRed();
		} else {
			cc.setFill(15, n);
		}
	}

	public static void drawBorderEx(final AbstractCanvas cc, final CellBorder c, final Box t, final int n, final int n2, final int n3, final int n4) {
		// A custom border takes style and width from the defaults for series n. n2 and n3 are the
		// centre point, and n4 is an optional size limit, where -1 means none.
		drawBorderStyled(cc, t, c.custom ? BorderDefaults.getSymbolOrder(n) : c.style, c.custom ? BorderDefaults.getMaxPercent() : c.width, n2, n3, n4);
	}

	public static void drawBorderStyled(final AbstractCanvas cc, final Box t, final short n, final int n2, final int n3, final int n4, final int n5) {
		if (n == 0) {
			// Style 0 yields an empty box at the centre point.
			placeBox(t, n3, n4);
		} else {
			// the marker size is in points, 20 twips each
			int device = cc.toDevicePixelsX(n2 * 20);
			if (n5 != -1) {
				// The limit can only shrink the size, never grow it.
				device = Math.min(cc.identityI(n5), device);
			}
			// these styles need an even line width, all others an odd one
			final int lineWidth;
			switch (n) {
				case 2:
				case 3:
				case 10: {
					// For example, a device size of 7 becomes 6 for styles 2, 3 and 10 and stays 7
					// for the others, while 8 stays 8 or becomes 9.
					lineWidth = device & ~1;
					break;
				}
				default: {
					lineWidth = device | 1;
					break;
				}
			}
			final int n6 = cc.identityIB(lineWidth);
			final int n7;
			switch (n) {
				case 6:
				case 7:
				case 11: {
					// Styles 6, 7 and 11 get a thin height: a tenth of the width forced odd, with
					// a minimum of 3. A width of 41 gives 41 * 10 / 100 = 4, then 4 | 1 = 5.
					n7 = cc.identityIB(Math.max(lineWidth * 10 / 100 | 1, 3));
					break;
				}
				default: {
					n7 = n6;
					break;
				}
			}
			// Each axis's origin comes from subHalfExtent of the centre coordinate and that axis's
			// extent.
			t.setBounds(cc.subHalfExtent(n3, n6, false), cc.subHalfExtent2(n4, n7, false), n6, n7);
		}
	}

	public static void placeBox(final Box t, final int n, final int n2) {
		t.setBounds(n, n2, 0, 0);
	}
}
