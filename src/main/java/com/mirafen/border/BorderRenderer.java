/*
 * Stores a border style and a palette color for each edge of a cell grid and paints them onto an
 * AbstractCanvas. ensureCapacity sizes the tables first. setCellBorders and the set*Edge methods
 * then record edges, keeping the heavier style on a shared edge, while setColumn and setRow force
 * values and pixel positions. paintGrid joins equal neighbouring edges into runs, column
 * boundaries first and then row boundaries. It passes each run, with the styles of the edges
 * meeting both of its ends, to one of four draw helpers. The helpers compare weight, width and a
 * color-based priority at each junction and move run ends by xStep or yStep; the canvas's isFlagA
 * picks the fillEllipse-based helpers over the fill-based ones.
 */
package com.mirafen.border;

public class BorderRenderer
{
	/**
	 * hStyles[r][c] is the style of the edge on column boundary c within row r. setCellBorders
	 * writes a cell's left side at c and its right side at c + 1, and paintGrid walks these down
	 * each column. The codes are the ones the weight and width tables switch on, and code 0 has
	 * weight 0.
	 */
	public byte[][] hStyles;
	/**
	 * The palette index for each hStyles entry: either the byte from PaletteColor.getIndex() or
	 * the int given to setColumn, narrowed to a byte.
	 */
	public byte[][] hColors;
	/**
	 * vStyles[r][c] is the style of the edge on row boundary r within column c. A cell's top is
	 * written at r and its bottom at r + 1, and paintGrid walks these across each row.
	 */
	public byte[][] vStyles;
	public byte[][] vColors;

	/**
	 * Used as the x pixel coordinate of column boundary c, not as a width: paintGrid places lines
	 * at these values and runs spans between two entries.
	 */
	public int[] colWidths;
	/**
	 * Used the same way, as the y pixel coordinate of row boundary r.
	 */
	public int[] rowHeights;

	/**
	 * One line step along x, read from the canvas at the start of each paintGrid call; every draw
	 * helper reads it, so they only work during painting.
	 */
	private int xStep;
	private int yStep;

	/**
	 * The palette from the latest paintGrid call; getCellPriority reads it.
	 */
	private Palette grid;

	/**
	 * Grows the tables so that row indexes up to rowCount - 1 and column indexes up to columnCount
	 * - 1 are usable. setCellBorders writes at columnIndex + 1 and rowIndex + 1, so the counts
	 * passed here must be one larger than the number of cells.
	 */
	public void ensureCapacity(int columnCount, int rowCount)
	{
		final int arrayRowCount = (rowHeights == null) ? 0 : rowHeights.length;

		if((arrayRowCount < rowCount) ||
		   (arrayRowCount < rowCount))
		{
			final byte[][] hColorsNew = new byte[rowCount][];
			final byte[][] hStylesNew = new byte[rowCount][];
			final byte[][] vColorsNew = new byte[rowCount][];
			final byte[][] vStylesNew = new byte[rowCount][];
			final int[] rowHeightsNew = new int[rowCount];

			// On first allocation the old arrays are still null, so there is nothing to copy;
			// otherwise the existing row arrays and heights are carried over by reference.
			if(arrayRowCount > 0)
			{
				System.arraycopy(this.hColors, 0, hColorsNew, 0, arrayRowCount);
				System.arraycopy(this.hStyles, 0, hStylesNew, 0, arrayRowCount);
				System.arraycopy(this.vColors, 0, vColorsNew, 0, arrayRowCount);
				System.arraycopy(this.vStyles, 0, vStylesNew, 0, arrayRowCount);
				System.arraycopy(this.rowHeights, 0, rowHeightsNew, 0, arrayRowCount);
			}

			this.hColors = hColorsNew;
			this.hStyles = hStylesNew;
			this.vColors = vColorsNew;
			this.vStyles = vStylesNew;
			this.rowHeights = rowHeightsNew;
		}

		// A too-short colWidths is replaced by a new zero-filled array, so earlier column
		// positions are not kept and must be set again.
		if((this.colWidths == null) || (this.colWidths.length < columnCount))
		{
			this.colWidths = new int[columnCount];
		}

		// A row whose vStyles array is missing or too short gets four new zeroed arrays, so that
		// row's earlier styles and colors are dropped. Only vStyles is checked, and all four
		// arrays of the row are replaced together, which keeps them the same length.
		for(int r = 0; r < rowCount; ++r)
		{
			if((this.vStyles[r] == null) || (this.vStyles[r].length < columnCount))
			{
				this.hColors[r] = new byte[columnCount];
				this.hStyles[r] = new byte[columnCount];
				this.vColors[r] = new byte[columnCount];
				this.vStyles[r] = new byte[columnCount];
			}
		}
	}

	/**
	 * Each side goes through the weight check, so an edge shared by two cells keeps the heavier
	 * style, and on equal weight the first write stays. For example, the right side of cell (2,3)
	 * goes to hStyles[3][3], which is also the left side of cell (3,3).
	 */
	public void setCellBorders(int columnIndex, int rowIndex, CellBorders border)
	{
		this.setHorizontalEdge(columnIndex, rowIndex, border.leftStyle, border.leftEdge);
		this.setVerticalEdge(columnIndex, rowIndex, border.topStyle, border.topEdge);
		this.setHorizontalEdge(columnIndex + 1, rowIndex, border.rightStyle, border.rightEdge);
		this.setVerticalEdge(columnIndex, rowIndex + 1, border.bottomStyle, border.bottomEdge);
	}

