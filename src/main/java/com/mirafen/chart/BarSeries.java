package com.mirafen.chart;

import com.mirafen.border.AbstractCanvas;
import com.mirafen.border.Box;
import com.mirafen.border.Point2;
import com.mirafen.border.PointList;
import com.mirafen.border.Region;
import com.mirafen.core.NodeArray;
import com.mirafen.distribution.DoubleCodec;

/**
 * Keeps one LineSegmentShape per line and one ErrorBarShape per error bar; each list is null while
 * it has no entries.
 */
abstract class BarSeries extends ChartSeries
{
	// points

	private NodeArray pointList;
	private NodeArray barList; // of bar

	/** The category cells the points stand on, one per category column. */
	final NodeArray categories = new NodeArray(CellBase.class);

	BarSeries(GridSheet layout)
	{
		super(layout);
	}

	/**
	 * True when the rows' chart type is drawn by this kind of series.
	 */
	public abstract boolean accepts(CellRows candidate);

	public int indexOfValue(int n)
	{
		int answer;
		int i, ii;

		answer = -1;

		ii = DoubleCodec.upperBound(getValues(), n + 1);

		// Scans down from the bound, skipping values above n and stopping at the first below it,
		// so values must be ascending. Returns the last index equal to n, or -1.
		for (i = ii; i-- > 0;)
		{
			double value;

			value = getValues()[i];

			if (value == n)
			{
				answer = i;
				break;
			}
			else if (value >= n)
			{
				// ignore
			}
			else // sorted so bail
				break;
		}

		return answer;
	}

	@Override
	public void setRows(CellRows element)
	{
		int ii;

		// base

		super.setRows(element);

		// update children

		// points

		ii = rows.getLineCount();

		if (ii > 0)
		{
			int i, oldCount;

			// Created lazily and set back to null when empty; the count getters treat null as 0.
			if (pointList == null)
				pointList = new NodeArray(LineSegmentShape.class);

			oldCount = getPointCount();

			// Resizing keeps existing shapes; data is reassigned to all of them on every call.
			if (oldCount != ii)
			{
				int i2;

				// resize

				pointList.setSize(ii, true);

				// construct

				for (i2 = oldCount; i2 < ii; i2++)
				{
					LineSegmentShape point;

					point = new LineSegmentShape(this);
					pointList.set(i2, point);
				}
			}

			for (i = 0; i < ii; i++)
			{
				LineSegmentShape point;

				point = getPointAt(i);
				point.setData(rows.getLine(i));
			}
		}
		else if (pointList != null) // cleanup
		{
			pointList.clear();
			pointList = null;
		}

		// bars

		NodeArray bars;
		bars = rows.getErrorBarList();
		ii = bars.size();

		if (ii > 0)
		{
			int i, oldCount;

			if (barList == null)
				barList = new NodeArray(ErrorBarShape.class);

			oldCount = getBarCount();

			if (oldCount != ii)
			{
				int i2;

				// resize

				barList.setSize(ii, true);

				// construct

				for (i2 = oldCount; i2 < ii; i2++)
				{
					ErrorBarShape bar;

					bar = new ErrorBarShape(this);
					barList.set(i2, bar);
				}
			}

			for (i = 0; i < ii; i++)
			{
				ErrorBarShape bar;

				bar = getBar(i);
				bar.setBars((ErrorBars) bars.get(i));
			}
		}
		else if (barList != null) // cleanup
		{
			barList.clear();
			barList = null;
		}

	}

	// draw operations

	void drawBars(AbstractCanvas g, BandVisitor iterator)
	{
		if (isVisible())
		{
			int ii;

			ii = getBarCount();

			if (ii > 0)
			{
				int i;

				// begin/endDraw bracket the bars only when there is at least one.
				beginDraw(g);

				for (i = 0; i < ii; i++)
				{
					ErrorBarShape item;

					item = getBar(i);

					item.visit(g, iterator);
				}

				endDraw(g);
			}
		}
	}

