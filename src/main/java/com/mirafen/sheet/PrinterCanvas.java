package com.mirafen.sheet;

import com.mirafen.border.Matrix2D;
import com.mirafen.border.PointList;
import com.mirafen.border.Rect;
import com.mirafen.border.TextStyle;
import com.mirafen.core2.FillStyle;
import com.mirafen.core2.LineStyle;
import com.mirafen.core2.PrintGraphics;
import com.mirafen.drawing.ArrowFormat;
import com.mirafen.drawing.Handles;
import com.mirafen.tool.ComponentHost;
import com.mirafen.ui.GraphicsCanvas;
import com.mirafen.ui.TransformMatrix;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;

/**
 * The canvas pages are printed on: a GraphicsCanvas over a printer's (or a PDF job's) Graphics2D,
 * whose unit is the point (72 per inch), that drawing objects can also paint on as a PrintGraphics.
 * Paths and polygons are drawn under the objects' transform; lines in the stroke colour and pen,
 * areas in the fill set last.
 */
public class PrinterCanvas extends GraphicsCanvas implements PrintGraphics {

	/** Device units per inch of a print Graphics2D. */
	public static final double DPI = 72.0;

	private Matrix2D transform = new TransformMatrix();
	private int strokeColor = 0xFF000000;
	private int fillColor = 0xFFFFFFFF;
	private FillStyle fill;
	private Stroke stroke = new BasicStroke(1f);
	private boolean noLine;

	/** A printing canvas of 72 device units an inch. */
	public PrinterCanvas() {
		printing = true;
		setScale(DPI, DPI);
	}

	/** The printer graphics (null until attached). */
	public Graphics2D graphics() {
		return (Graphics2D) getGraphicsContext();
	}

	public Matrix2D getTransform() {
		return transform;
	}

	public void setTransform(Matrix2D transform) {
		this.transform = transform != null ? transform : new TransformMatrix();
	}

	public Matrix2D saveTransform() {
		return transform.duplicate();
	}

	public boolean isPrinting() {
		return printing;
	}

	public ComponentHost getHost() {
		return getOwner();
	}

	public double getDpiX() {
		return DPI;
	}

	public double getDpiY() {
		return DPI;
	}

	/** Mode 4 draws in XOR (an outline that drawing again erases); style 0 is solid, others dashed. */
	public void setMode(int mode, int width, int style) {
		float w = Math.max(width, 1);
		stroke = style == 0 ? new BasicStroke(w)
				: new BasicStroke(w, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, new float[] { 3 * w, 3 * w }, 0f);
		if (mode == 4)
			graphics().setXORMode(Color.WHITE);
		else
			graphics().setPaintMode();
	}

	public void setFill(FillStyle fill) {
		this.fill = fill;
	}

	/** A line style with no line leaves paths unstroked. */
	public void setLine(LineStyle line) {
		noLine = line == null || line.isEmpty();
		if (!noLine)
			setPen(line);
	}

	/** The pen's colour, and its width from EMU (12700 a point) in device units. */
	public void setPen(ArrowFormat pen) {
		noLine = false;
		strokeColor = pen.getColor();
		stroke = pen.createStroke(DPI / 914400.0);
	}

	public void setStrokeColor(int argb) {
		strokeColor = argb;
		noLine = false;
	}

	/** A plain colour fill, in place of the FillStyle set before. */
	public void setFillColor(int argb) {
		fillColor = argb;
		fill = null;
	}

	public void fillPath(Path2D path, int windingRule) {
		Path2D p = transformed(path, windingRule);
		Graphics2D g = graphics();
		Paint saved = g.getPaint();
		if (fill != null) {
			if (!fill.isFilled())
				return;
			Rectangle2D b = p.getBounds2D();
			g.setPaint(fill.getPaint(b));
		} else {
			g.setPaint(color(fillColor));
		}
		g.fill(p);
		g.setPaint(saved);
	}

	public void drawPath(Path2D path, int windingRule) {
		if (noLine)
			return;
		Graphics2D g = graphics();
		g.setColor(color(strokeColor));
		Stroke saved = g.getStroke();
		g.setStroke(stroke);
		g.draw(transformed(path, windingRule));
		g.setStroke(saved);
	}

	public void fillPolygon(PointList points) {
		fillPath(polygon(points.xs, points.ys, points.count, true), Path2D.WIND_EVEN_ODD);
	}

	@Override
	public void drawPolyline(int[] xs, int[] ys, int count) {
		drawPath(polygon(xs, ys, count, false), Path2D.WIND_NON_ZERO);
	}

	public void drawRect(int x, int y, int width, int height) {
		drawPath(new Path2D.Double(new Rectangle2D.Double(x, y, width, height)), Path2D.WIND_NON_ZERO);
	}

	public void drawArc(int x, int y, int width, int height, int startAngle, int sweep) {
		drawPath(new Path2D.Double(new java.awt.geom.Arc2D.Double(x, y, width, height, startAngle, sweep,
				java.awt.geom.Arc2D.OPEN)), Path2D.WIND_NON_ZERO);
	}

	/**
	 * A line's stroke in the pen set, between its first and opposite handle: the line's ends, which
	 * the line painter pulls in to where its arrow heads end.
	 */
	public void drawHandles(Handles handles, Rect bounds) {
		java.awt.Point start = handles.get(0), end = handles.get(4);
		drawPolyline(new int[] { start.x, end.x }, new int[] { start.y, end.y }, 2);
	}

	/** The style's font; its size is in twips, drawn at 100% at the canvas's resolution (72 dpi unless set). */
	public void setTextStyle(TextStyle style) {
		selectFont(style, 100, getScaledYPx());
	}

	public int getFontHeight() {
		return getLineHeight();
	}

	public void drawString(String text, int x, int y) {
		Graphics2D g = graphics();
		g.setColor(color(strokeColor));
		char[] chars = text.toCharArray();
		if (getFontMetrics() != null)
			g.setFont(getFontMetrics().getFont());
		g.drawChars(chars, 0, chars.length, x, y);
	}

	/** An inset in 1/1440 inch (EMU/635) in device units. */
	public int horizontalInset(int inset) {
		return (int) Math.round(inset * DPI / 1440.0);
	}

	public int verticalInset(int inset) {
		return horizontalInset(inset);
	}

	private static Color color(int argb) {
		return new Color(argb, (argb >>> 24) != 0);
	}

	private static Path2D polygon(int[] xs, int[] ys, int count, boolean close) {
		Path2D.Double p = new Path2D.Double();
		for (int i = 0; i < count; i++) {
			if (i == 0)
				p.moveTo(xs[i], ys[i]);
			else
				p.lineTo(xs[i], ys[i]);
		}
		if (close && count > 0)
			p.closePath();
		return p;
	}

	/** The path under the objects' transform, read off the matrix by mapping the unit points. */
	private Path2D transformed(Path2D path, int windingRule) {
		double[] pts = { 0, 0, 1, 0, 0, 1 };
		double[] out = new double[6];
		transform.transformPoints(pts, 0, out, 0, 3);
		AffineTransform at = new AffineTransform(out[2] - out[0], out[3] - out[1], out[4] - out[0], out[5] - out[1],
				out[0], out[1]);
		Path2D p = new Path2D.Double(path, at);
		p.setWindingRule(windingRule);
		return p;
	}
}