	/**
	 * Overwrites the stored edge only when the new style's weight is strictly greater. For
	 * example, a stored 1 (weight 3) is replaced by 5 (weight 6) together with its color, but a 7
	 * (weight 2) or another weight-3 style is ignored, and style 0 never replaces anything.
	 */
	public void setHorizontalEdge(int columnIndex, int rowIndex, byte borderType, PaletteColor color)
	{
		byte oldBorderType = this.hStyles[rowIndex][columnIndex];

		if(getBorderWeight(borderType) > getBorderWeight(oldBorderType))
		{
			this.hStyles[rowIndex][columnIndex] = borderType;
			this.hColors[rowIndex][columnIndex] = color.getIndex();
		}
	}

	/**
	 * Applies the same strictly-heavier rule as setHorizontalEdge, but to vStyles and vColors.
	 */
	public void setVerticalEdge(int columnIndex, int rowIndex, byte borderType, PaletteColor color)
	{
		byte oldBorderType = this.vStyles[rowIndex][columnIndex];

		if(getBorderWeight(borderType) > getBorderWeight(oldBorderType))
		{
			this.vStyles[rowIndex][columnIndex] = borderType;
			this.vColors[rowIndex][columnIndex] = color.getIndex();
		}
	}

	/**
	 * Only style -1 is cleared to 0; the color byte and every other style stay as they are.
	 */
	public void resetHorizontalEdge(int columnIndex, int rowIndex)
	{
		if(this.hStyles[rowIndex][columnIndex] == -1)
		{
			this.hStyles[rowIndex][columnIndex] = 0;
		}
	}

	public void resetVerticalEdge(int columnIndex, int rowIndex)
	{
		if(this.vStyles[rowIndex][columnIndex] == -1)
		{
			this.vStyles[rowIndex][columnIndex] = 0;
		}
	}

	/**
	 * Paints the inclusive cell range in two passes, first down each column boundary and then
	 * across each row boundary. Each run of equal edges is drawn once, together with its collinear
	 * neighbours and the crossing edges at both ends, so the helpers can trim or extend those
	 * ends.
	 */
	public void paintGrid(AbstractCanvas ctx, Palette grid, int firstColumn, int firstRow, int lastColumn, int lastRow)
	{
		// These must be set before any draw, because getCellPriority and the helpers read them.
		this.grid = grid;
		this.xStep = ctx.getWidthHalfPt();
		this.yStep = ctx.getHeightHalfPt();

		for(int col = firstColumn; col <= lastColumn; ++col)
		{
			// This is the edge just above the run on the same boundary. Row 0 has none, and an
			// empty neighbour gets color 0 rather than reading index -1.
			int prevHType = (firstRow <= 0) ? CellBorders.STYLE_NONE : this.hStyles[firstRow - 1][col];
			byte prevHColor = (prevHType == CellBorders.STYLE_NONE) ? 0 : this.hColors[firstRow - 1][col];
			// These are the crossing edges at the run's top junction: the row boundary in column
			// col - 1 and the one in this column.
			int prevVType = (col <= 0) ? CellBorders.STYLE_NONE : this.vStyles[firstRow][col - 1];
			byte prevVColor = (prevVType == CellBorders.STYLE_NONE) ? 0 : this.vColors[firstRow][col - 1];

			byte vType = this.vStyles[firstRow][col];
			byte vColor = this.vColors[firstRow][col];

			byte hType =  this.hStyles[firstRow][col];
			byte hColor = this.hColors[firstRow][col];

			// The run starts one pixel past its first row's boundary, and lineX sits xStep - 1
			// pixels before the column boundary. For example, colPx 50 with xStep 2 gives 49.
			int drawBegin = this.rowHeights[firstRow] + 1;
			int colPx = this.colWidths[col];
			int lineX = colPx - this.xStep + 1;

			// The loop ends only at lastRow or at the first row whose hStyles style or color
			// differs. While it continues, the start-side values are kept, so equal rows become
			// one span. For example, equal rows 2 to 4 with a different row 5 draw once, from
			// rowHeights[2] + 1 to rowHeights[5].
			for(int row = firstRow + 1;; ++row)
			{
				byte vTypeNext = this.hStyles[row][col];
				byte vColorNext = this.hColors[row][col];

				if((row != lastRow) && (hType == vTypeNext) && (hColor == vColorNext)) continue;

				// These are the crossing edges at the bottom junction, read at the row where the
				// run ends.
				final int nextVType = (col <= 0) ? CellBorders.STYLE_NONE : this.vStyles[row][col - 1];
				final int nextVColor = (nextVType == CellBorders.STYLE_NONE) ? 0 : this.vColors[row][col - 1];
				final int nextVType2 = this.vStyles[row][col];
				final int nextVColor2 = this.vColors[row][col];

				final int rowPx = this.rowHeights[row];

				// A STYLE_NONE run draws nothing but still moves the state below forward.
				if(hType != CellBorders.STYLE_NONE)
				{
					if(ctx.isFlagA())
					{
						this.drawMixedEdge(
							ctx, lineX, drawBegin, rowPx,
							hType, hColor,
							prevHType, prevHColor,
							prevVType, prevVColor,
							vType, vColor,
							vTypeNext, vColorNext,
							nextVType, nextVColor,
							nextVType2, nextVColor2
						);
					}
					else
					{
						this.drawVerticalEdge(
							ctx, lineX, drawBegin, rowPx,
							hType, hColor,
							prevHType, prevHColor,
							prevVType, prevVColor,
							vType, vColor,
							vTypeNext, vColorNext,
							nextVType, nextVColor,
							nextVType2, nextVColor2
						);
					}
				}

				if(row == lastRow) break;

				// The next run starts after this one ends, and this run's end junction becomes the
				// next run's start junction.
				drawBegin = rowPx + 1;

				prevHType = hType;
				prevHColor = hColor;
				prevVType = nextVType;
				prevVColor = (byte)nextVColor;

				vType = (byte)nextVType2;
				vColor = (byte)nextVColor2;

				hType = vTypeNext;
				hColor = vColorNext;
			}
		}

		// Mirrors the first pass across each row boundary, using vStyles for the line and hStyles
		// for the crossings.
		for(int row = firstRow; row <= lastRow; ++row)
		{
			byte[] hType = this.hStyles[row];
			byte[] hColor = this.hColors[row];
			byte[] vType = this.vStyles[row];
			byte[] vColor = this.vColors[row];

			// vx is the collinear edge left of firstColumn, hx the column boundary above this row
			// boundary (from row - 1), and hy the one below it (from this row).
			int vx =  (firstColumn <= 0 ? CellBorders.STYLE_NONE : this.vStyles[row][firstColumn - 1]);
			int vc = (vx == CellBorders.STYLE_NONE ? 0 : this.vColors[row][firstColumn - 1]);
			int hx = (row <= 0) ? CellBorders.STYLE_NONE : this.hStyles[row - 1][firstColumn];
			int hc = (hx == CellBorders.STYLE_NONE ? 0 : this.hColors[row - 1][firstColumn]);

			/* first column */
			int hy = hType[firstColumn];
			int hyc = hColor[firstColumn];
			int vy = vType[firstColumn];
			int vyc = vColor[firstColumn];

			// The line sits yStep - 1 pixels above the row boundary, and the span starts one pixel
			// past the first column boundary.
			int draw_begin = rowHeights[row] - yStep + 1;
			int hit_pos = colWidths[firstColumn] + 1;

			for(int col = firstColumn + 1;; ++col)
			{
				int vw = this.vStyles[row][col];
				int vwc = this.vColors[row][col];
				int hw = (row <= 0) ? CellBorders.STYLE_NONE : this.hStyles[row - 1][col];
				int hwc = hw == CellBorders.STYLE_NONE ? 0 : this.hColors[row - 1][col];
				int hx2 = this.hStyles[row][col];
				int hxc2 = this.hColors[row][col];

				// A run continues through a junction only when the next edge and both crossing
				// edges there share its style and color, and never through style 6. For example,
				// style 1 with color 8 over columns 3 to 5, crossed by the same style and color at
				// 4 and 5, is one span; an empty crossing at 4 splits it.
				if((col != lastColumn) && (vy == vw) && (vyc == vwc) && (vy == hw) && (vyc == hwc) && (vy == hx2) && (vyc == hxc2) && !isDoubleLine(vy))
					continue;

				int hit_pos_end = colWidths[col];

				if(vy != CellBorders.STYLE_NONE)
				{
					/* generate the horizontal line */
					if(ctx.isFlagA())
					{
						this.drawHorizontalLine(
							ctx, draw_begin, hit_pos, hit_pos_end,
							vy, vyc,
							vx, vc,
							hx, hc,
							hy, hyc,
							vw, vwc,
							hw, hwc,
							hx2, hxc2
						);

					}
					else
					{
						this.drawVerticalLine(
							ctx, draw_begin, hit_pos, hit_pos_end,
							vy, vyc,
							vx, vc,
							hx, hc,
							hy, hyc,
							vw, vwc,
							hw, hwc,
							hx2, hxc2
						);
					}
				}

				if(col == lastColumn) break;

				// The end junction's edges move into the start slots for the next run.
				hit_pos = hit_pos_end + 1;

				vx = vy;
				vc = vyc;
				hx = hw;
				hc = hwc;

				hy = hx2;
				hyc = hxc2;

				vy = vw;
				vyc = vwc;
			}
		}
	}

