package com.mirafen.border;

import com.mirafen.core.CellContext;
import com.mirafen.core.CharSpan;
import com.mirafen.core.Composite;
import com.mirafen.core.FormatBuffer;
import com.mirafen.core.TextBuffer;
import com.mirafen.tool.ComponentHost;
import com.mirafen.h.NumberUtils;

/**
 * Base class for drawing surfaces. Keeps the pen, fill and text style state,
 * converts between logical units (twips) and device pixels, and lays out text.
 */
public abstract class AbstractCanvas
{
	public AbstractCanvas delegate;

	protected int nesting = 0;

	void beginNesting() { nesting++; }

	void endNesting() { nesting--; }

	/**
	 * Encodes a value into bits 32 and up. Values other than 91 are clamped to
	 * -90..90 first; the result is offset by 91.
	 * 
	 * @param color The value to encode.
	 * @return The encoded value.
	 */
	public static long encodeHighBits(int color)
	{
		// The value 91 bypasses the clamp. After the offset, clamped values lie in 1..181 and 91
		// becomes 182, so the encoded field is never 0. For example, -90 gives 1L << 32.
		if (color != 91)
			color = (color < -90) ? -90 : ((color > 90) ? 90 : color);
		color += 91;
		// The cast to long comes before the shift. An int shifted by 32 would be left unchanged,
		// because Java masks int shift counts to 5 bits.
		return ((long) color) << 32;
	}

	/**
	 * Encodes a value into bits 40 and up.
	 * 
	 * @param color The value to encode.
	 * @return The encoded value.
	 */
	public static long encodeLowBits(int color)
	{
		// Casting first matters: for an int, a shift by 40 acts as a shift by 8. Negative values
		// sign-extend into the top bits.
		return ((long) color) << 40;
	}

	protected boolean printing;

	protected int flags = 0;

	protected ComponentHost owner;
	protected ShapeFormat surface;
	protected FillStyle sink;

	private int originX;
	private int originY;
	private int clipX;
	private int clipY;
	private int offsetX;
	private int offsetY;
	private int cursorX;
	private int cursorY;

	protected TextStyle cellStyle;
	protected int penWidth;
	private CellValue recorder;
	private FillFormat bufferedSink;

	private CellContext config;
	private TextLayout textMeasurer;
	private int zoom = 100;

	/**
	 * Device resolution in pixels per logical inch.
	 */
	private double rawX = -1.0;
	private double rawY = -1.0;

	/**
	 * Device resolution in pixels per logical inch, with the zoom applied.
	 */
	private double scaledX = -1.0;
	private double scaledY = -1.0;

	private CellValue pathBuffer = new CellValue();

	private int pendingState = 0;

	private int[] bufferX = null;

	private int[] bufferY = null;

	private Rect clipRect = new Rect();

	private Rect scratchRect = new Rect();
	private int[] lineStarts = new int[3];
	private int[] lineEnds = new int[3];
	private int[] lineWidths = new int[3];
	private int cachedX = -1;
	private int cachedY = -1;
	private int cachedZoom = -1;
	private ImageMap currentNode = null;
	private boolean dirty = false;

	/**
	 * Resets the canvas state.
	 * 
	 * @param displayId Unused.
	 * @param dictionaryId Unused.
	 * @param host The owning component.
	 * @param printing True for printing.
	 * @param config The configuration; must not be null.
	 */
	public void init(Object displayId, Object dictionaryId, ComponentHost host, boolean printing, CellContext config)
	{
		this.printing = printing;
		this.owner = host;
		flags = 0;
		sink = bufferedSink = new FillFormat();
		surface = recorder = new CellValue();
		cellStyle = new TextStyle(config);
		setZoom(100);
		// Resolution -1 marks it as unset. setScale must be called with the device resolution
		// before any twip/pixel conversion, which divides or multiplies by scaledX/scaledY.
		setScale(-1.0, -1.0);

		originX = originY = clipX = clipY = offsetX = offsetY = cursorX = cursorY = 0;
		cachedY = cachedX = -1;
		currentNode = null;
		this.config = config;

		textMeasurer = null;

		if (this.config == null)
			throw new AssertionError();

		// Only the low 11 bits of the language id are compared. Bit 4 of flags is set here only
		// for that id with a non-zero state.
		switch (config.getLanguageId() & 0x7ff) {
		case 0x32:
			if (config.getState() != 0)
				flags |= 4;
			break;
		default:
			break;
		}
	}

	public void setFlagA(boolean value)
	{
		if (value)
			flags |= 1;
		else
			flags &= ~1;
	}

	public void setFlagB(boolean value)
	{
		if (value)
			flags |= 2;
		else
			flags &= ~2;
	}

	public boolean isFlagB()
	{
		return (flags & 2) != 0;
	}

	/**
	 * Drops the references to the drawing state.
	 */
	public void release()
	{
		// After this, drawing methods dereference null fields, so init must run again before any
		// drawing.
		cellStyle = null;
		bufferedSink = null;
		sink = null;
		surface = null;
	}

	/**
	 * Moves the current path by the given amounts.
	 * 
	 * @param x x amount.
	 * @param y y amount.
	 */
	public void advanceTo(int x, int y)
	{
		// getPath must not return null here. The skew only takes effect once transformPath applies
		// it.
		if (isSkipped())
			return;

		Matrix2D path = getPath();
		if (path == null)
			throw new AssertionError();
		path.skew(x, y);
		transformPath(path);
	}

	public abstract void beginDraw();

	public abstract void endDraw();

	public abstract void fillRect(int x1, int y1, int x2, int y2);

	public abstract void fillRectWithPen(int x1, int y1, int x2, int y2, int dx, int dy);

	public abstract void strokeRect(int x1, int y1, int x2, int y2);

	public abstract void strokeRectWithPen(int x1, int y1, int x2, int y2, int dx, int dy);

