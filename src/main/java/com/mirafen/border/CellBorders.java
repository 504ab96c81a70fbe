/*
 * Stores a cell's border settings: a style byte and a PaletteColor for each of seven edges, plus
 * drop-shadow and glow switches. It draws four of those edges on an AbstractCanvas. drawBorders
 * chooses the edges, drawEdge fills horizontal bands and drawEdgeVertical vertical ones, and each
 * first calls setPenStyle to pick the pen from the style and color. Styles 5 and 6 read the
 * neighbouring edges' styles so that corners widen where they meet another such edge.
 */
package com.mirafen.border;

public class CellBorders
{
	public PaletteColor leftEdge = new PaletteColor(0);
	public byte leftStyle;
	public PaletteColor topEdge = new PaletteColor(0);
	public byte topStyle;
	public PaletteColor rightEdge = new PaletteColor(0);
	public byte rightStyle;
	public PaletteColor bottomEdge = new PaletteColor(0);
	public byte bottomStyle;
	public PaletteColor diagonalEdge = new PaletteColor(0);
	public byte diagonalStyle;
	public PaletteColor diagonalUpEdge = new PaletteColor(0);
	public byte diagonalUpStyle;
	public PaletteColor innerEdge = new PaletteColor(0);
	public byte innerStyle;
	public boolean hasDropShadow;
	public boolean hasGlowEffect;

	public static short STYLE_NONE = 0;
	public static short STYLE_SINGLE = 1;

	/**
	 * Copies every style and flag, and assigns each edge, including both diagonals, the result of
	 * duplicate() on the source's color.
	 */
	public void copyFrom(CellBorders cellBorders)
	{
		topStyle = cellBorders.topStyle;
		bottomStyle = cellBorders.bottomStyle;
		rightStyle = cellBorders.rightStyle;
		leftStyle = cellBorders.leftStyle;
		diagonalStyle = cellBorders.diagonalStyle;
		diagonalUpStyle = cellBorders.diagonalUpStyle;
		diagonalEdge = cellBorders.diagonalEdge.duplicate();
		diagonalUpEdge = cellBorders.diagonalUpEdge.duplicate();
		topEdge = cellBorders.topEdge.duplicate();
		bottomEdge = cellBorders.bottomEdge.duplicate();
		rightEdge = cellBorders.rightEdge.duplicate();
		leftEdge = cellBorders.leftEdge.duplicate();
		innerEdge = cellBorders.innerEdge.duplicate();
		innerStyle = cellBorders.innerStyle;
		hasDropShadow = cellBorders.hasDropShadow;
		hasGlowEffect = cellBorders.hasGlowEffect;
	}

	/**
	 * Moves both start coordinates back by one before drawing. Bottom and left are always
	 * considered, and top and right only when drawTop or drawRight is true. Any edge whose style
	 * is 0 is skipped.
	 */
	public void drawBorders(AbstractCanvas abstractCanvas, int xRange1, int row, int xRange2, int yRange2, boolean drawTop, boolean drawRight)
	{
		xRange1--;
		row--;
		if (bottomStyle != 0)
			drawEdge(abstractCanvas, true, row, xRange1, xRange2, bottomStyle, bottomEdge);
		if (drawTop)
			if (topStyle != 0)
				drawEdgeVertical(abstractCanvas, true, xRange1, row, yRange2, topStyle, topEdge);
		if (drawRight)
			if (rightStyle != 0)
				drawEdgeVertical(abstractCanvas, false, xRange2, row, yRange2, rightStyle, rightEdge);
		if (leftStyle != 0)
			drawEdge(abstractCanvas, false, yRange2, xRange1, xRange2, leftStyle, leftEdge);
	}