	/**
	 * Style 6 is the only style the helpers draw as separate parallel strokes, and the row pass
	 * never merges it.
	 */
	private static final boolean isDoubleLine(int type) {
		return type == 6;
	}

	/**
	 * Delegates to CellBorders.isDoubleStyle; it decides whether the crossing-edge offsets apply
	 * to a style-6 line's ends.
	 */
	private static final boolean hasExtendedStyle(int type)
	{
		return CellBorders.isDoubleStyle(type);
	}

	/**
	 * In the junction code, a heavy crossing moves the affected start or end one step toward
	 * higher coordinates.
	 */
	private static final boolean isHeavyStyle(int type)
	{
		return type == 5 || type == 6;
	}

	/**
	 * In the junction code, a wide crossing adds one more step toward lower coordinates to the
	 * affected start or end.
	 */
	private static final boolean isWideStyle(int type)
	{
		return type == 2
		|| type == 5
		|| type == 6
		|| type == 8
		|| type == 10
		|| type == 12;
	}

	/**
	 * Writes the column position and the style and color into hStyles for rows rowIndexFrom to
	 * rowIndexTo inclusive, with no weight check. Both values are narrowed to byte, so a color of
	 * 300 is stored as 44. If rowIndexFrom > rowIndexTo, nothing is written, not even the
	 * position.
	 */
	public void setColumn(int columnIndex, int rowIndexFrom, int rowIndexTo, int columnWidth, short borderType, int borderColor)
	{
		for(int row = rowIndexFrom; row <= rowIndexTo; ++row)
		{
			colWidths[columnIndex] = columnWidth;
			hStyles[row][columnIndex] = (byte)borderType;
			hColors[row][columnIndex] = (byte)borderColor;
		}
	}

	/**
	 * Does the same for a row boundary: it sets rowHeights and the vStyles and vColors entries for
	 * the column range, with no weight check.
	 */
	public void setRow(int rowIndex, int columnIndexFrom, int columnIndexTo, int rowHeight, short borderType, int borderColor)
	{
		for(int col = columnIndexFrom; col <= columnIndexTo; ++col)
		{
			rowHeights[rowIndex] = rowHeight;
			vStyles[rowIndex][col] = (byte)borderType;
			vColors[rowIndex][col] = (byte)borderColor;
		}
	}

