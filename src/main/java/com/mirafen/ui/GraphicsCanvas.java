package com.mirafen.ui;

import com.mirafen.border.AbstractCanvas;
import com.mirafen.border.Box;
import com.mirafen.border.FillFormat;
import com.mirafen.border.IndexRange;
import com.mirafen.border.Matrix2D;
import com.mirafen.border.Palette;
import com.mirafen.border.PointList;
import com.mirafen.border.TextStyle;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.font.TextAttribute;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The AbstractCanvas that draws on a java.awt.Graphics. AbstractCanvas gates each pair of calls by
 * its fill state (surface) and its pen state (sink): the "fill" primitives below paint areas, the
 * "pen" primitives paint outlines and lines, both in the current colour of the sink resolved
 * through the palette. beginPath/endPath save and restore the clip, drawEllipse narrows it.
 */
public class GraphicsCanvas extends AbstractCanvas {

	private Graphics2D graphics;
	private Component component;
	private Palette palette;
	private Font font;
	private FontMetrics metrics;
	private final ArrayList<Shape> clipStack = new ArrayList<Shape>();
	private final ArrayList<AffineTransform> drawStack = new ArrayList<AffineTransform>();
	private boolean antialias;

	public GraphicsCanvas() {
	}

	/**
	 * Points the canvas at a graphics context; the component (may be null) is used for images and
	 * the palette resolves indexed colours.
	 */
	public void attach(Graphics g, Component component, Palette palette) {
		this.graphics = (Graphics2D) g;
		this.component = component;
		this.palette = palette != null ? palette : new Palette();
		clipStack.clear();
		drawStack.clear();
		font = g.getFont();
		metrics = font != null ? g.getFontMetrics(font) : null;
	}

	/** Drops the graphics context; the canvas can be attached again. */
	public void detach() {
		graphics = null;
		component = null;
		metrics = null;
		clipStack.clear();
		drawStack.clear();
	}

	public Graphics getGraphicsContext() {
		return graphics;
	}

	public FontMetrics getFontMetrics() {
		return metrics;
	}

	/**
	 * Selects the font of a text style: its size in twips is scaled to pixels at the given zoom
	 * (percent) and resolution (dots per inch).
	 */
	public void selectFont(TextStyle style, int zoom, int dpi) {
		int size = AbstractCanvas.computeScaledSize(style.fontSize, dpi, zoom);
		int awtStyle = (style.isBold() ? Font.BOLD : 0) | (style.isItalic() ? Font.ITALIC : 0);
		Font f = new Font(style.getFontName(), awtStyle, Math.max(size, 1));
		if (style.isUnderline()) {
			Map<TextAttribute, Object> attributes = new HashMap<TextAttribute, Object>();
			attributes.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
			f = f.deriveFont(attributes);
		}
		font = f;
		if (graphics != null) {
			graphics.setFont(f);
			metrics = graphics.getFontMetrics(f);
		}
	}

	/** The colour of the current sink, resolved through the palette. */
	private Color currentColor() {
		int rgb = 0;
		if (sink instanceof FillFormat && ((FillFormat) sink).getColor() != null)
			rgb = palette.resolve(((FillFormat) sink).getColor().getRgb());
		return new Color(rgb & 0xFFFFFF);
	}

	private Graphics2D fill() {
		graphics.setColor(currentColor());
		return graphics;
	}

	/** The pen is one pixel wide: penWidth is the text style's colour index, not a width. */
	private Graphics2D pen() {
		graphics.setColor(currentColor());
		graphics.setStroke(new BasicStroke(1));
		return graphics;
	}

	@Override
	public void beginDraw() {
		drawStack.add(graphics.getTransform());
	}

	@Override
	public void endDraw() {
		if (!drawStack.isEmpty())
			graphics.setTransform(drawStack.remove(drawStack.size() - 1));
	}