	void drawLabels(AbstractCanvas g, BandVisitor iterator)
	{
		if (isVisible())
		{
			int i, ii;

			ii = getPointCount();

			// points

			if (ii > 0)
			{
				beginDraw(g);

				for (i = 0; i < ii; i++)
				{
					LineSegmentShape point;

					point = getPointAt(i);
					point.visit(g, iterator);
				}

				endDraw(g);
			}

			drawDataLabels(g);
		}
	}

	/**
	 * Draws the data label of each point that shows one, in the labels' font and black, centred
	 * where placeLabel puts it.
	 */
	void drawDataLabels(AbstractCanvas g)
	{
		Point2 at = new Point2();
		for (int i = 0; i < getCount(); i++)
		{
			DataLabel label = getLabelOf(i);
			String text = label != null && getOutline(i).count > 0 ? labelText(label, i) : "";
			if (text.length() == 0)
				continue;
			sheet.applyTextStyle(g, label.getTextFormat());
			SeriesCollection.setLineColor(g, 8);
			int w = g.measureStr(text), h = g.getLineHeight();
			placeLabel(i, label.getOptions().getPosition(), w, h, at);
			com.mirafen.core.FormatBuffer buffer = new com.mirafen.core.FormatBuffer();
			buffer.appendString(text);
			g.drawTextBasic(at.column - w / 2, at.row - h / 2, false, null, buffer);
		}
	}

	/**
	 * The labels point i shows: its own where it has them, else its series', else its chart
	 * group's; null where they show nothing or are deleted.
	 */
	DataLabel getLabelOf(int i)
	{
		DataLabel label = rows.getDataLabel(i), series = rows.getDataLabels();
		ChartGroup group = getLayout();
		if (!label.isDeleted() && !label.hasDetailProps())
			label = series.isDeleted() || series.hasDetailProps() || group == null || group.labels == null ? series : group.labels;
		return label.isDeleted() || label.getOptions().flags == 0 ? null : label;
	}

	/**
	 * The text of point i's label: the series name, category name, value (in the labels' number
	 * format, or the value cell's where linked to the source) and percent of the series' total
	 * the label shows, joined by its separator.
	 */
	String labelText(DataLabel label, int i)
	{
		int flags = label.getOptions().flags;
		String separator = label.getOptions().separator != null ? label.getOptions().separator : ", ";
		StringBuilder text = new StringBuilder();
		com.mirafen.core.CellContext context = rows.getEnvironment().getCellContext();
		double value = rows.getValue(i, false);
		if ((flags & 1) != 0)
			text.append(rows.appendText(new com.mirafen.core.FormatBuffer()).toString()).append(separator);
		com.mirafen.core.CellValue category = rows.getCategoryValue(i);
		if ((flags & 2) != 0 && category != null)
			text.append(category.asText(context).toString()).append(separator);
		if ((flags & 4) != 0 && !Double.isNaN(value))
		{
			DrawingObject drawing = label.getDrawing();
			com.mirafen.core.CellValue cell = rows.valueAt(i, 0);
			com.mirafen.core.Criteria format = !drawing.autoSize ? drawing.format : cell != null ? cell.getCriteria() : null;
			com.mirafen.core.FormatBuffer buffer = new com.mirafen.core.FormatBuffer();
			if (format != null)
				format.evaluate(drawing.getPool(), new com.mirafen.core.CellValue((byte) 1, value), buffer);
			text.append(format != null ? buffer.toString() : value == Math.rint(value) ? String.valueOf((long) value) : String.valueOf(value)).append(separator);
		}
		double total = rows.total(true);
		if ((flags & 8) != 0 && !Double.isNaN(value) && total > 0)
			text.append(Math.round(Math.abs(value) * 100 / total)).append('%').append(separator);
		return text.length() == 0 ? "" : text.substring(0, text.length() - separator.length());
	}