	/**
	 * Used by the row pass when isFlagA is false. The span goes in the first fill argument and the
	 * length in the third; the line position goes in the second and the thickness in the fourth.
	 * hsx is the collinear edge before the run, hx and hx2 the start crossings, hx3 the collinear
	 * edge after, and hx4 and hx5 the end crossings.
	 */
	private void drawVerticalLine(
		AbstractCanvas ctx,
		int lineX,
		int drawBegin,
		int drawEnd,
		int type, int color,
		int hsx, int hsc,
		int hx, int hc,
		int hx2, int hc2,
		int hx3, int hc3,
		int hx4, int hc4,
		int hx5, int hc5
	)
	{
		if(!this.setPenStyle(ctx, type, color, false)) return;

		final int xStep = this.xStep;
		final int yStep = this.yStep;
		// Priorities break ties between edges of equal weight; see getCellPriority.
		final int prioType = getCellPriority(type, color);
		final int prioHSX = getCellPriority(hsx, hsc);
		final int prioHX = getCellPriority(hx, hc);
		final int prioHX2 = getCellPriority(hx2, hc2);
		final int prioHX3 = getCellPriority(hx3, hc3);
		final int prioHX4 = getCellPriority(hx4, hc4);
		final int prioHX5 = getCellPriority(hx5, hc5);
		final int borderWeight = getBorderWeight(type);
		final int hsxWeight = getBorderWeight(hsx);
		final int hx3Weight = getBorderWeight(hx3);

		// For style 6, ptStart and ptEnd belong to the stroke at lineX - yStep, ptStart3 and
		// ptEnd3 to the stroke at lineX + yStep, and ptStart2 and ptEnd2 to the middle stroke.
		if(type == 6)
		{
			int ptStart = drawBegin;
			int ptStart2 = drawBegin;
			int ptStart3 = drawBegin;
			int ptEnd = drawEnd;
			int ptEnd2 = drawEnd;
			int ptEnd3 = drawEnd;

			// When the previous edge is also 6, ptStart is matched against hx and ptStart3 against
			// hx2. Against another 6, a start steps in by xStep only if that crossing has higher
			// priority. Otherwise it extends back 2 * xStep when this line outranks hsx, and steps
			// in by xStep when it does not.
			if(hsx == 6)
			{
				if(hx == 6)
				{
					if(prioHX > prioType) ptStart += xStep;
				}
				else
				{
					if(prioType > prioHSX) ptStart -= 2 * xStep;
					else ptStart += xStep;
				}

				if(hx2 == 6)
				{
					if(prioHX2 > prioType) ptStart3 += xStep;
				}
				else
				{
					if(prioType > prioHSX) ptStart3 -= 2 * xStep;
					else ptStart3 += xStep;
				}
			}
			else if(hasExtendedStyle(hx) || hasExtendedStyle(hx2))
			{
				final boolean hxIsDouble = isDoubleLine(hx);
				final boolean hx2IsDouble = isDoubleLine(hx2);
				// For example, with xStep 2, drawBegin 100, hx not 6 and hx2 equal to 6: ptStart
				// becomes 98, or 96 when this line's priority beats hx2's, and ptStart3 stays 100.
				if(hxIsDouble | hx2IsDouble)
				{
					if(!hxIsDouble)
					{
						ptStart -= 1 * xStep;
						if(prioType > prioHX2) ptStart -= xStep;
					}
					else if(!hx2IsDouble)
					{
						ptStart3 -= 1 * xStep;
						if(prioType > prioHX) ptStart3 -= xStep;
					}
					else
					{
						if(prioType < prioHX) ptStart += xStep;
						if(prioType < prioHX2) ptStart3 += xStep;
					}
				}
				else
				{
					ptStart += xStep;
					ptStart3 += xStep;
					ptStart2 += xStep;
				}
			}

			// The end side mirrors the start, with hx3 as the collinear edge. When hx3 is 6, an
			// end facing a non-6 crossing extends by xStep if this line's priority is at least
			// hx3's, and pulls back 2 * xStep otherwise.
			if(hx3 == 6)
			{
				if(hx4 == 6)
				{
					ptEnd -= 1 * xStep;
					if(prioHX4 > prioType) ptEnd -= xStep;
				}
				else if(prioType >= prioHX3) ptEnd += xStep;
				else ptEnd -= 2 * xStep;

				if(hx5 == 6)
				{
					ptEnd3 -= 1 * xStep;
					if(prioHX5 > prioType) ptEnd3 -= xStep;
				}
				else if(prioType >= prioHX3) ptEnd3 += xStep;
				else ptEnd3 -= 2 * xStep;
			}
			else if(hasExtendedStyle(hx4) || hasExtendedStyle(hx5))
			{
				final boolean hasThick4 = isDoubleLine(hx4);
				final boolean hasThick5 = isDoubleLine(hx5);

				if(hasThick4 | hasThick5)
				{
					if(!hasThick4)
					{
						ptEnd3 -= 2 * xStep;
						if(prioType > prioHX5)
						{
							ptEnd += xStep;
							ptEnd3 += xStep;
						}
					}
					else if(!hasThick5)
					{
						ptEnd -= 2 * xStep;
						if(prioType > prioHX4)
						{
							ptEnd += xStep;
							ptEnd3 += xStep;
						}
					}
					else
					{
						ptEnd -= 1 * xStep;
						ptEnd3 -= 1 * xStep;
						if(prioType < prioHX4) ptEnd -= xStep;
						if(prioType < prioHX5) ptEnd3 -= xStep;
					}
				}
				else
				{
					ptEnd -= 2 * xStep;
					ptEnd3 -= 2 * xStep;
					ptEnd2 -= 2 * xStep;
				}
			}
			else if((hx4 | hx5) != 0)
			{
				ptEnd -= xStep;
				ptEnd3 -= xStep;
				ptEnd2 -= xStep;
			}

			ctx.dispatchFillRect(ptStart, lineX - yStep, ptEnd - ptStart + 1, yStep);	/* top line */
			ctx.dispatchFillRect(ptStart3, lineX + yStep, ptEnd3 - ptStart3 + 1, yStep);	/* bottom line */
			ctx.drawWithStyle(ptStart2, lineX, ptEnd2 - ptStart2 + 1, yStep, 1); /* middle line */
		}
		else
		{
			// Both ends begin one xStep early. The start is then moved later where the line loses
			// at the start, and the end is moved later where the line wins at the end.
			int ptStart = drawBegin - xStep;
			int ptEnd = drawEnd - xStep;

			if(isWideStyle(hx) || isWideStyle(hx2)) ptStart -= xStep;
			if(isWideStyle(hx4) || isWideStyle(hx5)) ptEnd -= xStep;

			final int ptStartExt = drawBegin + ((isHeavyStyle(hx) || isHeavyStyle(hx2)) ? xStep : 0);
			final int ptEndExt = drawEnd + ((isHeavyStyle(hx4) || isHeavyStyle(hx5)) ? xStep : 0);

			// For example, xStep 2, drawBegin 100, drawEnd 200, and type 1 with every neighbour 0.
			// The empty neighbours have weight 0 and priority Integer.MIN_VALUE, so ptStart stays
			// 98, ptEnd becomes 200, and drawLength is 103.
			if((hsxWeight > borderWeight) ||
			   (hsxWeight == borderWeight && prioHSX > prioType) ||
			   (isDoubleLine(hx) && isDoubleLine(hx2)) ||
			   (!isDoubleLine(hx) && (prioHX > prioType)) ||
			   (!isDoubleLine(hx2) && (prioHX2 > prioType))) ptStart = ptStartExt;

			/* the end stays short when the following border takes precedence */
			if(!((hx3Weight > borderWeight) ||
		       (hx3Weight == borderWeight && prioHX3 > prioType) ||
		       (isDoubleLine(hx4) && isDoubleLine(hx5)) ||
		       (!isDoubleLine(hx4) && (prioHX4 > prioType)) ||
		       (!isDoubleLine(hx5) && (prioHX5 > prioType)))) ptEnd = ptEndExt;

            final int drawLength = ptEnd - ptStart + 1;

			// Thickness is yStep for the thin group and half of yStep (at least 1) for 7, so yStep
			// 6 gives 3. It is 2 * yStep for 2, 8, 10 and 12 and 3 * yStep for 5, with the thicker
			// lines starting at lineX - yStep; any other code draws nothing.
			switch(type)
			{
				case 1:
				case 3:
				case -1:
				case 4:
				case 9:
				case 11:
				case 13:
					ctx.dispatchFillRect(ptStart, lineX, drawLength, yStep);
					break;
				case 7:
					final int dotSize = yStep <= 2 ? 1 : yStep / 2;
					ctx.dispatchFillRect(ptStart, lineX, drawLength, dotSize);
					break;
				case 2:
				case 8:
				case 10:
				case 12:
					ctx.dispatchFillRect(ptStart, lineX - yStep, drawLength, 2 * yStep);
					break;
				case 5:
					ctx.dispatchFillRect(ptStart, lineX - yStep, drawLength, 3 * yStep);
					break;
			}
		}
	}