	/** Inverts the rectangle by filling it in XOR mode; doing it twice restores the pixels. */
	@Override
	public void invertRect(int x, int y, int width, int height) {
		graphics.setColor(Color.BLACK);
		graphics.setXORMode(Color.WHITE);
		graphics.fillRect(x, y, width, height);
		graphics.setPaintMode();
	}

	/** Fills a rectangle given by origin and size. */
	@Override
	public void fillRect(int x, int y, int width, int height) {
		fill().fillRect(x, y, width, height);
	}

	/** Fills the ellipse inside the box of two corners (either order). */
	@Override
	public void fillRectWithPen(int x1, int y1, int x2, int y2, int dx, int dy) {
		fill().fillOval(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
	}

	/** Outlines a rectangle given by origin and size. */
	@Override
	public void strokeRect(int x, int y, int width, int height) {
		pen().drawRect(x, y, width - 1, height - 1);
	}

	/** Fills a rectangle with rounded corners of the given arc size. */
	@Override
	public void strokeRectWithPen(int x, int y, int width, int height, int arcWidth, int arcHeight) {
		fill().fillRoundRect(x, y, width, height, arcWidth, arcHeight);
	}

	/** Outlines a rectangle with rounded corners of the given arc size. */
	@Override
	public void strokeRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
		pen().drawRoundRect(x, y, width - 1, height - 1, arcWidth, arcHeight);
	}

	/** A one-pixel line in the fill colour. */
	@Override
	public void drawLine(int x1, int y1, int x2, int y2) {
		fill().drawLine(x1, y1, x2, y2);
	}

	/** A line drawn with the pen. */
	@Override
	public void drawFilled(int x1, int y1, int x2, int y2) {
		pen().drawLine(x1, y1, x2, y2);
	}

	/** Narrows the clip to the rectangle. */
	@Override
	public void drawEllipse(int x, int y, int width, int height) {
		graphics.clipRect(x, y, width, height);
	}

	@Override
	public Box getClipRect() {
		Rectangle r = graphics.getClipBounds();
		if (r == null)
			return new Box(0, 0, getDeviceWidth(), component != null ? component.getHeight() : 0);
		return new Box(r.x, r.y, r.width, r.height);
	}

	/** Saves the clip. */
	@Override
	public void beginPath() {
		clipStack.add(graphics.getClip());
	}

	/** Restores the clip saved by the matching beginPath. */
	@Override
	public void endPath() {
		if (!clipStack.isEmpty())
			graphics.setClip(clipStack.remove(clipStack.size() - 1));
	}

	/** Fills the polygon of the points from index on. */
	@Override
	public void fillPolygon(int[] x, int[] y, int index, int nrPoints) {
		int n = nrPoints - index;
		int[] px = new int[n];
		int[] py = new int[n];
		System.arraycopy(x, index, px, 0, n);
		System.arraycopy(y, index, py, 0, n);
		fill().fillPolygon(px, py, n);
	}

	@Override
	public void drawShape(PointList coords) {
		fill().fillPolygon(coords.xs, coords.ys, coords.count);
	}

	@Override
	public void strokeShape(PointList coords) {
		pen().drawPolygon(coords.xs, coords.ys, coords.count);
	}

	/** A pen line from (x1,y1) to (x2,y2); lineTo draws through this. */
	@Override
	public void fillEllipse(int x1, int y1, int x2, int y2) {
		pen().drawLine(x1, y1, x2, y2);
	}

	/** Outlines the polygon. */
	@Override
	public void fillPolyIndexed(int[] x, int[] y, int nrPoints) {
		pen().drawPolygon(x, y, nrPoints);
	}

	@Override
	public int getDeviceWidth() {
		if (component != null)
			return component.getWidth();
		Rectangle r = graphics != null ? graphics.getClipBounds() : null;
		return r != null ? r.width : 0;
	}

	@Override
	public int measureString(String text) {
		return metrics != null ? metrics.stringWidth(text) : 0;
	}

