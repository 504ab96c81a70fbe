package com.mirafen.draw;

import com.mirafen.border.AbstractCanvas;
import com.mirafen.border.Box;
import com.mirafen.border.FillFormat;
import com.mirafen.border.IndexRange;
import com.mirafen.border.Matrix2D;
import com.mirafen.border.Palette;
import com.mirafen.border.PaletteColor;
import com.mirafen.border.PointList;
import com.mirafen.border.TextStyle;
import com.mirafen.r.arrays.SortableIntList;
import com.mirafen.tool.ViewComponent;
import com.mirafen.ui.TransformMatrix;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * A canvas that paints nothing but notes the colors a view draws with: the fill color for
 * filled shapes, the pen color for outlines and the text color for text, each resolved through
 * the view's palette to opaque ARGB. Text is measured with the fonts it would be drawn in, so the
 * view lays out as it would on screen. A drawn image makes the colors unknown, and collectColors
 * then returns null. Colors equal to the background are left out unless setSkipHidden(false).
 */
public class ColorCollector extends AbstractCanvas
{
	private final Palette palette;
	private final SortableIntList colors = new SortableIntList(null, true, false, false);
	private final Graphics2D measurer = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
	private boolean skipHidden = true;
	private int background;
	private boolean hasBackground;
	private boolean imageDrawn;
	private Matrix2D path = new TransformMatrix();

	public ColorCollector(ViewComponent view)
	{
		palette = view.getDrawer();
		init(null, null, view.getHost(), false, view.getSettings());
	}

	public void setSkipHidden(boolean skipHidden)
	{
		this.skipHidden = skipHidden;
	}

	public void setBackground(PaletteColor color)
	{
		background = toArgb(color);
		hasBackground = true;
	}

	/**
	 * The distinct colors drawn so far, sorted; null when an image was drawn.
	 */
	public SortableIntList collectColors()
	{
		return imageDrawn ? null : colors;
	}

	private int toArgb(PaletteColor color)
	{
		// an index-only colour holds its palette index or, set from a colour value, that value
		// whole (as GraphicsCanvas resolves it)
		int value = color.getRgb();
		return 0xFF000000 | palette.resolve(value);
	}

	private void note(int argb)
	{
		if (!(skipHidden && hasBackground && argb == background))
		{
			colors.addUnique(argb);
		}
	}

	private void noteFill()
	{
		if (sink instanceof FillFormat)
		{
			FillFormat fill = (FillFormat) sink;
			if (fill.getPattern() != 0)
			{
				note(toArgb(fill.getColor()));
			}
		}
	}

	private void notePen()
	{
		if (surface != null)
		{
			note(0xFF000000 | palette.resolve(surface.getStyleIndex()));
		}
	}

	private void noteText()
	{
		if (cellStyle != null)
		{
			note(toArgb(cellStyle.getShadowColorValue()));
		}
	}

	private FontMetrics metrics()
	{
		TextStyle style = cellStyle;
		int points = style == null ? 10 : Math.max(1, style.fontSize / 20);
		int face = style == null ? Font.PLAIN : (style.bold ? Font.BOLD : 0) | (style.italic ? Font.ITALIC : 0);
		String name = style == null || style.fontName == null ? Font.SANS_SERIF : style.fontName;
		return measurer.getFontMetrics(new Font(name, face, points));
	}

	@Override
	public void beginDraw()
	{
		imageDrawn = false;
	}

	@Override
	public void endDraw()
	{
		colors.shrink();
	}

	@Override
	public void fillRect(int x1, int y1, int x2, int y2)
	{
		noteFill();
	}

	@Override
	public void fillRectWithPen(int x1, int y1, int x2, int y2, int dx, int dy)
	{
		noteFill();
		notePen();
	}

	@Override
	public void strokeRect(int x1, int y1, int x2, int y2)
	{
		notePen();
	}

	@Override
	public void strokeRectWithPen(int x1, int y1, int x2, int y2, int dx, int dy)
	{
		notePen();
	}

	@Override
	public void strokeRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight)
	{
		notePen();
	}

	@Override
	public void drawLine(int x1, int y1, int x2, int y2)
	{
		notePen();
	}

	@Override
	public void drawFilled(int x, int y, int width, int height)
	{
		noteFill();
	}

	@Override
	public void drawEllipse(int x1, int y1, int x2, int y2)
	{
		notePen();
	}

	@Override
	public Box getClipRect()
	{
		return new Box(0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE);
	}

	@Override
	public void beginPath()
	{
		path = new TransformMatrix();
	}

	@Override
	public void endPath()
	{
		notePen();
	}

	@Override
	public void fillPolygon(int[] x, int[] y, int index, int nrPoints)
	{
		noteFill();
	}

	@Override
	public void drawShape(PointList coords)
	{
		noteFill();
		notePen();
	}

	@Override
	public void strokeShape(PointList coords)
	{
		notePen();
	}

	@Override
	public void fillEllipse(int x1, int y1, int x2, int y2)
	{
		noteFill();
	}

	@Override
	public void fillPolyIndexed(int[] x, int[] y, int nrPoints)
	{
		noteFill();
	}

	@Override
	public int getDeviceWidth()
	{
		return Integer.MAX_VALUE;
	}

	@Override
	public int measureString(String text)
	{
		return metrics().stringWidth(text);
	}

	@Override
	public int measureChars(char[] s, int offset, int length)
	{
		return metrics().charsWidth(s, offset, length);
	}

	@Override
	public int drawChars(char[] s, int offset, int length, int mode)
	{
		noteText();
		return metrics().charsWidth(s, offset, length);
	}

	@Override
	public int measureChar(char c)
	{
		return metrics().charWidth(c);
	}

	@Override
	public int getLineHeight()
	{
		return metrics().getHeight();
	}

	@Override
	public int getAscent()
	{
		return metrics().getMaxAscent();
	}

	@Override
	public int getDescent()
	{
		return metrics().getMaxDescent();
	}

	@Override
	public void drawTextLine(char[] text, int len, int offset, int x, int y)
	{
		noteText();
	}

	@Override
	public void drawRotatedText(char[] text, int len, int offset, int x, int y, double angle)
	{
		noteText();
	}

	@Override
	public int getFontSize()
	{
		return metrics().getFont().getSize();
	}

	@Override
	public void drawShapeEx(int x1, int y1, int x2, int y2, int nrPoints, int type)
	{
		noteFill();
		notePen();
	}

	@Override
	public void drawCellStyle(TextStyle style, int zoom, int textHeight)
	{
		// a copy: taking the style itself would make the next copy write into the drawn object's own style
		cellStyle.copyFrom(style);
	}

	@Override
	public AbstractCanvas getChild()
	{
		return this;
	}

	@Override
	public Matrix2D getPath()
	{
		return path;
	}

	@Override
	public Matrix2D transformPath(Matrix2D transform)
	{
		Matrix2D previous = path;
		path = transform;
		return previous;
	}

	@Override
	public float scaleFloat(float value)
	{
		return value;
	}

	@Override
	public short getAlignment()
	{
		return 0;
	}

	@Override
	public short scaleShort(short value)
	{
		return value;
	}

	@Override
	public void drawImage(IndexRange imagePos, int x, int y)
	{
		imageDrawn = true;
	}
}