	/**
	 * Puts in at the centre of point i's label of size w by h at position (1 outside end, 2
	 * inside end, 3 centre, 4 inside base, 5 to 8 above, below, left and right of the point;
	 * automatic: right of a line's point, the centre of a stacked bar, else outside end).
	 */
	void placeLabel(int i, short position, int w, int h, Point2 at)
	{
		Box b = getOutline(i).getBounds();
		boolean up = getParentSeries().transposed;
		int gap = 3, dx = 0, dy = 0;
		short type = rows.getChartType();
		if (position == 0 || position == 9)
			position = (short) (type == 1 || type == 8 ? 8 : getLayout() != null && getLayout().getStacking() != 0 ? 3 : 1);
		if (position == 5 || position == 6)
			dy = (position == 5 ? -1 : 1) * (b.height / 2 + gap + h / 2);
		else if (position == 7 || position == 8)
			dx = (position == 7 ? -1 : 1) * (b.width / 2 + gap + w / 2);
		else if (position != 3)
		{
			// along the value axis, to the value's end (the base's for inside base), outside
			// the box for outside end, else inside it
			int side = (rows.getValue(i, false) < 0) == (position == 4) ? -1 : 1, out = position == 1 ? 1 : -1;
			if (up)
				dy = side * (b.height / 2 + out * (gap + h / 2));
			else
				dx = -side * (b.width / 2 + out * (gap + w / 2));
		}
		at.column = b.getCenterX() + dx;
		at.row = b.getCenterY() + dy;
	}

	// point drawing; a kind of series that keeps boxes of its own overrides these

	/** Grows bounds to cover what the series draws beyond its outlines; nothing here. */
	public void extendBounds(Box bounds)
	{
	}

	public void paint(AbstractCanvas canvas)
	{
		paintContent(canvas);
	}

	/** Lays the points out; here they are laid out by the shape passes alone. */
	public void layout(AbstractCanvas canvas)
	{
	}

	/** The outline of point item. */
	public PointList getOutline(int item)
	{
		return getPoints(item);
	}

	/** The outline of the band through the points; empty for a series without one. */
	public PointList getBandOutline()
	{
		return new PointList(0);
	}

	/** Reports the point the visitor's point lies on. */
	void findTarget(BandVisitor visitor)
	{
		visitContent(visitor);
	}

	/** Reports the point whose outline holds the visitor's point. */
	void selectAt(BandVisitor visitor)
	{
		visitContent(visitor);
	}

	/** Draws the borders of the points; the outlines here have none of their own. */
	void drawBorders(AbstractCanvas canvas)
	{
	}

	public void addToRegion(Region region)
	{
		for (int i = 0; i < getCount(); i++)
			addToRegion(region, i);
	}

	public void addToRegion(Region region, int item)
	{
		BandVisitor.addPoints(region, getOutline(item));
	}

	/** Answers the visitor with target. */
	void report(BandVisitor visitor, Object target)
	{
		visitor.setResult(target);
	}

	/** What a hit on point index stands for: the point's name. */
	SeriesName getItemTarget(int index)
	{
		return getSeriesName(index);
	}

	/** The category cell of column index. */
	CellBase getColumn(int index)
	{
		return (CellBase) categories.get(index);
	}

	/** The marker of point index: its own, else the series'. */
	CellBorder.Marker getMarker(int index)
	{
		return getDataPoint(index).getEffectiveValueRange().getMarker(getKind());
	}

	/** The chart group whose layout (stacking) the series is drawn with. */
	ChartGroup getLayout()
	{
		return rows.getChartGroup();
	}

	/** True when the points are joined: the series' line is shown. */
	boolean isConnected()
	{
		return rows.isFilled();
	}

	/**
	 * The colour the series is drawn in, as the canvas takes it: its own solid fill (as a file
	 * gives it) or area colour, else the automatic one, the palette's chart fill for its index
	 * (entries 24 to 31).
	 */
	int getFillColor()
	{
		return fillColorOf(rows);
	}

	/**
	 * The colour of the series' line (a:ln) as the canvas takes it: its own, else automatic;
	 * -1 where it has no line.
	 */
	int getLineColor(int automatic)
	{
		com.mirafen.format.LineFormat line = rows.format.getLine();
		com.mirafen.border.PaletteColor color = line.getColor();
		if (line.isNone())
			return -1;
		return line.isAutomatic() || color == null || color.isAuto() ? automatic
			: color.value();
	}