	public void drawEdge(AbstractCanvas abstractCanvas, boolean flag, int position, int xRange1, int xRange2, int nStyle, PaletteColor paletteColor1)
	{
		setPenStyle(abstractCanvas, nStyle, paletteColor1, false);
		int width = abstractCanvas.getWidthPt();
		int height = abstractCanvas.getHeightPt();
		// The length spans the range plus one pen width. x and y back off by the pen width and
		// re-centre by half its difference from the half-width. For example, width 3 and
		// half-width 1 give x = xRange1 - 3 + 1 + 1 = xRange1 - 1.
		int length = xRange2 - xRange1 + width;
		int x = xRange1 - width + 1 + (width - abstractCanvas.getWidthHalfPt()) / 2;
		int y = position - height + 1 + (height - abstractCanvas.getHeightHalfPt()) / 2;
		switch (nStyle)
		{
		// These styles draw a single band one pen height thick. They differ only in the pen that
		// setPenStyle chose.
		case 3:
		case 9:
		case 1:
		case 4:
		case 11:
		case 13:
			abstractCanvas.dispatchFillRect(x, y, length, height);
			break;
		case 2:
		case 8:
		case 10:
		case 12:
		{
			// The band is two heights thick, and it extends one pen width to the left only when
			// the top style is 2.
			int smallWidth = topStyle != 2 ? 0 : width;
			abstractCanvas.dispatchFillRect(x - smallWidth, y - height, length + smallWidth, height * 2);
			break;
		}
		case 5:
		{
			// A triple-thickness band that grows by one pen width at each end whose adjoining top
			// or right edge has style 5 or 6.
			int smallWidth1 = isDoubleStyle(topStyle) ? width : 0;
			int smallWidth2 = isDoubleStyle(rightStyle) ? width : 0;
			abstractCanvas.dispatchFillRect(x - smallWidth1, y - height, length + smallWidth1 + smallWidth2, height * 3);

			break;
		}
		case 6:
		{
			int smallWidth1 = isDoubleStyle(topStyle) ? abstractCanvas.getWidthPt() : 0;
			int smallWidth2 = isDoubleStyle(rightStyle) ? abstractCanvas.getWidthPt() : 0;

			// Two bands sit one height either side of the centre, with the sign set by flag. The
			// second band is shortened where the first is lengthened, and drawWithStyle is then
			// called on the centre strip.
			int h1 = flag ? height : -height;
			abstractCanvas.dispatchFillRect(x - smallWidth1, y - h1, length + smallWidth1 + smallWidth2, height);
			abstractCanvas.dispatchFillRect(x + smallWidth1, y + h1, length - smallWidth1 - smallWidth2, height);
			abstractCanvas.drawWithStyle(x, y, length, height, 1);
			break;
		}
		case 7:
			// A one-unit-high line from x to xRange2. Unlisted styles draw nothing once the pen is
			// set.
			abstractCanvas.dispatchFillRect(x, y, xRange2 - x, 1);
			break;

		}
	}

	/**
	 * Pen width is always 1, and the pen style defaults to 1. Styles 3, 8, 4 and 13 pick one of
	 * two codes by flag, which drawEdge passes as false and drawEdgeVertical as true. Style 7 uses
	 * 2 only when getScaledXPx() is at most 120.
	 */
	public void setPenStyle(AbstractCanvas abstractCanvas, int nStyle, PaletteColor color, boolean flag)
	{
		byte penStyle = 1;
		byte colorIndex = color.getIndex();
		int penWidth = 1;
		switch (nStyle)
		{
		case 3:
		case 8:
			penStyle = (byte) (!flag ? 6 : 5);
			break;

		case 4:
			penStyle = (byte) (!flag ? 30 : 31);
			break;

		case 7:
			if (abstractCanvas.getScaledXPx() <= 120)
				penStyle = 2;
			break;

		case 13:
			penStyle = (byte) (!flag ? 35 : 34);
			break;
		}
		abstractCanvas.setPenInternal(penStyle, colorIndex, penWidth);
	}