	/**
	 * The isFlagA counterpart used by the row pass. vx is the collinear edge before the run, vx2
	 * and vx3 the start crossings, vx4 the edge after, and vx5 and vx6 the end crossings. Each
	 * stroke goes to fillEllipse as two points with the same second coordinate; style 6 gives
	 * strokes at lineY ± yStep, and other styles vary only by dash pattern.
	 */
	private void drawHorizontalLine(
		AbstractCanvas ctx,
		int lineY,
		int drawBegin,
		int drawEnd,
		int type, int color,
		int vx, int vc,
		int vx2, int vc2,
		int vx3, int vc3,
		int vx4, int vc4,
		int vx5, int vc5,
		int vx6, int vc6
	)
	{
		if(!this.setDashPattern(ctx, type, color)) return;

		final int xStep = this.xStep;
		final int yStep = this.yStep;
		final int prioType = getCellPriority(type, color);
		final int prioVX = getCellPriority(vx, vc);
		final int prioVX2 = getCellPriority(vx2, vc2);
		final int prioVX3 = getCellPriority(vx3, vc3);
		final int prioVX4 = getCellPriority(vx4, vc4);
		final int prioVX5 = getCellPriority(vx5, vc5);
		final int prioVX6 = getCellPriority(vx6, vc6);
		// getBorderWidth returns the same numbers as getBorderWeight, so these comparisons behave
		// as in drawVerticalLine.
		final int lineWidth = getBorderWidth(type);
		final int vxWidth = getBorderWidth(vx);
		final int vx4Width = getBorderWidth(vx4);

		if(type == 6)
		{
			int ptStart = drawBegin;
			int ptStart3 = drawBegin;
			int ptEnd = drawEnd;
			int ptEnd3 = drawEnd;

			if(vx == 6)
			{
				if(vx2 == 6)
				{
					if(prioVX2 > prioType) ptStart += 1 * xStep;
				}
				else
				{
					if(prioType > prioVX) ptStart -= 2 * xStep;
					else ptStart += 1 * xStep;
				}

				if(vx3 == 6)
				{
					if(prioVX3 > prioType) ptStart3 += 1 * xStep;
				}
				else
				{
					if(prioType > prioVX) ptStart3 -= 2 * xStep;
					else ptStart3 += 1 * xStep;
				}
			}
			else if(hasExtendedStyle(vx2) || hasExtendedStyle(vx3))
			{
				final boolean has2T = isDoubleLine(vx2);
				final boolean has3T =  isDoubleLine(vx3);

				if(has2T | has3T)
				{
					if(!has2T)
					{
						ptStart -= 1 * xStep;
						if(prioType > prioVX3) ptStart -= xStep;
					}
					else if(!has3T)
					{
						ptStart3 -= 1 * xStep;
						if(prioType > prioVX2) ptStart3 -= xStep;
					}
					else
					{
						if(prioType < prioVX2) ptStart += 1 * xStep;
						if(prioType < prioVX3) ptStart3 += 1 * xStep;
					}
				}
				else
				{
					ptStart += 1 * xStep;
					ptStart3 += 1 * xStep;
				}
			}

			if(vx4 == 6)
			{
				if(vx5 == 6)
				{
					ptEnd -= xStep;
					if(prioVX5 > prioType) ptEnd -= xStep;
				}
				else if(prioType >= prioVX4) ptEnd += xStep;
				else ptEnd -= 2 * xStep;

				if(vx6 == 6)
				{
					ptEnd3 -= 1 * xStep;
					if(prioVX6 > prioType) ptEnd3 -= xStep;
				}
				else if(prioType >= prioVX4) ptEnd3 += xStep;
				else ptEnd3 -= 2 * xStep;
			}
			else if(hasExtendedStyle(vx5) || hasExtendedStyle(vx6))
			{
				final boolean c5IsDouble = isDoubleLine(vx5);
				final boolean c6IsDouble = isDoubleLine(vx6);

				// For example, xStep 2, drawEnd 200, and this branch reached with vx5 not 6 and
				// vx6 equal to 6: ptEnd3 drops to 196. When this line's priority beats vx6's,
				// ptEnd becomes 202 and ptEnd3 198.
				if(c5IsDouble | c6IsDouble)
				{
					if(!c5IsDouble)
					{
						ptEnd3 -= 2 * xStep;
						if(prioType > prioVX6)
						{
							ptEnd += xStep;
							ptEnd3 += xStep;
						}
					}
					else if(!c6IsDouble)
					{
						ptEnd -= 2 * xStep;
						if(prioType > prioVX5)
						{
							ptEnd += xStep;
							ptEnd3 += xStep;
						}
					}
					else
					{
						ptEnd -= 1 * xStep;
						ptEnd3 -= 1 * xStep;
						if(prioType < prioVX5) ptEnd -= xStep;
						if(prioType < prioVX6) ptEnd3 -= xStep;
					}
				}
				else
				{
					ptEnd -= 2 * xStep;
					ptEnd3 -= 2 * xStep;
				}
			}
			else if(vx5 != 0 || vx6 != 0)
			{
				ptEnd -= xStep;
				ptEnd3 -= xStep;
			}

			ctx.fillEllipse(ptStart, lineY - yStep, ptEnd, lineY - yStep);
			ctx.fillEllipse(ptStart3, lineY + yStep, ptEnd3, lineY + yStep);
		}
		else
		{
			int ptStart = drawBegin - xStep;
			int ptEnd = drawEnd - xStep;

			if(isWideStyle(vx2) || isWideStyle(vx3)) ptStart -= xStep;
			if(isWideStyle(vx5) || isWideStyle(vx6)) ptEnd -= xStep;

			final int ptStartExtended = drawBegin + (isHeavyStyle(vx2) || isHeavyStyle(vx3) ? xStep : 0);
			final int ptEndExtended = drawEnd + (isHeavyStyle(vx5) || isHeavyStyle(vx6) ? xStep : 0);

			if((vxWidth > lineWidth) ||
		       (vxWidth == lineWidth && prioVX > prioType) ||
		       (isDoubleLine(vx2) && isDoubleLine(vx3)) ||
		       (!isDoubleLine(vx2) && (prioVX2 > prioType)) ||
		       (!isDoubleLine(vx3) && (prioVX3 > prioType))) ptStart = ptStartExtended;

			/* the end stays short when the following border takes precedence */
			if(!((vx4Width > lineWidth) ||
		       (vx4Width == lineWidth && prioVX4 > prioType) ||
		       (isDoubleLine(vx5) && isDoubleLine(vx6)) ||
		       (!isDoubleLine(vx5) && (prioVX5 > prioType)) ||
		       (!isDoubleLine(vx6) && (prioVX6 > prioType)))) ptEnd = ptEndExtended;

			ctx.fillEllipse(ptStart, lineY, ptEnd, lineY);
		}
	}

