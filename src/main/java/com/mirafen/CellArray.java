package com.mirafen;

import com.mirafen.border.AbstractCanvas;
import com.mirafen.border.Palette;
import com.mirafen.ui.ComponentBase;
import com.mirafen.ui.GraphicsCanvas;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

/**
 * The adapter a View hands to its Panel. Besides painting the view, it serves the palette
 * controls (colour swatches, line width buttons) with the workbook's colours and with canvases
 * for painting their cells.
 */
public class CellArray extends ComponentBase {

	public CellArray() {
	}

	/** The colour of a palette index of the connected workbook. */
	public Color getColor(int index) {
		return new Color(getPalette().resolve(index) & 0xFFFFFF);
	}

	/**
	 * Returns a canvas that draws on g for the given component, with the colours of the palette
	 * of source; give it back with releaseCanvas.
	 */
	public AbstractCanvas createCanvas(Component target, Graphics g, CellArray source, boolean printing) {
		GraphicsCanvas canvas = new GraphicsCanvas();
		canvas.init(null, null, null, printing, getContext());
		int dpi = getResolution();
		canvas.setScale(dpi, dpi);
		Palette palette = (source != null ? source : this).getPalette();
		canvas.attach(g, target, palette);
		return canvas;
	}
}