	/** The width of the series' line in pixels (its EMU in twips, 635 each), 1 where automatic. */
	int getLineWidth(AbstractCanvas canvas)
	{
		int width = rows.format.getLine().getWidth();
		return width > 0 ? Math.max(1, canvas.toDevicePixelsX(width / 635)) : 1;
	}

	/** The colour series rows are drawn in (see getFillColor); the legend shows it too. */
	static int fillColorOf(CellRows rows)
	{
		return fillColorOf(rows.format, 24 + rows.getStyleIndex() % 8);
	}

	/** The colour of a series' or point's own fill or area colour, else the automatic one. */
	static int fillColorOf(ChartDataPoint point, int automatic)
	{
		com.mirafen.format.FillFormat fill = point.getFill();
		com.mirafen.border.PaletteColor color = fill.isSolid() && !fill.isAutomatic() ? fill.getForeground() : null;
		CellAlignment format = point.alignment;
		if (color == null && !format.isAutomatic())
			color = format.getColor();
		if (color != null)
			return color.value();
		return automatic;
	}

	/** Takes the pen of item's border for the segments drawn next. */
	void applySeriesStyle(AbstractCanvas canvas, SeriesItem item)
	{
		CellBorder border = item.getBorder();

		if (border != null)
			canvas.setPenMode(border.colorH.getIndex());
	}

	// series membership

	SeriesCollection getParentSeries()
	{
		return (SeriesCollection) getParent();
	}

	/** The scale the series' categories are placed on. */
	AxisScale getCategoryScale()
	{
		return getParentSeries().getStartEdge(rows);
	}

	/** The scale the series' values are placed on. */
	AxisScale getValueScale()
	{
		return getParentSeries().getEndEdge(rows);
	}

	/** The pixel across of a point: the middle of its category's cell, or its x value on a value x axis. */
	int pointPixel(int point)
	{
		SeriesCollection plot = getParentSeries();
		return plot.categoryPixel(plot.getFirst().primary.metrics instanceof ValueAxis ? rows.getCategory(point) : point + 0.5);
	}

	// point operations

	LineSegmentShape getPointAt(int n)
	{
		return (LineSegmentShape) pointList.get(n);
	}

	int getPointCount()
	{
		return pointList == null ? 0 : pointList.size();
	}

	// bar operations

	ErrorBarShape getBar(int i)
	{
		return (ErrorBarShape) barList.get(i);
	}

	int getBarCount()
	{
		return barList == null ? 0 : barList.size();
	}

	// scale operations

	int toPixel(AxisScale axis, CellPosition position, int n)
	{
		// Point n stands in the middle of its category, where the series views place it.
		return axis.toPixel(n + 0.5, false);
	}

	AxisScale getPrimaryScale()
	{
		return getParentSeries().getStartEdge(rows);
	}

	AxisScale getSecondaryScale()
	{
		return getParentSeries().getEndEdge(rows);
	}

	// shape operations