	/**
	 * Ranks styles for the junction and shared-edge checks: 5 scores 6, then 6 scores 5, 2, 8, 10
	 * and 12 score 4, the thin group 3, 7 scores 2, and -1 scores 1. Code 0 and every unlisted
	 * code score 0.
	 */
	private static final int getBorderWeight(int type)
	{
		switch(type)
		{
			case -1:
				return 1;
			case 1:
			case 9:
			case 3:
			case 4:
			case 11:
			case 13:
				return 3;
			case 5:
				return 6;
			case 6:
				return 5;
			case 12:
			case 10:
			case 8:
			case 2:
				return 4;
			case 7:
				return 2;
		}

		return 0;
	}

	/**
	 * Returns the same value as getBorderWeight for every code.
	 */
	private static final int getBorderWidth(int type)
	{
		if(type == -1) return 1;

		switch(type)
		{
			case 1:
			case 9:
			case 3:
			case 4:
			case 11:
			case 13:
				return 3;
			case 5:
				return 6;
			case 6:
				return 5;
			case 8:
			case 2:
			case 12:
			case 10:
				return 4;
			case 7:
				return 2;
		}

		return 0;
	}

	/**
	 * A drawn style (code above 0) scores the negated grid.lumaAt(color), so a lower lumaAt value
	 * ranks higher. Style 0 scores Integer.MIN_VALUE, so under the strict > tests it never
	 * outranks anything. Negative styles score 0xC0000000, which is -1073741824.
	 */
	private final int getCellPriority(int type, int color)
	{
		return
			(type > 0)
			? -this.grid.lumaAt(color)
			: type >= 0
			? Integer.MIN_VALUE
			: 0xC0000000;
	}