	/**
	 * Mirrors drawEdge with the axes swapped. The length adds 1 rather than a pen width, and the
	 * corner extensions for styles 5 and 6 look at the bottom and left styles.
	 */
	public void drawEdgeVertical(AbstractCanvas abstractCanvas, boolean flag, int position, int xRange1, int xRange2, int nStyle, PaletteColor paletteColor1)
	{
		setPenStyle(abstractCanvas, nStyle, paletteColor1, true);
		int width = abstractCanvas.getWidthPt();
		int height = abstractCanvas.getHeightPt();
		int length = xRange2 - xRange1 + 1;
		int x = position - width + 1 + (width - abstractCanvas.getWidthHalfPt()) / 2;
		int y = xRange1 - height + 1 + (height - abstractCanvas.getHeightHalfPt()) / 2;
		switch (nStyle)
		{
		default:
			break;
		case 3:
		case 9:
		case 1:
		case 4:
		case 11:
		case 13:
			abstractCanvas.dispatchFillRect(x, y, width, length);
			break;
		case 2:
		case 8:
		case 10:
		case 12:
			abstractCanvas.dispatchFillRect(x - width, y - height, width * 2, length + height);
			break;
		case 5:
		{
			int smallWidth0 = isDoubleStyle(bottomStyle) ? height : 0;
			int smallWidth3 = isDoubleStyle(leftStyle) ? height : 0;
			abstractCanvas.dispatchFillRect(x - width, y - smallWidth0, width * 3, length + smallWidth0 + smallWidth3);
			break;

		}
		case 6:
		{
			int smallWidth1 = isDoubleStyle(bottomStyle) ? height : 0;
			int smallWidth2 = isDoubleStyle(leftStyle) ? height : 0;
			int w1 = flag ? width : -width;
			abstractCanvas.dispatchFillRect(x - w1, y - smallWidth1, width, length + smallWidth1 + smallWidth2);
			abstractCanvas.dispatchFillRect(x + w1, y + smallWidth1, width, length - smallWidth1 - smallWidth2);
			abstractCanvas.drawWithStyle(x, y, width, length, 1);
			break;
		}
		case 7:
			abstractCanvas.dispatchFillRect(x, y, 1, xRange2 - y);
			break;

		}
	}

	/**
	 * Diagonal edges are compared by style only. Every other edge compares both style and color
	 * through equals.
	 */
	public boolean sameAs(CellBorders cellBorders)
	{
		return bottomStyle == cellBorders.bottomStyle && bottomEdge.equals(cellBorders.bottomEdge)
				&& topStyle == cellBorders.topStyle && topEdge.equals(cellBorders.topEdge)
				&& leftStyle == cellBorders.leftStyle && leftEdge.equals(cellBorders.leftEdge)
				&& diagonalStyle == cellBorders.diagonalStyle && diagonalUpStyle == cellBorders.diagonalUpStyle
				&& rightStyle == cellBorders.rightStyle && rightEdge.equals(cellBorders.rightEdge)
				&& innerStyle == cellBorders.innerStyle && innerEdge.equals(cellBorders.innerEdge)
				&& hasDropShadow == cellBorders.hasDropShadow && hasGlowEffect == cellBorders.hasGlowEffect;
	}

	/**
	 * Stores the given color objects as they are and leaves the diagonal edges unchanged.
	 */
	public void setBorders(int nTopType, int nBottomType, int nRightType, int nLeftType, int nInnerType, PaletteColor cTopEdge, PaletteColor cBottomEdge,
			PaletteColor cRightEdge, PaletteColor cLeftEdge, PaletteColor cInnerEdge, boolean bDropShadow, boolean bGlow)
	{
		topStyle = (byte) nTopType;
		bottomStyle = (byte) nBottomType;
		rightStyle = (byte) nRightType;
		leftStyle = (byte) nLeftType;
		innerStyle = (byte) nInnerType;
		topEdge = cTopEdge;
		bottomEdge = cBottomEdge;
		rightEdge = cRightEdge;
		leftEdge = cLeftEdge;
		innerEdge = cInnerEdge;
		// Shadow and glow are kept only when there is an inner edge, so inner style 0 clears both
		// whatever was passed.
		hasDropShadow = bDropShadow && innerStyle != 0;
		hasGlowEffect = bGlow && innerStyle != 0;
	}

	/**
	 * Same as setBorders, but builds a new PaletteColor from each index.
	 */
	public void setBorderIndexes(int nTopType, int nBottomType, int nRightType, int nLeftType, int nInnerType, int cTopIndex, int cBottomIndex,
			int cRightIndex, int cLeftIndex, int cInnerIndex, boolean bDropShadow, boolean bGlow)
	{
		topStyle = (byte) nTopType;
		bottomStyle = (byte) nBottomType;
		rightStyle = (byte) nRightType;
		leftStyle = (byte) nLeftType;
		innerStyle = (byte) nInnerType;
		topEdge = new PaletteColor(cTopIndex);
		bottomEdge = new PaletteColor(cBottomIndex);
		rightEdge = new PaletteColor(cRightIndex);
		leftEdge = new PaletteColor(cLeftIndex);
		innerEdge = new PaletteColor(cInnerIndex);
		hasDropShadow = bDropShadow && innerStyle != 0;
		hasGlowEffect = bGlow && innerStyle != 0;
	}

	// styles 5 and 6 widen the adjoining edges at the corners
	public static final boolean isDoubleStyle(int borderType)
	{
		return borderType == 5 || borderType == 6;
	}
}