	public abstract void strokeRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight);

	public abstract void drawLine(int x1, int y1, int x2, int y2);

	public abstract void drawFilled(int x, int y, int width, int height);

	public abstract void drawEllipse(int x1, int y1, int x2, int y2);

	public abstract Box getClipRect();

	public abstract void beginPath();

	public abstract void endPath();

	public final void drawPolygon(int[] x, int[] y, int nrPoints)
	{
		fillPolygon(x, y, 0, nrPoints);
	}

	public abstract void fillPolygon(int[] x, int[] y, int index, int nrPoints);

	public abstract void drawShape(PointList coords);

	public abstract void strokeShape(PointList coords);

	public abstract void fillEllipse(int x1, int y1, int x2, int y2);

	public abstract void fillPolyIndexed(int[] x, int[] y, int nrPoints);

	public abstract int getDeviceWidth();

	public abstract int measureString(String text);

	public abstract int measureChars(char[] s, int i, int j);

	public abstract int drawChars(char[] s, int i, int j, int k);

	public abstract int measureChar(char i);

	/**
	 * @return Line height of the current font.
	 */
	public abstract int getLineHeight();

	/**
	 * @return Ascent of the current font.
	 */
	public abstract int getAscent();

	/**
	 * @return Descent of the current font.
	 */
	public abstract int getDescent();

	public abstract void drawTextLine(char[] text, int len, int offset, int x, int y);

	public abstract void drawRotatedText(char[] text, int len, int offset, int x, int y, double angle);

	public abstract int getFontSize();

	public abstract void drawShapeEx(int x1, int y1, int x2, int y2, int nrPoints, int type);

	public abstract void drawCellStyle(TextStyle cellStyle, int zoom, int textHeight);

	public abstract AbstractCanvas getChild();

	public abstract Matrix2D getPath();

	public abstract Matrix2D transformPath(Matrix2D transform);

	public abstract float scaleFloat(float value);

	public abstract short getAlignment();

	public abstract short scaleShort(short value);

	public abstract void drawImage(IndexRange imagePos, int x, int y);

	public ComponentHost getOwner()
	{
		return owner;
	}

	/**
	 * Sets the zoom and recomputes the scaled resolution.
	 * 
	 * @param zoom The zoom in percent.
	 */
	public void setZoom(int zoom)
	{
		this.zoom = zoom;
		recomputeScale();
	}

	public int getZoom()
	{
		return zoom;
	}

	/**
	 * Sets the device resolution.
	 * 
	 * @param width Horizontal pixels per logical inch.
	 * @param height Vertical pixels per logical inch.
	 */
	public void setScale(double width, double height)
	{
		rawX = width;
		rawY = height;
		recomputeScale();
	}

	private void recomputeScale()
	{
		double x = scaleByZoom(rawX, zoom);
		double y = scaleByZoom(rawY, zoom);
		scaledX = x;
		scaledY = y;
	}

	/**
	 * Converts twips to horizontal device pixels.
	 */
	public int toDeviceX(int x)
	{
		// One inch is 1440 twips. At 96 px/inch and zoom 150, scaledX is 144, so 1440 twips map to
		// 144 px.
		return AbstractCanvas.roundToInt(toScaledX(x));
	}

	/**
	 * Converts twips to vertical device pixels.
	 */
	public int toDeviceY(int y)
	{
		return AbstractCanvas.roundToInt(toScaledY(y));
	}

	private static double scaleByZoom(double value, int t)
	{
		return (t != 100) ? (value * ((double) t / 100)) : value;
	}

	private static int scaleToPixels(double value, int t)
	{
		return AbstractCanvas.roundToInt(scaleByZoom(value, t));
	}

	public static int computeScaledSize(int t, int t1, int value)
	{
		// For example, t = 720 and t1 = 96 give 48, and value 200 then gives 96.
		return scaleToPixels(toTwips(t, t1), value);
	}

	private static double toTwips(double d, double d1)
	{
		return (d / 1440.0) * d1;
	}

	public double toScaledX(double x)
	{
		return toTwips(x, scaledX);
	}

	public double toScaledY(double y)
	{
		return toTwips(y, scaledY);
	}

	public static int roundToInt(double roundVal)
	{
		return NumberUtils.round(roundVal);
	}

	/**
	 * Converts horizontal device pixels to twips.
	 */
	public int toLogicalX(int x)
	{
		return AbstractCanvas.roundToInt(fromScaledX((double) x));
	}

	/**
	 * Converts vertical device pixels to twips.
	 */
	public int toLogicalY(int y)
	{
		return AbstractCanvas.roundToInt(fromScaledY((double) y));
	}

	private static double fromTwips(double d, double d1)
	{
		// This is the inverse of the conversion above: 144 px at a scaledX of 144 gives 1440
		// twips.
		return (d / d1) * 1440.0;
	}

	public double fromScaledX(double x)
	{
		return fromTwips(x, scaledX);
	}

	public double fromScaledY(double y)
	{
		return fromTwips(y, scaledY);
	}

	public int getRawXPx()
	{
		return AbstractCanvas.roundToInt(rawX);
	}

	public int getScaledXPx()
	{
		return AbstractCanvas.roundToInt(scaledX);
	}

	public double getScaledX()
	{
		return scaledX;
	}

	/** Device pixels per inch across and down, with the zoom (as getScaledX/getScaledY). */
	public double getResolutionX()
	{
		return scaledX;
	}

	public double getResolutionY()
	{
		return scaledY;
	}

	/** Moves the drawing origin by x, y device units (the current path, as advanceTo). */
	public void translate(int x, int y)
	{
		advanceTo(x, y);
	}

	public int getRawYPx()
	{
		return AbstractCanvas.roundToInt(rawY);
	}

	public int getScaledYPx()
	{
		return AbstractCanvas.roundToInt(scaledY);
	}

	public double getScaledY()
	{
		return scaledY;
	}

	public Palette getDocument()
	{
		// Every link in the chain must be present, otherwise this throws.
		if ((owner != null) && (owner.getOwner() != null) && (owner.getOwner().getDrawer() != null))
			return owner.getOwner().getDrawer();

		throw new AssertionError();
	}

	public int getWidthPt()
	{
		// This is scaledX divided by 72, for example 144 / 72 = 2.
		return AbstractCanvas.roundToInt(scaledX / 72.0);
	}

	public int getHeightPt()
	{
		return AbstractCanvas.roundToInt(scaledY / 72.0);
	}

	public int getWidthHalfPt()
	{
		// This is scaledX divided by 144, for example 144 / 144 = 1.
		return AbstractCanvas.roundToInt(scaledX / 144.0);
	}

	public int getHeightHalfPt()
	{
		return AbstractCanvas.roundToInt(scaledY / 144.0);
	}

	public void clearPen()
	{
		setPenInternal(0, 0, 0);
	}

	public void setPenDefault()
	{
		setPenInternal(1, recorder.getRow(), recorder.getColumn());
	}

	public void setPenMode(int penMode)
	{
		setPenInternal(1, penMode, 0);
	}

	public void setPath(CellValue surface)
	{
		recorder.copyFrom(surface);
		this.surface = recorder;
	}

	public void drawLineN(int lineType, PaletteColor c1, PaletteColor c2)
	{
		if (lineType == 0x59)
			throw new AssertionError();
		int v1 = (c1.indexOnly) ? ((int) c1.getIndex()) : c1.getRgb();
		int v2 = (c2.indexOnly) ? ((int) c2.getIndex()) : c2.getRgb();
		recorder.update(lineType, v1, v2, false);
		surface = recorder;
	}

	public void setPenInternal(int penMode, int color1, int color2)
	{
		if (penMode == 0x59)
			throw new AssertionError();
		recorder.update(penMode, color1, color2, false);
		this.surface = recorder;
	}

	public void setSurface(ShapeFormat shapeFormat)
	{
		setPath((CellValue) shapeFormat);
	}

	public void setSink(FillStyle fillStyle)
	{
		applyColor((FillFormat) fillStyle);
	}

	public void applyColor(FillFormat fillFormat)
	{
		setColor(fillFormat.getPattern(), fillFormat.getShade(), fillFormat.getColorValue());
	}

	public void setColorPen(int rgb)
	{
		setColor(1, 0, rgb);
	}

	/** A solid fill in the given colour (as setColorPen). */
	public void setColor(int color)
	{
		setColorPen(color);
	}

	public void setFill(int pattern, int shade)
	{
		setColor(1, pattern, shade);
	}

	public void setColor(int pattern, int shade, int rgb)
	{
		bufferedSink.setFill(pattern, rgb, shade, false);
		this.sink = bufferedSink;
	}

	public void setRed()
	{
		setColor(0xFF, 0, 0);
	}

	/**
	 * Draws a box with a light and a dark edge, filled with pen mode 2.
	 */
	public void drawBox(int x, int y, int width, int height, boolean filled)
	{
		// The top and left edges come first, then the interior, then the bottom and right edges.
		// For a 10x6 box the interior is 8x4, and the bottom row starts at x + 1 so that no corner
		// is drawn twice.
		setPenMode(filled ? 0x43 : 0x47);
		fillRect(x, y, width, 1);
		fillRect(x, y + 1, 1, height - 1);

		setPenMode(0x02);
		fillRect(x + 1, y + 1, width - 2, height - 2);

		setPenMode(filled ? 0x47 : 0x43);
		fillRect(x + 1, y + height - 1, width - 1, 1);
		fillRect(x + width - 1, y + 1, 1, height - 2);
	}

	/**
	 * Draws a beveled box with two-pixel edges.
	 */
	public void drawBevel(int x, int y, int width, int height, boolean filled)
	{
		setPenMode(filled ? 0x48 : 0x02);
		fillRect(x, y, width - 1, 1);
		fillRect(x, y + 1, 1, height - 2);

		setPenMode(filled ? 0x02 : 0x43);
		fillRect(x + 1, y + 1, width - 3, 1);
		fillRect(x + 1, y + 2, 1, height - 4);

		setPenMode(0x02);
		fillRect(x + 2, y + 2, width - 4, height - 4);

		setPenMode(filled ? 0x48 : 0x04);
		fillRect(x, y + height - 1, width, 1);
		fillRect(x + width - 1, y, 1, height);

		setPenMode(filled ? 0x02 : 0x48);
		fillRect(x + 1, y + height - 2, width - 2, 1);
		fillRect(x + width - 2, y + 1, 1, height - 2);
	}

	/**
	 * Draws a framed rectangle with two-pixel raised or inset edges, filled
	 * with the given pen mode.
	 */
	public void drawFrame(int x, int y, int width, int height, boolean raised, int penColor)
	{
		setPenMode(raised ? 0x43 : 0x47);
		fillRect(x, y, width, 1);
		fillRect(x, y + 1, 1, height - 1);

		setPenMode(raised ? 0x49 : 0x48);
		fillRect(x + 1, y + 1, width - 2, 1);
		fillRect(x + 1, y + 2, 1, height - 3);

		setPenMode(penColor);
		fillRect(x + 2, y + 2, width - 4, height - 4);

		setPenMode(raised ? 0x47 : 0x43);
		fillRect(x + 1, y + height - 1, width - 1, 1);
		fillRect(x + width - 1, y + 1, 1, height - 2);

		setPenMode(raised ? 0x48 : 0x49);
		fillRect(x + 2, y + height - 2, width - 3, 1);
		fillRect(x + width - 2, y + 2, 1, height - 4);
	}

	protected void applyOffset()
	{
		// This translates the path so that the origin moves to clip minus offset. For example,
		// origin 0, clip 0 and offset 10 give dx = 10 and origin -10. Calling it again with the
		// same offset gives dx = 0.
		int dx = (originX - clipX) + offsetX;
		int dy = (originY - clipY) + offsetY;
		advanceTo(dx, dy);
		originX = originX - dx;
		originY = originY - dy;
		cursorX = cursorX - dx;
		cursorY = cursorY - dy;
	}

	public void setOffset(int x, int y)
	{
		offsetX = x;
		offsetY = y;
		applyOffset();
	}

	public void dispatchRoundRect(int x, int y, int width, int height, int dx, int dy)
	{
		if (!surface.isBold())
			strokeRectWithPen(x, y, width, height, dx, dy);
		if (!sink.isEnabled())
			strokeRoundRect(x, y, width, height, dx, dy);
	}

	public void drawClipRect(Box box)
	{
		dispatchRect(box.originX, box.originY, box.width, box.height);
	}

	public void dispatchRect(int x, int y, int width, int height)
	{
		// The first call is gated by surface and the second by sink. Both, one or neither may run.
		if (!surface.isBold())
			fillRect(x, y, width, height);
		if (!sink.isEnabled())
			strokeRect(x, y, width, height);
	}

	public void dispatchEllipse(int x1, int y1, int x2, int y2, int dx, int dy)
	{
		if (!surface.isBold())
			fillRectWithPen(x1, y1, x2, y2, dx, dy);
		// The outline uses the normalized box. For example, x1 = 10 and x2 = 4 give x 4 and width
		// 6.
		if (!sink.isEnabled())
			strokeRect(NumberUtils.min(x1, x2), NumberUtils.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
	}

	public void strokeClipRect(Box box)
	{
		strokeRect(box.originX, box.originY, box.width, box.height);
	}

	public void drawRectGroup(int x, int y, int width, int height)
	{
		beginDraw();
		dispatchRect(x, y, width, height);
		endDraw();
	}

	public void drawShapeGroup(PointList shape)
	{
		beginDraw();
		drawShapeSafe(shape);
		endDraw();
	}

	public void dispatchLine(int x1, int y1, int x2, int y2)
	{
		if (!surface.isBold())
			drawLine(x1, y1, x2, y2);
		if (!sink.isEnabled())
			drawFilled(x1, y1, x2, y2);
	}

	public void fillRectGroup(int x, int y, int width, int height)
	{
		beginDraw();
		fillRect(x, y, width, height);
		endDraw();
	}

	public void dispatchFillRect(int x, int y, int width, int height)
	{
		if (!surface.isBold())
			fillRect(x, y, width, height);
	}

	/**
	 * Fills with the given pen mode, restoring the previous pen afterwards.
	 */
	public void drawWithStyle(int x, int y, int width, int height, int mode)
	{
		// setPenMode overwrites recorder, so the pen is saved first and restored through setPath
		// afterwards. The saved copy lives in a single field.
		pathBuffer.copyFrom(recorder);
		setPenMode(mode);
		fillRect(x, y, width, height);
		setPath(pathBuffer);
	}

	public void fillShadowRect(int x, int y, int width, int height)
	{
		drawWithStyle(x, y, width, height, 0x04);
	}

	public void drawRectCorners(int x1, int y1, int x2, int y2)
	{
		drawEllipse(x1, y1, x2 - x1, y2 - y1);
	}

	public void drawSpan(Rect rect)
	{
		drawRectCorners(rect.left, rect.top, rect.right, rect.bottom);
	}

	public void drawRectT(Box box)
	{
		drawEllipse(box.originX, box.originY, box.width, box.height);
	}

	/**
	 * @return 3 if the resulting clip rect is not empty, else 2.
	 */
	public int measureRect(int x1, int y1, int x2, int y2)
	{
		drawEllipse(x1, y1, x2 - x1, y2 - y1);
		Box clip = getClipRect();
		return ((clip.width <= 0) || (clip.height <= 0)) ? 2 : 3;
	}

	public int measureSpan(Rect a)
	{
		return measureRect(a.left, a.top, a.right, a.bottom);
	}

	public void flushPending()
	{
		beginPath();
	}

	public void drawSRect(Rect rect)
	{
		drawRectPos(rect.left, rect.top, rect.right - rect.left, rect.bottom - rect.top);
	}

	public void drawRectPos(int x, int y, int width, int height)
	{
		beginPath();
		drawEllipse(x, y, width, height);
	}

	public void endLayer()
	{
		endPath();
	}

	public void strokePolygon(int[] x, int[] y, int nrPoints)
	{
		if (!surface.isBold())
			drawPolygon(x, y, nrPoints);
		if (!sink.isEnabled())
			fillPolyIndexed(x, y, nrPoints);
	}

	public void drawShapeSafe(PointList shape)
	{
		if (!surface.isBold())
			drawShape(shape);
		if (!sink.isEnabled())
			strokeShape(shape);
	}

	/**
	 * Sets the current cursor.
	 * 
	 * @param x The horizontal position.
	 * @param y The vertical position
	 */
	public void setPosition(int x, int y)
	{
		cursorX = x;
		cursorY = y;
	}

	/**
	 * Draws from the cursor to the given position.
	 * 
	 * @param x The horizontal position.
	 * @param y The vertical position
	 */
	public void moveTo(int x, int y)
	{
		lineTo(cursorX, cursorY, x, y);
	}

	/**
	 * Draws a line and moves the cursor to its end.
	 * 
	 * @param x1 The start x coordinate.
	 * @param y1 The start y coordinate.
	 * @param x2 The end x coordinate.
	 * @param y2 The end y coordinate.
	 */
	public void lineTo(int x1, int y1, int x2, int y2)
	{
		if (!sink.isEnabled())
			fillEllipse(x1, y1, x2, y2);
		// The cursor moves to the end point even when nothing is drawn.
		cursorX = x2;
		cursorY = y2;
	}

	public void drawPointV(Span a)
	{
		lineTo(a.x1, a.y1, a.x2, a.y2);
	}

	/**
	 * Draws the open line through the first nrPoints points, one segment a pair.
	 */
	public void drawPolyline(int[] x, int[] y, int nrPoints)
	{
		for (int i = 1; i < nrPoints; i++)
			lineTo(x[i - 1], y[i - 1], x[i], y[i]);
	}

	public void drawRegion(Region rgn)
	{
		drawRegionAt(rgn, -100000, -100000, 200000, 200000);
	}

	/**
	 * Fills each rectangle of the region, clipped to the given bounds.
	 * 
	 * @param rgn The region.
	 * @param x x
	 * @param y y
	 * @param width width of the bounds.
	 * @param height height of the bounds.
	 */
	public void drawRegionAt(Region rgn, int x, int y, int width, int height)
	{
		int rectCount = rgn.getNrRects();
		// An empty region returns before beginDraw, so no begin/end pair is issued.
		if (rectCount == 0)
			return;

		beginDraw();
		for (int i = 0; i < rectCount; i++) {
			// The bounds are reset on every pass because the intersection result is read back from
			// clipRect.
			clipRect.setBounds(x, y, x + width, y + height);
			boolean intersects = clipRect.intersectWith(rgn.getRect(i));
			if (intersects)
				fillRect(clipRect.left, clipRect.top, clipRect.getWidth(), clipRect.getHeight());
		}
		endDraw();
	}

	public int measureStr(String text)
	{
		return measureString(text);
	}

	public int measureText(TextBuffer text)
	{
		return measureChars(text.buffer, 0, text.size);
	}

	public int measureTextRange(TextBuffer text, int start, int count)
	{
		return measureChars(text.buffer, start, count);
	}

	public int measureCharB(char charVal)
	{
		return measureChar(charVal);
	}

	public boolean isCentered()
	{
		return getAlignment() == 1;
	}

	public boolean isSkipped()
	{
		return false;
	}

	public boolean isFlagA()
	{
		return (flags & 1) != 0;
	}

	public void drawStyle(TextStyle style)
	{
		setStyleAndPos(style, 100, getScaledYPx());
	}

	public void setPenWidth(int width)
	{
		penWidth = width;
		// Only values 1..64 replace the shadow colour. Other widths change penWidth alone.
		if ((penWidth > 0) && (penWidth < 65))
			cellStyle.shadowColor = new PaletteColor(penWidth);
	}

	/**
	 * Stores the text width and the line height into the given container.
	 */
	public void measureInto(TextBuffer text, Cell2 props)
	{
		props.row = measureText(text);
		props.col = getLineHeight();
	}

	/**
	 * Stores the width of a text range and the line height into the given
	 * container.
	 */
	public void measureRangeInto(TextBuffer text, int start, int count, Cell2 props)
	{
		props.row = measureTextRange(text, start, count);
		props.col = getLineHeight();
	}

	/**
	 * Clips to the bounds if the text does not fit into them.
	 * 
	 * @return True if a clip was set.
	 */
	private boolean tryFitRect(TextBuffer text, int start, int count, int x, int y, Rect bounds)
	{
		if (bounds == null)
			return false;

		int textWidth = measureTextRange(text, start, count);
		int textHeight = getLineHeight();
		if (!bounds.containsBounds(x, y, x + textWidth, y + textHeight)) {
			drawSRect(bounds);
			return true;
		}
		return false;
	}

	/**
	 * Draws a piece of text.
	 * 
	 * @param mode Only the bits 0x10000000 and 0x20000000 may be set.
	 */
	public void drawText(int x, int y, boolean fit, Rect clipRect, TextBuffer text, int start, int count,
				FontRuns format, long mode)
	{
		if ((mode & ~0x30000000L) != 0L)
			throw new AssertionError();

		if (count > 0) {
			// fit only clips when the text would overflow clipRect. clipped records whether
			// endLayer must close that clip.
			boolean clipped = fit && tryFitRect(text, start, count, x, y, clipRect);
			if (format != null || mode != 0L) {
				getTextHelper().drawText(this, x, y, text, start, count, format, mode);
			} else {
				// Without format runs or a mode, the text is placed with its baseline at y +
				// ascent + descent/2 rounded.
				drawTextRun(text, start, count, x, y + getAscent() + (int) (getDescent() / 2.0 + 0.5));
			}

			if (clipped)
				endLayer();
		}
	}

	final public void drawTextBasic(int x, int y, boolean fit, Rect clipRect, TextBuffer text)
	{
		drawTextSimple(x, y, fit, clipRect, text, null);
	}

	final public void drawTextSimple(int x, int y, boolean fit, Rect clipRect, TextBuffer text, FontRuns format)
	{
		drawTextC(x, y, fit, clipRect, text, 0, text.size, format);
	}

	final public void drawTextC(int x, int y, boolean fit, Rect clipRect, TextBuffer text, int start, int count,
				FontRuns format)
	{
		drawText(x, y, fit, clipRect, text, start, count, format, 0L);
	}

	final public void drawTextBetween(TextBuffer text, Rect top, Rect rect, FontRuns style)
	{
		drawTextSimple(top.left, top.top, true, rect, text, style);
	}

	/**
	 * Draws the text run by run, advancing by each entry's extent; clips to
	 * rect if top does not lie inside it.
	 */
	public void drawWrappedRuns(FormatBuffer fb, Rect top, Rect rect)
	{
		// The clip is set only when top does not lie inside rect. It is closed after the last run.
		boolean clipped = !rect.containsRect(top);
		if (clipped)
			drawSRect(rect);

		int startX = 0;
		int offsetX = top.left;
		int offsetY = top.top + getAscent();
		for (int i = 0; i < fb.entryCount; i++) {
			CharSpan entry = fb.entries[i];
			int nextX = entry.end;
			drawTextRun(fb, startX, nextX - startX, offsetX, offsetY);
			startX = nextX;
			// The next run starts after this entry's length plus its start offset. The final run
			// covers the rest up to totalLength.
			offsetX += entry.length + entry.start;
		}
		drawTextRun(fb, startX, fb.size - startX, offsetX, offsetY);
		if (clipped)
			endLayer();
	}

	/**
	 * Lays out the text into the box and stores the resulting size back into
	 * it.
	 */
	public void drawTextLayout(TextBuffer text, Box box, long flags)
	{
		// scratchRect is shared, so only the width and height are written back into box.
		scratchRect.setFromBox(box);
		drawWrappedText(text, scratchRect, flags);

		box.width = scratchRect.getWidth();
		box.height = scratchRect.getHeight();

	}

	/**
	 * Lays out the text into the box and stores the resulting size back into
	 * it.
	 */
	public void drawTextLayout(TextBuffer text, Box box, CellFormat2 format)
	{
		scratchRect.setFromBox(box);
		drawTextFit(text, scratchRect, format);

		box.width = scratchRect.getWidth();
		box.height = scratchRect.getHeight();

	}

	/**
	 * Lays out the text into the box and stores the resulting size back into
	 * it.
	 */
	public void drawTextLayout(TextBuffer text, Box box, CellFormat2 format, long flags)
	{
		scratchRect.setFromBox(box);
		drawTextFitFlags(text, scratchRect, format, flags);

		box.width = scratchRect.getWidth();
		box.height = scratchRect.getHeight();
	}

	/**
	 * @return The text layout helper, created on first use.
	 */
	protected TextLayout getTextHelper()
	{
		if (textMeasurer == null) {
			textMeasurer = new TextLayout(null, config);
		}
		return textMeasurer;
	}

	/**
	 * @return 0 if the range holds no digit, else 0x10000000, or 0x20000000
	 *         when the breaker classifies the range as 2.
	 */
	final protected long measureCharsFlags(char[] text, int start, int count)
	{
		long mode = 0x10000000L;
		// The classification is done before the digit scan, but it only matters if the range
		// contains an ASCII digit '0'..'9'. Otherwise the result is 0.
		if (getTextHelper().getBreaker().classify(text, start, count) == 2)
			mode = 0x20000000L;
		int max = start + count;
		for (int pos = start; pos < max; pos++) {
			char charVal = text[pos];
			if (charVal <= '9' && charVal >= '0')
				return mode;
		}
		return 0L;
	}

	public void drawTextFit(TextBuffer text, Rect top, CellFormat2 format)
	{
		getTextHelper().layoutText(this, text, top, format, 0L);
	}

	public void drawTextFitFlags(TextBuffer text, Rect rect, CellFormat2 style, long flags)
	{
		getTextHelper().layoutText(this, text, rect, style, flags);
	}

	public void drawBlock(RichText model, Rect rect, long flags)
	{
		getTextHelper().layoutModel(this, model, rect, flags);
	}

	public void drawTextWithCache(TextBuffer text, Rect top, long flags, FontRuns fontRun)
	{
		getTextHelper().layoutText(this, text, top, flags, fontRun);
	}

	/**
	 * Draws text into a rectangle. With 0x100 the text is wrapped into lines,
	 * with 0x200 only the rectangle is resized to the text (0x800 also the
	 * width). 0x20/0x40 align vertically, 2/4 horizontally, 8 justifies all but
	 * the last line.
	 */
	public void drawWrappedText(TextBuffer text, Rect top, long flags)
	{
		int maxWidth = top.getWidth();
		int index = 0;
		int nrTexts = 0;
		int i, j, k, h;
		int textLen = text.getSize();

		/* Wrapping mode, split into lines. */
		if ((flags & 0x100L) != 0L) {
			// Each pass lays out one line starting at j. The line first runs to the next '\r' or,
			// if there is none, the next '\n', else to the end of the text. The pass that reaches
			// textLen is the last, so nrTexts ends up as the index of the last line, not the line
			// count.
			for (j = 0;;) {
				h = textLen;
				if ((k = text.indexOfChar(j, '\r')) == -1) {
					k = text.indexOfChar(j, '\n');
				}
				if (k >= 0) {
					h = k;
				}
				int lineWidth = measureTextRange(text, j, h - j);
				/* If the line does not fit as a whole, it has to be split up. */
				if (lineWidth > maxWidth) {
					int oldPos = h;
					int oldWidth = lineWidth;

					/* Take an estimate. */
					k = j + (int) (((h - j)) * (((double) maxWidth / (double) lineWidth)));

					// The estimate scales the character count by how much of the width fits. For
					// example, 40 characters measuring 800 with maxWidth 500 give k = j + 25. The
					// clamp keeps k within the line.
					if (k > h) {
						k = h;
					}

					// Refines k one character at a time. It grows while the piece fits and shrinks
					// while it is too wide, and it stops once the step crosses maxWidth in either
					// direction.
					for (;;) {
						lineWidth = measureTextRange(text, j, k - j);
						int overlap = lineWidth - maxWidth;

						if (overlap > 0) {

							/* Shrinking by one already fit, take that. */
							if (oldPos == k - 1 && oldWidth < maxWidth) {
								// The previous, shorter piece fit, so the loop falls back to it
								// instead of oscillating.
								lineWidth = oldWidth;
								k = oldPos;
								break;
							}
						}

						/* Exact fit, or growing by one went over. */
						else if (overlap == 0 || (oldPos == k + 1 && oldWidth > maxWidth)) {
							// Either an exact fit, or the previous step was one shorter and too
							// wide, so the current width is kept.
							break;
						}

						oldPos = k;
						oldWidth = lineWidth;

						/* Grow while fitting, shrink while too wide. */
						if (overlap <= 0) {
							k++;
						} else {
							k--;
						}

						// Stops when nothing fits. The step below still forces one character, so
						// every line advances j and the outer loop ends.
						if (k <= j) {
							break;
						}
					}

					/* Take at least one character. */
					if (k == j) {
						// A single character wider than maxWidth still becomes its own line.
						k++;
						lineWidth = measureTextRange(text, j, 1);
					}

					/* Move the break back to a word boundary. */
					h = k;

					char charVal;
					// Scans back from k for a non-whitespace character followed by whitespace,
					// which is the end of the last whole word. If no such point exists, as with a
					// single long word, k stays as the hard break.
					boolean spaceStart = Character.isWhitespace(text.charAt(h));
					while (--h >= j) {
						charVal = text.charAt(h);
						boolean spaceEnd = Character.isWhitespace(charVal);
						if (spaceEnd || !spaceStart) {
							spaceStart = spaceEnd;
							continue;
						}

						// Only moves the break backwards. The width is measured again because the
						// trailing part is dropped.
						if (k > h + 1) {
							k = h + 1;
							lineWidth = measureTextRange(text, j, k - j);
						}
						break;
					}
					h = k;
				}

				/* Grow the line buffers when full. */
				if (nrTexts == lineWidths.length) {
					// The line arrays start with 3 slots and double when full (3, 6, 12...). The
					// three arrays must stay the same length because they share the index nrTexts.
					lineStarts = java.util.Arrays.copyOf(lineStarts, nrTexts * 2);
					lineEnds = java.util.Arrays.copyOf(lineEnds, nrTexts * 2);
					lineWidths = java.util.Arrays.copyOf(lineWidths, nrTexts * 2);
				}

				// index holds the widest line so far. The rectangle resize and the clip test below
				// use it as the text width.
				lineWidths[nrTexts] = lineWidth;
				if (lineWidth > index) {
					index = lineWidth;
				}
				lineStarts[nrTexts] = j;
				lineEnds[nrTexts] = h;

				/* Skip whitespace up to and including one line break. */
				for (j = h;; j++) {
					// Whitespace between lines is skipped, but at most one line break is consumed,
					// with "\r\n" counted as one. A second break therefore produces an empty line.
					char charVal = text.charAt(j);

					if (charVal == '\r') {
						j++;
						if (text.charAt(j) == '\n') {
							j++;
						}
						break;
					} else if (charVal == '\n') {
						j++;
						break;
					}

					else if (!Character.isWhitespace(charVal)) {
						break;
					}
				}

				// The text end was reached, so nrTexts is not incremented and stays the index of
				// the last line.
				if (j == textLen) {
					break;
				}

				nrTexts++;
			}
		}

		/* No wrapping, a single line. */
		else {
			index = measureText(text);
			lineWidths[0] = index;
			lineStarts[0] = 0;
			lineEnds[0] = textLen;
		}

		// nrTexts is a zero-based index, so the line count is nrTexts + 1. For example, 3 lines at
		// line height 20 give 60.
		int heightSum = (nrTexts + 1) * getLineHeight();

		/* Only resize the rectangle to the text. */
		if ((flags & 0x200L) != 0L) {
			// With 0x200 nothing is drawn. Only the bottom is moved, and with 0x800 also the right
			// edge, so that the rectangle matches the laid-out text.
			top.bottom = top.top + heightSum;
			if ((flags & 0x800L) != 0L) {
				top.right = top.left + index;
			}
			return;
		}

		int y = top.top;

		// Centring example: top 0, bottom 100 and heightSum 40 give y = 30.
		if ((flags & 0x20L) != 0L) {
			y = (top.top + top.bottom) / 2 - heightSum / 2;
		} else if ((flags & 0x40L) != 0L) {
			y = top.bottom - heightSum;
		}

		// y moves from the top of the first line to its baseline.
		y += getAscent();

		boolean clipped = false;
		// The clip is only set when the text is taller or wider than the rectangle. It must be
		// paired with the endLayer call at the end.
		if (heightSum > top.getHeight() || index > maxWidth) {
			clipped = true;
			drawSRect(top);
		}

		int x;
		for (i = 0;;) {
			int lineWidth = lineWidths[i];
			x = top.left;

			// Horizontal alignment is computed per line from that line's own width.
			if ((flags & 2) != 0L) {
				x = ((top.left + top.right) / 2) - (lineWidth / 2);
			} else if ((flags & 4) != 0L) {
				x = top.right - lineWidth;
			}

			j = lineStarts[i];
			k = lineEnds[i];
			h = k - j;

			/* Justified lines are drawn word by word with widened spaces. */
			if (i < nrTexts && (flags & 8L) != 0L) {
				// Justification skips the last line, since i == nrTexts. The space count and word
				// widths only consider ' ', not other whitespace.
				int space = 0;
				int wordsWidth = 0;
				int boxLen = j;
				for (int n = j; n != k; n++) {
					char charVal = text.charAt(n);
					if (charVal == ' ') {
						space++;
						wordsWidth += measureTextRange(text, boxLen, n - boxLen);
						boxLen = n + 1;
					}
				}

				wordsWidth = wordsWidth + measureTextRange(text, boxLen, k - boxLen);
				// The spare width is spread over the spaces. For example, maxWidth 300, words 240
				// and 3 spaces give 20 extra per space. With no space the line is drawn
				// unstretched.
				double delta = (space == 0) ? 0 : (maxWidth - wordsWidth) / (double) space;

				double xpos = x;
				int n = boxLen = j;
				for (n = j; n != k; n++) {
					if (text.charAt(n) == ' ') {
						// xpos is kept as a double so the rounding error does not build up across
						// words.
						drawTextRun(text, boxLen, n - boxLen, (int) (xpos + 0.5), y);
						xpos = xpos + measureTextRange(text, boxLen, n - boxLen);

						boxLen = n + 1;
						xpos = xpos + delta;
					}
				}

				/* Draw last word. */
				drawTextRun(text, boxLen, n - boxLen, (int) (xpos + 0.5), y);

			}

			else {
				drawTextRun(text, j, h, x, y);
			}

			i++;
			// Lines 0..nrTexts are drawn inclusive, matching the line count used in heightSum.
			if (i > nrTexts) {
				break;
			}
			y = y + getLineHeight();
		}

		if (clipped) {
			endLayer();
		}
	}

	/**
	 * Draws a text range turned by angle (radians), as drawRotatedText; a zero angle draws it
	 * as drawTextRun(text, start, count, x, y).
	 */
	public void drawTextRun(TextBuffer text, int start, int count, int x, int y, double angle)
	{
		if (angle == 0.0)
			drawTextRun(text, start, count, x, y);
		else if (count != 0)
			drawRotatedText(text.buffer, start, count, x, y, angle);
	}

	/**
	 * Draws a text range and its decoration lines.
	 */
	public void drawTextRun(TextBuffer text, int start, int count, int x, int y)
	{
		if (count == 0)
			return;

		drawTextLine(text.buffer, start, count, x, y);

		// The decoration lines change the fill colour through setColor, and that colour stays set
		// after the call.
		if (cellStyle.strikethrough || cellStyle.superscript) {
			setColor(1, 1, penWidth);
			int w = x + measureTextRange(text, start, count);
			if (cellStyle.superscript)
				lineTo(x, y + getFontSize() / 2, w, y + getFontSize() / 2);
			if (cellStyle.strikethrough)
				lineTo(x, y - getAscent() / 3, w, y - getAscent() / 3);
		}
	}

	/**
	 * Draws a text range rotated by the angle, if set and flag B is on;
	 * otherwise draws it unrotated.
	 */
	public void drawRotatedRun(TextBuffer text, int start, int count, int x, int y, double angle)
	{
		// Rotation needs a non-zero angle and flag B. Otherwise the run is drawn flat.
		if (angle != 0.0 && isFlagB()) {
			if (count == 0)
				return;
			drawRotatedText(text.buffer, start, count, x, y, angle);
			if (cellStyle.strikethrough || cellStyle.superscript) {
				setColor(1, 20, penWidth);
				double sinv = Math.sin(angle);
				double cosv = Math.cos(angle);
				int w = measureTextRange(text, start, count);
				if (cellStyle.superscript)
					lineTo(x, y, (int) (x + w * cosv + 0.5), (int) (y + w * sinv + 0.5));
				if (cellStyle.strikethrough) {
					// The second line is shifted perpendicular to the text direction, using the
					// sine and cosine of the angle.
					int x1 = (int) (x - sinv * getFontSize() + sinv * (getLineHeight() / 2) + 0.5);
					int y1 = (int) (y + cosv * getFontSize() - cosv * (getLineHeight() / 2) + 0.5);
					lineTo(x1, y1, (int) (x1 + w * cosv + 0.5), (int) (y1 + w * sinv + 0.5));
				}
			}
		} else {
			drawTextRun(text, start, count, x, y);
		}
	}

	public ShapeFormat getSurface()
	{
		return surface;
	}

	public TextStyle getStyle()
	{
		return cellStyle;
	}

	/**
	 * Copies the given style into the current one.
	 * 
	 * @param newStyle The new style.
	 * @return True if the previous style had the same font.
	 */
	protected boolean styleChanged(TextStyle newStyle)
	{
		// true means the previous font matches, so no rebuild is needed. A shadow colour index of
		// -1 marks the style as not yet applied and always counts as changed. A null previous font
		// name counts as a match.
		boolean unchanged = (cellStyle.shadowColor.getIndex() != -1)
			&& cellStyle.fontSize == newStyle.fontSize && cellStyle.bold == newStyle.bold
			&& cellStyle.italic == newStyle.italic && cellStyle.isUnderline() == newStyle.isUnderline()
			&& (cellStyle.fontName == null || cellStyle.fontName.equals(newStyle.fontName));
		// The comparison above must use the old style, so the copy comes after it.
		cellStyle.copyFrom(newStyle);
		return unchanged;
	}

	/**
	 * Applies a style; the device style is only rebuilt when the font, the
	 * given values or the zoom changed.
	 */
	public void setStyleAndPos(TextStyle style, int x, int y)
	{
		if (style == null) {
			// A null style clears the cached values and marks the style as unapplied, which forces
			// a rebuild on the next non-null style.
			cachedX = cachedY = -1;
			cachedZoom = -1;
			cellStyle.shadowColor = new PaletteColor(-1);
		} else {
			// penWidth is taken from the new style even when the device style is not rebuilt.
			penWidth = style.shadowColor.getRgb();
			// The device style is rebuilt when the font, x, y or the zoom differs from the last
			// applied values.
			if (!styleChanged(style) || x != cachedX || y != cachedY || getZoom() != cachedZoom) {
				cachedX = x;
				cachedY = y;
				cachedZoom = getZoom();
				drawCellStyle(style, x, y);
			}
		}
	}

	public int getCachedY()
	{
		// When nothing is cached, this returns the same default that drawStyle passes.
		return (cachedY != -1) ? cachedY : getScaledYPx();
	}

	public int getCachedX()
	{
		return (cachedX != -1) ? cachedX : 100;
	}

	/**
	 * Sets the current image map node.
	 * 
	 * @param node The new node; may be null.
	 */
	public void setCurrentNode(ImageMap node)
	{
		this.currentNode = node;
	}

	public ImageMap getCurrentNode()
	{
		return this.currentNode;
	}

	public boolean hasCurrentNode()
	{
		return this.currentNode != null;
	}

	/**
	 * Moves to the parent node.
	 */
	public void advanceNode()
	{
		// This throws when there is no current node or the node has no parent.
		if ((currentNode != null) && (currentNode.getParent() != null)) {
			currentNode = currentNode.getParent();
			return;
		}
		throw new AssertionError();
	}

	private final ImageMaps imageMaps = new ImageMaps();

	/**
	 * Makes the image map nodes of what is painted: each new node hangs below the current node. While
	 * no map is being built (no current node) the nodes are left detached, so nothing is recorded.
	 */
	public class ImageMaps
	{
		public ImageMap create(ImageMap.TagName tag)
		{
			return (currentNode != null) ? currentNode.addChild(tag) : new ImageMap(tag);
		}

		public ImageMap getMap(ImageMap.TagName tag)
		{
			return create(tag);
		}

		public ImageMap add(ImageMap.TagName tag)
		{
			return create(tag);
		}

		/** A node not yet attached; pushMap attaches it. */
		public ImageMap createMap(ImageMap.TagName tag)
		{
			return new ImageMap(tag);
		}
	}

	public ImageMaps getImageMaps()
	{
		return imageMaps;
	}

	public ImageMaps getMapFactory()
	{
		return imageMaps;
	}

	/**
	 * Attaches the node below the current one and makes it current; popMap returns to its parent.
	 * Without a current node no map is being built, and both do nothing.
	 */
	public void pushMap(ImageMap map)
	{
		if (currentNode != null)
			currentNode = currentNode.appendChild(map);
	}

	public void popMap()
	{
		if (currentNode != null)
			currentNode = currentNode.getParent();
	}

	/** Returns to the parent of the current node (after a setCurrentNode of a created node). */
	public void popNode()
	{
		popMap();
	}

	public boolean isDirtyFlag()
	{
		return dirty;
	}

	public void setDirty(boolean dirty)
	{
		this.dirty = dirty;
	}

	public void drawCurve(double a, double b, double c, double d, double e, double f)
	{
	}

	public void strokeCurve(double x, double y, double a, double width, double dx, double dy)
	{
	}

	public void dispatchCurve(double a, double b, double c, double d, double e, double f)
	{
		if (!surface.isBold())
			drawCurve(a, b, c, d, e, f);
		if (!sink.isEnabled())
			strokeCurve(a, b, c, d, e, f);
	}

	public CellContext getConfig()
	{
		return config;
	}

	/**
	 * @return 0 if the shade in horizontal pixels is positive and even, else 1.
	 */
	public int measureForI(FillFormat index)
	{
		int a = toDeviceX(index.getShade());
		// For example, 4 px returns 0, while 3 or 0 px return 1.
		return ((a > 0) && ((a % 2) == 0)) ? 0 : 1;
	}

	/**
	 * @return 0 if the shade in vertical pixels is positive and even, else 1.
	 */
	public int measureForIb(FillFormat index)
	{
		int a = toDeviceY(index.getShade());
		return ((a > 0) && ((a % 2) == 0)) ? 0 : 1;
	}

	private static int scalePercent(int value, int t)
	{
		// The product is formed in long so that large values cannot overflow int. The division
		// truncates toward zero.
		return (int) (0L + ((long) value * t) / 100L);
	}

	protected static int scaleByPercent(int toScale, int t, boolean screen)
	{
		// At 100 the value is unchanged. Otherwise screen rounds the result and print truncates
		// it. For example, 13 at 130 gives 16.9, which becomes 17 on screen and 16 in print.
		return (t == 100) ? toScale
					: (screen ? AbstractCanvas.scaleToPixels((double) toScale, t) : AbstractCanvas.scalePercent(
						toScale, t));
	}

	public int getScaledWidth(int t, boolean screen)
	{
		return scaleByPercent(getLineHeight(), t, screen);
	}

	public int getScaledHeight(int t, boolean screen)
	{
		return scaleByPercent(getAscent(), t, screen);
	}

	/**
	 * @return a plus half of b, rounded if c is set.
	 */
	public int addHalfExtent(int a, int b, boolean c)
	{
		// Without c the halving truncates toward zero, so b = -5 adds -2.
		return a + ((c) ? AbstractCanvas.roundToInt((b) / (2.0)) : (b / 2));
	}

	/**
	 * @return a plus half of b, rounded if c is set.
	 */
	public int addHalfExtent2(int a, int b, boolean c)
	{
		return a + ((c) ? AbstractCanvas.roundToInt((b) / (2.0)) : (b / 2));
	}

	/**
	 * @return a minus half of b, rounded if c is set.
	 */
	public int subHalfExtent(int a, int b, boolean c)
	{
		return a - ((c) ? AbstractCanvas.roundToInt((b) / (2.0)) : (b / 2));
	}

	/**
	 * @return a minus half of b, rounded if c is set.
	 */
	public int subHalfExtent2(int a, int b, boolean c)
	{
		return a - ((c) ? AbstractCanvas.roundToInt((b) / (2.0)) : (b / 2));
	}

	/**
	 * Inverts the pixels of the rectangle, so a second call restores them (drag previews). Surfaces
	 * that cannot invert fill it with the current fill.
	 */
	public void invertRect(int x, int y, int width, int height)
	{
		fillRect(x, y, width, height);
	}

	/** Twips to device pixels (vertical resolution). */
	public int toPixels(int twips)
	{
		return toDeviceY(twips);
	}

	/** A width in device pixels back to twips. */
	public int scaleWidth(int pixels)
	{
		return toLogicalX(pixels);
	}

	/** A height in device pixels back to twips. */
	public int scaleHeight(int pixels)
	{
		return toLogicalY(pixels);
	}

	/** A length in pixels at 100% zoom scaled by the zoom; rounded when round is set, else truncated. */
	public int scale(int value, boolean round)
	{
		return scaleByPercent(value, zoom, round);
	}

	/** An inset in pixels at 100% zoom, scaled by the zoom and rounded. */
	public int scaleInset(int value)
	{
		return scaleByPercent(value, zoom, true);
	}

	/** The room a plot border takes across, in device pixels. */
	public int getWidth(com.mirafen.chart.BorderStyle border)
	{
		return toDeviceX(border.width);
	}

	/** The room a plot border takes down, in device pixels. */
	public int getHeight(com.mirafen.chart.BorderStyle border)
	{
		return toDeviceY(border.height);
	}

	/** Height of a line of text in the current font. */
	public int getTextHeight()
	{
		return getLineHeight();
	}

	/** Limits drawing to the box (drawEllipse is the clip call of the subclasses). */
	public void clip(Box box)
	{
		drawEllipse(box.originX, box.originY, box.width, box.height);
	}

	/** Fills the box between the span's two corners with the current fill. */
	public void fill(Span span)
	{
		fillRect(span.getMinX(), span.getMinY(), Math.abs(span.x2 - span.x1), Math.abs(span.y2 - span.y1));
	}

	/**
	 * Takes an area format as the fill: a hidden area fills nothing (pattern 0), otherwise its pattern,
	 * shade and colour (a palette index or an RGB value, as in drawLineN) are used.
	 */
	public void applyFormat(com.mirafen.chart.CellAlignment format)
	{
		if (format.isHidden()) {
			setColor(0, 0, 0);
			return;
		}
		PaletteColor c = format.getColor();
		int color = (c == null) ? 0 : (c.indexOnly ? (int) c.getIndex() : c.getRgb());
		setColor(format.getPattern(), format.getShadeCode(), color);
	}

	public int toDevicePixelsX(int a)
	{
		return toDeviceX(a);
	}

	public int toDevicePixelsY(int a)
	{
		return toDeviceY(a);
	}

	public double identityD(double a)
	{
		return a;
	}

	public int identityI(int a)
	{
		return a;
	}

	public double identityDB(double a)
	{
		return a;
	}

	public int identityIB(int a)
	{
		return a;
	}

	public double identityDC(double a)
	{
		return a;
	}

	public int identityJ(int a)
	{
		return a;
	}

	/**
	 * Converts the style's font size to pixels for the given zoom and height.
	 */
	protected int scaleStyleLength(TextStyle style, int t, int defaultHeight)
	{
		// For example, size 240 with defaultHeight 96 gives 240 × 96 / 1440 = 16.
		double scaledStyleHeight = style.fontSize * (double) defaultHeight;

		// Zoom is not applied again when defaultHeight already equals the zoomed vertical
		// resolution.
		if ((t == 100) || scaleToPixels(rawY, t) == defaultHeight)
			return AbstractCanvas.roundToInt(scaledStyleHeight / 1440.0);
		return AbstractCanvas.scaleToPixels(scaledStyleHeight / 1440.0, t);
	}

}