	/**
	 * Used by the column pass when isFlagA is false; the run lies along y, so ends move by yStep
	 * and thickness is xStep. For example, with drawBegin 101 and yStep 2, a type 1 line after an
	 * empty edge wins on weight (3 > 0), so it starts at 99. A wide crossing such as 2 then moves
	 * it to 97.
	 */
	private void drawVerticalEdge(
		AbstractCanvas ctx,
		int lineX,
		int drawBegin,
		int drawEnd,
		int type, int color, /* the line */
		int hsx, int hsc,
		int hx, int hc,
		int hx2, int hc2,
		int hx3, int hc3,
		int hx4, int hc4,
		int hx5, int hc5
	)
	{
		if(!this.setPenStyle(ctx, type, color, true)) return;

		final int xStep = this.xStep;
		final int yStep = this.yStep;
		final int prioType = getCellPriority(type, color);
		final int prioHSX = getCellPriority(hsx, hsc);
		final int prioHX3 = getCellPriority(hx3, hc3);
		final int borderWeight = getBorderWeight(type);
		final int hsxWeight = getBorderWeight(hsx);
		final int hx3Weight = getBorderWeight(hx3);

		/* head */
		if(((prioType > prioHSX) && (borderWeight >= hsxWeight)) || (borderWeight > hsxWeight))
		{
			drawBegin -= yStep;
			if(isWideStyle(hx) || isWideStyle(hx2))
			{
				drawBegin -= yStep;
			}
		}
		else if(isHeavyStyle(hx) || isHeavyStyle(hx2)) drawBegin += yStep;

		/* tail */
		if(((prioType > prioHX3) && (borderWeight >= hx3Weight)) || (borderWeight > hx3Weight))
		{
			if(isHeavyStyle(hx4) || isHeavyStyle(hx5)) drawEnd += yStep;
		}
		else
		{
			drawEnd -= yStep;
			if(isWideStyle(hx4) || isWideStyle(hx5)) drawEnd -= yStep;
		}

		final int lineLength = drawEnd - drawBegin + 1;

		// Style 6 fills three side-by-side lines at lineX - xStep, lineX and lineX + xStep; the
		// other thick styles start at lineX - xStep.
		switch(type)
		{
			case 1:
			case 3:
			case -1:
			case 4:
			case 9:
			case 11:
			case 13:
				ctx.dispatchFillRect(lineX, drawBegin, xStep, lineLength);
				break;
			case 6:
				ctx.dispatchFillRect(lineX - xStep, drawBegin, xStep, lineLength);
				ctx.dispatchFillRect(lineX + xStep, drawBegin, xStep, lineLength);
				ctx.drawWithStyle(lineX, drawBegin, xStep, lineLength, 1);
				break;
			case 7:
				final int size = xStep <= 2 ? 1 : xStep / 2;
				ctx.dispatchFillRect(lineX, drawBegin, size, lineLength);
				break;
			case 8:
			case 2:
			case 10:
			case 12:
				ctx.dispatchFillRect(lineX - xStep, drawBegin, 2 * xStep, lineLength);
				break;
			case 5:
				ctx.dispatchFillRect(lineX - xStep, drawBegin, 3 * xStep, lineLength);
				break;
		}
	}

