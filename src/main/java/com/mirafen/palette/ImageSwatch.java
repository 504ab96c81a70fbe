package com.mirafen.palette;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;

import javax.swing.JComponent;

/**
 * A tool button of a PaletteBar showing an image. Its state is 0 (flat), 1 (raised, under the
 * mouse) or 2 (pressed); a selected button is drawn pressed and framed in the selection colour.
 * A flat swatch without image is a spacer.
 */
public class ImageSwatch extends JComponent {

	private final Image image;
	private short state;
	private boolean selected;
	private boolean flat;
	private Color selectionColor;

	public ImageSwatch(Image image) {
		this.image = image;
	}

	public void setState(short state) {
		if (flat)
			return;
		if (this.state != state) {
			this.state = state;
			repaint();
		}
	}

	public short getState() {
		return state;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
		state = selected ? (short) 2 : (short) 0;
		repaint();
	}

	/** A flat swatch stays in state 2 and draws no frame. */
	public void setFlat(boolean flat) {
		this.flat = flat;
		state = 2;
		repaint();
	}

	public void setSelectionColor(Color color) {
		selectionColor = color;
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g) {
		int w = getWidth(), h = getHeight();
		if (selected && selectionColor != null) {
			g.setColor(selectionColor);
			g.fillRect(1, 1, w - 2, h - 2);
		}
		if (image != null) {
			int iw = image.getWidth(this), ih = image.getHeight(this);
			int offset = state == 2 && !flat ? 1 : 0;
			g.drawImage(image, (w - iw) / 2 + offset, (h - ih) / 2 + offset, this);
		}
		if (flat || state == 0)
			return;
		Color light = Color.WHITE, dark = Color.GRAY;
		g.setColor(state == 1 ? light : dark);
		g.drawLine(0, 0, w - 1, 0);
		g.drawLine(0, 0, 0, h - 1);
		g.setColor(state == 1 ? dark : light);
		g.drawLine(0, h - 1, w - 1, h - 1);
		g.drawLine(w - 1, 0, w - 1, h - 1);
	}
}