	@Override
	public int measureChars(char[] s, int offset, int length) {
		return metrics != null ? metrics.charsWidth(s, offset, length) : 0;
	}

	/** Width of a run of characters; the render mode does not change the width. */
	@Override
	public int drawChars(char[] s, int offset, int length, int mode) {
		return measureChars(s, offset, length);
	}

	@Override
	public int measureChar(char c) {
		return metrics != null ? metrics.charWidth(c) : 0;
	}

	@Override
	public int getLineHeight() {
		return metrics != null ? metrics.getHeight() : 0;
	}

	@Override
	public int getAscent() {
		return metrics != null ? metrics.getAscent() : 0;
	}

	@Override
	public int getDescent() {
		return metrics != null ? metrics.getDescent() : 0;
	}

	/** Draws count characters from start with the baseline at y. */
	@Override
	public void drawTextLine(char[] text, int start, int count, int x, int y) {
		graphics.setColor(currentColor());
		if (font != null)
			graphics.setFont(font);
		graphics.drawChars(text, start, count, x, y);
	}

	/** Draws the characters turned by angle (radians) about their start point. */
	@Override
	public void drawRotatedText(char[] text, int start, int count, int x, int y, double angle) {
		AffineTransform saved = graphics.getTransform();
		graphics.rotate(-angle, x, y);
		drawTextLine(text, start, count, x, y);
		graphics.setTransform(saved);
	}

	@Override
	public int getFontSize() {
		return font != null ? font.getSize() : 0;
	}

	/** A line in the pen colour, dashed when type is not 0. */
	@Override
	public void drawShapeEx(int x1, int y1, int x2, int y2, int dash, int type) {
		Graphics2D g = pen();
		if (type != 0)
			g.setStroke(new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER,
					10f, new float[] { Math.max(dash, 1) }, 0f));
		g.drawLine(x1, y1, x2, y2);
		g.setStroke(new BasicStroke(1));
	}

	/** Selects the style's font; AbstractCanvas calls this when the text style changes. */
	@Override
	public void drawCellStyle(TextStyle style, int zoom, int dpi) {
		selectFont(style, zoom, dpi);
	}

	@Override
	public AbstractCanvas getChild() {
		return delegate != null ? delegate : this;
	}

	/** The current transform of the graphics context. */
	@Override
	public Matrix2D getPath() {
		TransformMatrix m = new TransformMatrix();
		m.transform.setTransform(graphics.getTransform());
		return m;
	}

	/** Makes the matrix the graphics context's transform; returns the previous one. */
	@Override
	public Matrix2D transformPath(Matrix2D transform) {
		Matrix2D previous = getPath();
		if (transform instanceof TransformMatrix)
			graphics.setTransform(((TransformMatrix) transform).transform);
		return previous;
	}

	/** Scales a length by the zoom. */
	@Override
	public float scaleFloat(float value) {
		return value * getZoom() / 100f;
	}

	/** The antialiasing mode set by scaleShort: 1 on, 0 off. */
	@Override
	public short getAlignment() {
		return (short) (antialias ? 1 : 0);
	}

	/** Turns antialiasing on (1) or off (0); returns the previous mode. */
	@Override
	public short scaleShort(short value) {
		short previous = getAlignment();
		antialias = value != 0;
		if (graphics != null) {
			graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
					antialias ? RenderingHints.VALUE_ANTIALIAS_ON : RenderingHints.VALUE_ANTIALIAS_OFF);
			graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
					antialias ? RenderingHints.VALUE_TEXT_ANTIALIAS_ON : RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
		}
		return previous;
	}

	/** Paints an icon image with its top left corner at x, y. */
	@Override
	public void drawImage(IndexRange image, int x, int y) {
		if (image instanceof IconWrapper)
			((IconWrapper) image).getIcon().paintIcon(component, graphics, x, y);
	}
}