	/**
	 * The isFlagA counterpart of drawVerticalEdge. It sets a dash pattern and passes fillEllipse
	 * two points with the same first coordinate. Style 6 draws two strokes at lineX ± xStep with
	 * separately trimmed ends. Other styles follow the drawVerticalEdge head and tail rules, but
	 * compare width instead of weight.
	 */
	private void drawMixedEdge(
		AbstractCanvas ctx,
		int lineX,
		int drawBegin,
		int drawEnd,
		int type, int color,
		int hsx, int hsc,
		int hx, int hc,
		int hx2, int hc2,
		int hx3, int hc3,
		int hx4, int hc4,
		int hx5, int hc5
	) {
		if(!this.setDashPattern(ctx, type, color)) return;

		final int xStep = this.xStep;
		final int yStep = this.yStep;
		final int prioType = getCellPriority(type, color);
		final int prioHSX = getCellPriority(hsx, hsc);
		final int prioHX = getCellPriority(hx, hc);
		final int prioHX2 = getCellPriority(hx2, hc2);
		final int prioHX3 = getCellPriority(hx3, hc3);
		final int prioHX4 = getCellPriority(hx4, hc4);
		final int prioHX5 = getCellPriority(hx5, hc5);
		final int borderWidth = getBorderWidth(type);
		final int hsxWidth = getBorderWidth(hsx);
		final int hx3Width = getBorderWidth(hx3);

		if(type == 6)
		{
			int ptStart = drawBegin;
			int ptStart3 = drawBegin;
			int ptEnd = drawEnd;
			int ptEnd3 = drawEnd;

			if(hsx == 6)
			{
				if(hx == 6)
				{
					if(prioHX > prioType) ptStart += xStep;
				}
				else
				{
					if(prioType > prioHSX) ptStart -= 2 * xStep;
					else ptStart += xStep;
				}

				if(hx2 == 6)
				{
					if(prioHX2 > prioType) ptStart3 += xStep;
				}
				else
				{
					if(prioType > prioHSX) ptStart3 -= 2 * xStep;
					else ptStart3 += xStep;
				}
			}
			else if(hasExtendedStyle(hx) || hasExtendedStyle(hx2))
			{
				final boolean hxIsDoubleLine = isDoubleLine(hx);
				final boolean hx2IsDoubleLine = isDoubleLine(hx2);

				// Here a single non-6 crossing pulls the other stroke back 2 * xStep, or 3 * xStep
				// when this line's priority wins.
				if(hxIsDoubleLine | hx2IsDoubleLine)
				{
					if(!hxIsDoubleLine)
					{
						ptStart -= 2 * xStep;
						if(prioType > prioHX2) ptStart -= xStep;
					}
					else if(!hx2IsDoubleLine)
					{
						ptStart3 -=  2 * xStep;
						if(prioType > prioHX) ptStart3 -= xStep;
					}
					else
					{
						if(prioType < prioHX) ptStart += xStep;
						if(prioType < prioHX2) ptStart3 += xStep;
					}
				}
				else
				{
					ptStart += xStep;
					ptStart3 += xStep;
				}
			}

			if(hx3 == 6)
			{
				if(hx4 == 6)
				{
					ptEnd -= xStep;
					if(prioHX4 > prioType) ptEnd -= xStep;
				}
				else if(prioType >= prioHX3) ptEnd += xStep;
				else ptEnd -= 2 * xStep;

				if(hx5 == 6)
				{
					ptEnd3 -= xStep;
					if(prioHX5 > prioType) ptEnd3 -= xStep;
				}
				else if(prioType >= prioHX3) ptEnd3 += xStep;
				else ptEnd3 -= 2 * xStep;
			}
			else if(hasExtendedStyle(hx4) || hasExtendedStyle(hx5))
			{
				final boolean has4T = isDoubleLine(hx4);
				final boolean has5T = isDoubleLine(hx5);

				// For example, xStep 2 and drawEnd 200, reached with hx4 not 6 and hx5 equal to 6:
				// ptEnd becomes 202 and ptEnd3 198. When this line's priority beats hx5's, they
				// become 204 and 200.
				if(has4T | has5T)
				{
					if(!has4T)
					{
						ptEnd3 -= xStep;
						ptEnd += xStep;
						if(prioType > prioHX5)
						{
							ptEnd += xStep;
							ptEnd3 += xStep;
						}
					}
					else if(!has5T)
					{
						ptEnd -= xStep;
						ptEnd3 += xStep;
						if(prioType > prioHX4)
						{
							ptEnd += xStep;
							ptEnd3 += xStep;
						}
					}
					else
					{
						ptEnd -= xStep;
						ptEnd3 -= xStep;
						if(prioType < prioHX4) ptEnd -= xStep;
						if(prioType < prioHX5) ptEnd3 -= xStep;
					}
				}
				else
				{
					ptEnd -= 2 * xStep;
					ptEnd3 -= 2 * xStep;
				}
			}
			else if(hx4 != 0 || hx5 != 0)
			{
				ptEnd -= xStep;
				ptEnd3 -= xStep;
			}

			ctx.fillEllipse(lineX - xStep, ptStart, lineX - xStep, ptEnd); /* left */
			ctx.fillEllipse(lineX + xStep, ptStart3, lineX + xStep, ptEnd3); /* right */
		}
		else
		{
			if(((prioType > prioHSX) && (borderWidth >= hsxWidth)) || (borderWidth > hsxWidth))
			{
				drawBegin -= yStep;
				if(isWideStyle(hx) || isWideStyle(hx2))
				{
					drawBegin -= yStep;
				}
			}
			else if(isHeavyStyle(hx) || isHeavyStyle(hx2)) drawBegin += yStep;

			if(((prioType > prioHX3) && (borderWidth >= hx3Width)) || (borderWidth > hx3Width))
			{
				if(isHeavyStyle(hx4) || isHeavyStyle(hx5)) drawEnd += yStep;
			}
			else
			{
				drawEnd -= yStep;
				if(isWideStyle(hx4) || isWideStyle(hx5)) drawEnd -= yStep;
			}

			ctx.fillEllipse(lineX, drawBegin, lineX, drawEnd);
		}
	}

	/**
	 * Picks the pen style from the type and orientation; unlisted types keep style 1. Type 7
	 * switches to style 2 only when getScaledXPx() is at most 120. The pen is set in every case,
	 * but param is fixed at 1, so the method returns false for color 1 and callers then draw
	 * nothing.
	 */
	private boolean setPenStyle(AbstractCanvas ctx, int type, int color, boolean vertical)
	{
		byte style = 1;
		int param = 1;

		switch(type)
		{
			case 3:
			case 8:
				style = (byte)(vertical ? 5 : 6);
				break;
			case 4:
				style = (byte) (vertical ? 31 : 30);
				break;
			case 7:
				if (ctx.getScaledXPx() <= 120)
					style = 2;
				break;
			case 13:
				style = (byte) (vertical ? 34 : 35);
				break;
		}

		ctx.setPenInternal(style, color, param);

		return color != param;
	}

	/**
	 * Maps the type to a step and space pair for setColor; unlisted types keep step 1 and space 0.
	 * For example, type 8 gives step 4 and space 30, and type 12 gives 9 and 30. It returns false
	 * only for color 1.
	 */
	private boolean setDashPattern(AbstractCanvas ctx, int type, int color)
	{
		int step = 1, space = 0;

		switch(type)
		{
			case 1:
			case 7:
				space = 0;
				break;
			case 10:
			case 12:
			case 8:
			case 2:
				space = 30;
				break;
			case 5:
				space = 50;
				break;
			case 13:
				space = 30;
				break;
		}

		switch(type)
		{
			case 9:
			case 10:
				step = 5;
				break;
			case 3:
			case 8:
				step = 4;
				break;
			case 4:
			case 7:
				step = 2;
				break;
			case 13:
				step = 7;
				break;
			case 11:
			case 12:
				step = 9;
				break;
		}

		ctx.setColor(step, space, color);

		return color != 1;
	}
}