	void layoutBarShapes(AbstractCanvas g)
	{
		if (isVisible())
		{
			int ii;

			ii = getBarCount();

			if (ii > 0)
			{
				int i;
				SeriesCollection series;
				AxisScale primary, secondary;
				boolean up;

				series = getParentSeries();
				primary = series.getStartEdge(rows);
				secondary = series.getEndEdge(rows);
				up = series.transposed;

				for (i = 0; i < ii; i++)
				{
					ErrorBarShape item;
					int j, jj;
					int itemPrimary;
					ErrorBars positions;
					boolean horizontal;
					boolean capped;
					int arrow;

					item = getBar(i);

					positions = item.bars;

					horizontal = positions.isXDirection();

					capped = positions.hasEndCap();

					// Cap half-length is half of percentBase in pixels; 0 when uncapped.
					arrow = capped ? g.toPixels(positions.getPercentBase() / 2) : 0;

					CellPositions points;

					points = positions.getPoints();
					// bars that are off, or have no points worked out, draw nothing
					jj = positions.isEnabled() && points != null ? points.size() : 0;

					item.resize(jj);

					for (j = 0; j < jj; j++)
					{
						CellPosition position;
						int dist, dist2;

						position = points.get(j);

						dist = toPixel(primary, position, j);
						dist2 = secondary.toPixel(position.getSecondary(), false);

						// A horizontal bar runs on the primary scale out to its end value, with
						// the cap across that end. When transposed, x and y argument order swaps.
						if (horizontal)
						{
							itemPrimary = primary.toPixel(position.getEnd(), false);

							if (up)
							{
								item.setBar(j, dist, dist2, itemPrimary, dist2);

								if (capped)
									item.setCap(j, itemPrimary, dist2 - arrow, itemPrimary, dist2 + arrow);
							}
							else
							{
								item.setBar(j, dist2, dist, dist2, itemPrimary);

								if (capped)
									item.setCap(j, dist2 - arrow, itemPrimary, dist2 + arrow, itemPrimary);
							}
						}
						else
						{
							itemPrimary = secondary.toPixel(position.getEnd(), false);

							if (up)
							{
								item.setBar(j, dist, dist2, dist, itemPrimary);

								if (capped)
									item.setCap(j, dist - arrow, itemPrimary, dist + arrow, itemPrimary);
							}
							else
							{
								item.setBar(j, dist2, dist, itemPrimary, dist);

								if (capped)
									item.setCap(j, itemPrimary, dist - arrow, itemPrimary, dist + arrow);
							}
						}
					}
				}
			}
		}
	}

	void layoutLineShapes(AbstractCanvas g)
	{
		if (isVisible())
		{
			int ii;

			ii = getPointCount();

			if (ii > 0)
			{
				int i;
				SeriesCollection series;
				AxisScale primary, secondary;
				boolean up;
				int seriesCount;
				int defaultSeries;

				series = getParentSeries();
				primary = series.getStartEdge(rows);
				secondary = series.getEndEdge(rows);
				up = series.transposed;

				// default series

				seriesCount = primary.getTickCount();
				// Curves are sampled at the tick count, kept within 2 to 20; straight lines use 1.
				seriesCount = DoubleCodec.clamp(2, seriesCount, 20);
				defaultSeries = 1;

				for (i = 0; i < ii; i++)
				{
					LineSegmentShape point;
					ColumnData lines;
					int points;
					CellPositions positions;

					point = getPointAt(i);

					lines = point.data;
					points = lines.isCurve() ? seriesCount : defaultSeries;

					positions = lines.getPositions(points);

					if (positions != null)
					{
						int j, jj;
						int itemSecondaryFrom, itemPrimary, itemSecondary, itemPrimaryPrevious;

						jj = positions.size();

						// jj positions make jj-1 segments.
						point.resize(jj - 1, points);

						itemPrimary = itemSecondary = itemPrimaryPrevious = 0;

						for (j = 0; j < jj; j++)
						{
							CellPosition position;

							position = positions.get(j);

							// category k (from 1) stands in the middle of the scale's cell k - 1
							itemSecondaryFrom = primary.toPixel(position.getPrimary() - 0.5, false);

							itemPrimary = secondary.toPixel(position.getSecondary(), false);

							// When not transposed, the pair swaps so the first coordinate is the
							// secondary pixel.
							if (!up)
							{
								int swap;

								swap = itemSecondaryFrom;
								itemSecondaryFrom = itemPrimary;
								itemPrimary = swap;
							}

							// segment from the previous position to this one
							if (j > 0)
							{
								point.setSegment(j - 1, itemSecondary, itemPrimaryPrevious, itemSecondaryFrom, itemPrimary);
							}

							itemSecondary = itemSecondaryFrom;
							itemPrimaryPrevious = itemPrimary;
						}
					}
					else
						point.resize(0, 0);
				}
			}
		}
	}

}
