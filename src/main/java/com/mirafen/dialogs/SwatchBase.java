package com.mirafen.dialogs;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JComponent;

/**
 * A small sample of a fill: the background colour, overlaid with a pattern in the pattern colour,
 * inside a frame. The mode says whether the frame is raised (1) or flat (0); the style is the
 * frame's width in pixels.
 */
class SwatchBase extends JComponent {

	private short pattern;
	private Color patternColor = Color.BLACK;
	private short mode;
	private short style = 1;
	private final int track;
	private final int thick;

	/**
	 * @param pattern the pattern (0: none, 1: solid, other: hatched with that line spacing)
	 * @param background the background colour
	 * @param track the preferred width and height
	 * @param thick the width of the pattern's lines
	 */
	SwatchBase(short pattern, Color background, int track, int thick) {
		this.pattern = pattern;
		this.track = track;
		this.thick = thick;
		setBackground(background);
		setOpaque(true);
	}

	void setPattern(short pattern) {
		if (this.pattern != pattern) {
			this.pattern = pattern;
			repaint();
		}
	}

	void setPatternColor(Color color) {
		patternColor = color != null ? color : Color.BLACK;
		repaint();
	}

	void setMode(short mode) {
		this.mode = mode;
		repaint();
	}

	void setStyle(short style) {
		this.style = style;
		repaint();
	}

	@Override
	public Dimension getPreferredSize() {
		return new Dimension(track, track);
	}

	@Override
	protected void paintComponent(Graphics g) {
		int w = getWidth(), h = getHeight();
		int b = Math.max(style, 0);
		g.setColor(getBackground());
		g.fillRect(b, b, w - 2 * b, h - 2 * b);
		if (pattern == 1) {
			g.setColor(patternColor);
			g.fillRect(b, b, w - 2 * b, h - 2 * b);
		} else if (pattern > 1) {
			g.setColor(patternColor);
			int step = Math.max(pattern, 2);
			for (int x = b - h; x < w; x += step)
				for (int t = 0; t < Math.max(thick, 1); t++)
					g.drawLine(x + t, h - b, x + t + h, b);
		}
		for (int i = 0; i < b; i++) {
			if (mode == 1) {
				g.setColor(Color.WHITE);
				g.drawLine(i, i, w - 1 - i, i);
				g.drawLine(i, i, i, h - 1 - i);
				g.setColor(Color.GRAY);
				g.drawLine(i, h - 1 - i, w - 1 - i, h - 1 - i);
				g.drawLine(w - 1 - i, i, w - 1 - i, h - 1 - i);
			} else {
				g.setColor(Color.GRAY);
				g.drawRect(i, i, w - 1 - 2 * i, h - 1 - 2 * i);
			}
		}
	}
}
