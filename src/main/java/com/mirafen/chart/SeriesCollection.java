package com.mirafen.chart;

import com.mirafen.border.AbstractCanvas;
import com.mirafen.border.Box;
import com.mirafen.border.ImageMap;
import com.mirafen.border.Point2;
import com.mirafen.border.Rect;
import com.mirafen.core.NodeArray;

/**
 * One CellSplitter per category, except category 1, which shares series 0.
 */
class SeriesCollection extends SheetPrinter
{
	// members

	private NodeArray seriesList;

	/** True unless the chart is a bar chart (type 4): the categories run across, the series'
	 *  bands are stacked down the plot and share its width; set by rebuild. */
	boolean transposed;

	// constructor

	SeriesCollection(GridSheet layout)
	{
		super(layout);

		seriesList = new NodeArray(CellSplitter.class);
	}

	// bounds operations

	@Override
	public void applyBounds(Box aabb)
	{
		int i;

		super.applyBounds(aabb);

		i = getSeriesCount();

		while (i-- > 0)
		{
			CellSplitter series;

			series = getSeries(i);
			series.addBounds(aabb);
		}
	}

	@Override
	public boolean supports(short flag)
	{
		boolean answer;

		answer = false;

		// Flags 0–4, 8 and 9 match the types createSeries builds; any flag is refused once the
		// chart has depth.
		if (flag == 0 || flag == 1 || flag == 2)
			answer |= true;

		if (flag == 3)
			answer |= true;

		if (flag == 4)
			answer |= true;

		if (flag == 8)
			answer |= true;

		if (flag == 9)
			answer |= true;

		return answer && !hasDepth();
	}

	// factory operations

	@Override
	public ChartSeries createSeries(short type)
	{
		ChartSeries series;

		// Unknown types yield null, which callers must handle.
		switch (type)
		{
			case 0:
			case 4:
				series = new StandardSeries(grid);
				break;
			case 1:
			case 8:
				series = new CellRangeGroup(grid);
				break;
			case 2:
				series = new LayeredSeries(grid);
				break;
			case 3:
				series = new ShapedSeries(grid);
				break;
			case 9:
				series = new ColumnSeries(grid);
				break;
			case 6:
			case 7:
				series = new PieSeries(grid);
				break;
			default:
				series = null;
		}

		return series;
	}

	// draw operations

	@Override
	public void renderPlotContent(AbstractCanvas g, BandVisitor layout)
	{
		// A visitor pass tests the series' points; painting draws the grid lines and tick marks,
		// then the axis parts (lines and tick labels) before the series of stacked types (1, 8, 9)
		// and over the series of the others (a pie or doughnut has none); then the error bars and
		// the series' lines.
		if (g == null)
		{
			renderChildContent(g, layout);
			return;
		}
		boolean axes = hasContent() && !isRound();
		boolean stacked = isStacked();
		if (axes)
			paintAxes(g);
		if (axes && stacked)
			applyEach(g, layout);
		int i, ii;
		ii = childCount();
		for (i = 0; i < ii; i++)
		{
			BarSeries axisGroup;

			axisGroup = getAxisGroup(i);
			if (axisGroup != null && axisGroup.isVisible())
				axisGroup.paint(g);
		}
		setLineColor(g, 23);
		if (axes && !stacked)
			applyEach(g, layout);
		setLineColor(g, 8);
		applyGroups(g, layout);
		applyGroupsPost(g, layout);
		renderChildOverlays(g, layout);
		renderLabels(g, layout);
	}

	// series management

	@Override
	public void rebuild()
	{
		int i, ii;
		CategorySet categories;
		CellSplitter series;
		int count;
		int previous;

		super.rebuild();

		transposed = getChartType() != 4;

		// resize

		categories = getCategories();

		ii = categories.getCount();

		// Category 1 has no series of its own: 3 categories give 2 series, 1 gives 1, 0 gives 0.
		if (ii <= 1)
			count = ii;
		else
			count = ii - 1;

		previous = getSeriesCount();

		if (previous != count)
		{
			int i2;

			// resize

			seriesList.setSize(count, true);

			// construct

			for (i2 = previous; i2 < count; i2++)
			{
				series = new CellSplitter(grid);

				seriesList.set(i2, series);
			}
		}

		// Series 0 uses a tertiary scale only when category 1 exists (a plot without axis groups
		// has no series 0).
		if (count > 0)
			getFirst().setTertiary(ii > 1);

		// cleanup; category 1 is not mapped to a series of its own

		for (i = 0; i < count; i++)
		{
			int i2;

			series = getSeries(i);
			// Series 0 maps to category 0 and series i > 0 to category i+1, e.g. series 1 to
			// category 2. getSeriesFor inverts this.
			i2 = i != 0 ? i + 1 : 0;
			series.bindCell(categories.getRows(i2));
		}
	}

	/** The plot has content once it has series views and every axis pane has room on both of
	 *  its axes. */
	@Override
	public boolean hasContent()
	{
		int i, ii;
		boolean answer;

		answer = false;

		for (i = 0; i < childCount(); i++)
			answer |= getAxisGroup(i) != null;

		ii = getSeriesCount();

		for (i = 0; i < ii; i++)
		{
			CellSplitter series;

			series = getSeries(i);

			answer &= series.hasContent();
		}

		return answer;
	}

	@Override
	public void renderImage(AbstractCanvas g)
	{
		// The plot takes the chart's plot area. Its axis panes are measured and arranged with
		// their axis parts, which scale themselves to the series data; once every pane has room,
		// the axes are laid out and each series view places its points, error bars and lines
		// against them.
		grid.getPlotArea().update();
		Box area = grid.plotBounds;
		setBounds(area.originX, area.originY, area.width, area.height);

		layoutBars(g);

		if (getChartType() == 11)
			paintRadar(g);

		if (hasContent())
		{
			layoutAxes(g);

			int i, ii;

			ii = getSeriesCount();

			for (i = 0; i < ii; i++)
			{
				CellSplitter series;

				series = getSeries(i);
				series.layoutContent(g);
			}

			BandMetrics values = getFirst().secondary.metrics;
			valueMin = values.minimum;
			valueMax = values.maximum;

			ii = childCount();

			for (i = 0; i < ii; i++)
			{
				BarSeries axisGroup;

				axisGroup = getAxisGroup(i);
				if (axisGroup == null)
					continue;

				axisGroup.applyBounds(getFirst().extent);
				axisGroup.layout(g);
			}

			drawGroups(g);
			finishGroups(g);
		}
	}

	/**
	 * A radar (type 11), as the sections of the first series' SectionSet lay it out: a spoke a
	 * category with its label, a ring a step of the scale, and a closed line through each series'
	 * values in its colour.
	 */
	private void paintRadar(AbstractCanvas g)
	{
		CellRange group = grid.getPlotArea().getAssignedGroup(0);
		SectionSet set = ((SectionModel) grid.getModel()).getSectionSet(0);
		if (group == null || group.getYAxis() == null || group.getYAxis().getData() == null)
			return;
		set.applyBounds(this);
		set.updateSections(group.getYAxis());
		set.layoutSections(g);
		set.drawSections(g);
		setLineColor(g, 22);
		set.paintSections(g, null);
		set.paintSectionBorders(g, null);
		setLineColor(g, 8);
		set.paintSectionText(g, null);
		Point2 from = new Point2(), to = new Point2();
		for (int s = 0; s < grid.getPlotArea().getSeriesCount(); s++)
		{
			CellRows rows = grid.getPlotArea().getSeriesAt(s);
			setLineColor(g, rows.getFillColor() != 0 ? rows.getFillColor() : 24 + rows.getStyleIndex() % 8);
			int n = Math.min(rows.getCount(), set.getSectionCount());
			for (int i = 0; i < n; i++)
			{
				set.getSection(i).locate(from, rows.getValue(i, true), false);
				set.getSection((i + 1) % n).locate(to, rows.getValue((i + 1) % n, true), false);
				g.drawLine(from.column, from.row, to.column, to.row);
			}
		}
	}

	/** The value scale of the primary pane: minimum and maximum, set by renderImage. */
	double valueMin, valueMax = 1;

	/** Where the bars and areas start: 0, kept within the value scale. */
	double valueBase()
	{
		return Math.max(valueMin, Math.min(valueMax, 0));
	}

	/** The pixel (x across, or y up for a bar chart) of a category position on the primary
	 *  pane's category axis; the first category's cell runs from 0 to 1. */
	int categoryPixel(double position)
	{
		return ((AxisScale) getFirst().primary.sizer).toPixel(position);
	}

	/** The pixel (y up, or x across for a bar chart) of a value, within the primary pane. */
	int valuePixel(double value)
	{
		return ((AxisScale) getFirst().secondary.sizer).toPixel(value, true);
	}

	/** The size of one category's cell along the category axis. */
	int categorySize()
	{
		Band categories = getFirst().primary;
		return categories.getCount() > 0 ? categories.getSpan() / categories.getCount() : 0;
	}

	/**
	 * Paints the value axis' major grid lines, where it has them, at the major unit in their line
	 * colour (silver where automatic) and the tick marks on the axis lines of the primary pane,
	 * and leaves the pen in the axis colour.
	 */
	private void paintAxes(AbstractCanvas g)
	{
		CellSplitter pane = getFirst();
		Box inner = pane.extent;
		BandMetrics values = pane.secondary.metrics;
		int categories = pane.primary.getCount();
		FormattedCell grid = pane.secondary.model.getMajorGridlines();
		com.mirafen.format.LineFormat line = grid.getFormat().getShapeLine();
		com.mirafen.border.PaletteColor color = line.isAutomatic() ? null : line.getColor();
		setLineColor(g, color == null ? 22 : color.value());
		for (int k = 1; grid.isVisible() && !line.isNone() && k < values.count(); k++)
		{
			int p = valuePixel(values.getEntry(k));
			if (transposed)
				g.drawLine(inner.originX, p, inner.getRight(), p);
			else
				g.drawLine(p, inner.originY, p, inner.getBottom());
		}
		setLineColor(g, 23);
		// each axis line lies where the other axis crosses it (CellSplitter.arrange)
		int valueLine = transposed ? pane.secondary.bounds.x1 : pane.secondary.bounds.y1;
		int categoryLine = transposed ? pane.primary.bounds.y1 : pane.primary.bounds.x1;
		for (int k = 0; k < values.count(); k++)
		{
			int p = valuePixel(values.getEntry(k));
			if (transposed)
				g.drawLine(valueLine - 3, p, valueLine, p);
			else
				g.drawLine(p, valueLine, p, valueLine + 3);
		}
		// a value x axis (scatter) has its ticks at its values
		boolean xValues = pane.primary.metrics instanceof ValueAxis;
		for (int i = 0; i <= categories - (xValues ? 1 : 0); i++)
		{
			int p = categoryPixel(xValues ? pane.primary.metrics.getEntry(i) : i);
			if (transposed)
				g.drawLine(p, categoryLine, p, categoryLine + 3);
			else
				g.drawLine(categoryLine - 3, p, categoryLine, p);
		}
	}

	/** Lines and text are drawn in the palette colour index, as fill and as pen. */
	static void setLineColor(AbstractCanvas g, int index)
	{
		g.setColor(1, 0, index);
		g.setPenMode(index);
	}

	/**
	 * Limits drawing on g to box until the matching attach; the pair brackets the refresh of a
	 * series' parts.
	 */
	void detach(AbstractCanvas g, Box box)
	{
		g.drawRectPos(box.originX, box.originY, box.width, box.height);
	}

	/** Ends the limit that detach set. */
	void attach(AbstractCanvas g, Box box)
	{
		g.endLayer();
	}

	@Override
	public void collectHotAreas(AbstractCanvas g)
	{
		Rect area;
		int i, ii;

		clearHotAreas();

		// acquireRect must be paired with releaseRect; one area collects every series' hot area
		// and is added once.
		area = layout.acquireRect();

		ii = getSeriesCount();

		for (i = 0; i < ii; i++)
		{
			CellSplitter series;

			series = getSeries(i);
			series.registerHotArea(g, area);
		}

		addHotArea(area);
		layout.releaseRect();
	}

	@Override
	void addImageMaps(AbstractCanvas g)
	{
		int i, ii;

		// add image maps

		ii = getSeriesCount();

		for (i = 0; i < ii; i++)
		{
			CellSplitter series;
			Box aabb;
			ImageMap map;

			series = getSeries(i);

			aabb = series.extent;
			map = g.getImageMaps().add(ChartElementType.AXES);
			map.addItem(aabb);
			// Each map is tagged with its series index.
			map.setIndex(i);
		}

		// base

		super.addImageMaps(g);
	}

	CellSplitter getSeries(int n)
	{
		return (CellSplitter) seriesList.get(n);
	}

	int getSeriesCount()
	{
		return seriesList.size();
	}

	int indexOf(CellSplitter series)
	{
		return seriesList.indexOf(series);
	}

	CellSplitter getSeriesFor(CellRows category)
	{
		int tuple;
		int index;

		tuple = category.getRangeIndex();

		// Range index 0 or 1 goes to series 0; k >= 2 goes to series k-1.
		index = tuple > 1 ? tuple - 1 : 0;

		return getSeries(index);
	}

	/** The series view at n, or null for the plain child of a type without one. */
	BarSeries getAxisGroup(int n)
	{
		return children.get(n) instanceof BarSeries ? (BarSeries) children.get(n) : null;
	}

	CellSplitter getFirst()
	{
		return getSeries(0);
	}

	@Override
	Box getPrimaryTarget()
	{
		Box answer;

		// A single series gives its own extent; otherwise the whole collection is the target.
		if (getSeriesCount() != 1)
			answer = this;
		else
		{
			CellSplitter series;

			series = getFirst();
			answer = series.extent;
		}

		return answer;
	}

	@Override
	Box getTargetFor(CellRows category)
	{
		Box answer;
		CellSplitter series;

		// A plot without axis groups is its own target.
		if (getSeriesCount() == 0)
			return this;

		if (category != null)
			series = getSeriesFor(category);
		else
			series = getFirst();

		answer = series.extent;

		return answer;
	}

	AxisScale getStartEdge(CellRows category)
	{
		AxisScale answer;
		CellSplitter series;

		series = getSeriesFor(category);
		answer = (AxisScale) series.primary.sizer;

		return answer;
	}

	AxisScale getEndEdge(CellRows category)
	{
		AxisScale answer;
		CellSplitter series;

		series = getSeriesFor(category);

		// Category 1 uses series 0's tertiary scale; all others use their series' secondary scale.
		answer = (AxisScale) (category.getRangeIndex() != 1 ? series.secondary : series.tertiary).sizer;

		return answer;
	}

	// apply operations

	private void applyEach(AbstractCanvas g, BandVisitor iterator)
	{
		int i, ii;

		ii = getSeriesCount();

		for (i = 0; i < ii; i++)
		{
			CellSplitter series;

			series = getSeries(i);

			series.visitItems(g, iterator);
		}
	}

	private void applyLater(AbstractCanvas g, BandVisitor iterator)
	{
		int i, ii;

		ii = getSeriesCount();

		for (i = 0; i < ii; i++)
		{
			CellSplitter series;

			series = getSeries(i);
			series.visitLast(g, iterator);
		}
	}

	private void applyEachFlag(AbstractCanvas g, BandVisitor iterator, boolean flag)
	{
		int i, ii;

		ii = getSeriesCount();

		for (i = 0; i < ii; i++)
		{
			CellSplitter series;

			series = getSeries(i);
			series.visitLayer(g, iterator, flag);
		}
	}

	private void applyFirst(AbstractCanvas g, BandVisitor iterator)
	{
		int i, ii;

		ii = getSeriesCount();

		for (i = 0; i < ii; i++)
		{
			CellSplitter series;

			series = getSeries(i);
			series.visitFirst(g, iterator);
		}
	}

	private void applyGroups(AbstractCanvas g, BandVisitor iterator)
	{
		int i, ii;

		ii = childCount();

		for (i = 0; i < ii; i++)
		{
			BarSeries axisGroup;

			axisGroup = getAxisGroup(i);
			if (axisGroup != null)
				axisGroup.drawBars(g, iterator);
		}
	}

	private void applyPost(AbstractCanvas g, BandVisitor iterator)
	{
		int i, ii;

		ii = getSeriesCount();

		for (i = 0; i < ii; i++)
		{
			CellSplitter series;

			series = getSeries(i);
			series.visitPost(g, iterator);
		}
	}

	private void applyGroupsPost(AbstractCanvas g, BandVisitor iterator)
	{
		int i, ii;

		ii = childCount();

		for (i = 0; i < ii; i++)
		{
			BarSeries axisGroup;

			axisGroup = getAxisGroup(i);
			if (axisGroup != null)
				axisGroup.drawLabels(g, iterator);
		}
	}

	private boolean isStacked()
	{
		boolean answer;
		short chartType;

		chartType = getChartType();

		// Chart types 1, 8 and 9 count as stacked.
		answer = chartType == 1;
		answer |= chartType == 8;
		answer |= chartType == 9;

		return answer;
	}

	private boolean isRound()
	{
		short chartType;

		chartType = getChartType();

		// Chart types 6 (pie) and 7 (doughnut) are drawn without axes.
		return chartType == 6 || chartType == 7;
	}

	// point layout

	private void layoutBars(AbstractCanvas g)
	{
		int i, ii;
		int sum, position;
		Point2 offset;

		sum = sumWidths();

		ii = getSeriesCount();

		offset = layout.acquirePoint();

		offset.column = transposed ? originX : originY;

		offset.row = transposed ? getRight() : getBottom();

		position = transposed ? originY : getRight();

		for (i = 0; i < ii; i++)
		{
			CellSplitter series;
			int length, thickness;

			series = getSeries(i);

			length = series.secondary.model.getWeight();

			if (transposed)
			{
				// Share of the height, rounded half up: weight 2, height 300, sum 7 gives (600 +
				// 3) / 7 = 86. Transposed stacks downward from top; otherwise leftward from
				// getRight.
				thickness = (length * height + sum / 2) / sum;

				series.setBounds(originX, position, width, thickness);
				position += thickness;
			}
			else
			{
				thickness = (length * width + sum / 2) / sum;

				position -= thickness;

				series.setBounds(position, originY, thickness, height);
			}

			series.measure(g, offset);
		}

		// Arranging waits until every series is measured, so each sees the offset left by all of
		// them.
		for (i = 0; i < ii; i++)
		{
			CellSplitter series;

			series = getSeries(i);
			series.arrange(g, offset);
		}

		layout.releasePoint();
	}

	/** The categories of the plot the series are built for, one per axis group. */
	CategorySet getCategories()
	{
		return new CategorySet(grid.getPlot());
	}

	// axis layout

	/**
	 * Lays the parts of every series out again against the extent and spans that layoutBars gave
	 * them.
	 */
	private void layoutAxes(AbstractCanvas g)
	{
		int i, ii;

		ii = getSeriesCount();

		for (i = 0; i < ii; i++)
		{
			CellSplitter series;

			series = getSeries(i);
			series.primary.update(g);
			series.secondary.update(g);
			if (series.hasTertiary())
				series.tertiary.update(g);
		}
	}

	// group layout

	private void drawGroups(AbstractCanvas g)
	{
		int i, ii;

		ii = childCount();

		for (i = 0; i < ii; i++)
		{
			BarSeries axisGroup;

			axisGroup = getAxisGroup(i);
			if (axisGroup != null)
				axisGroup.layoutBarShapes(g);
		}
	}

	private void finishGroups(AbstractCanvas g)
	{
		int i, ii;

		ii = childCount();

		for (i = 0; i < ii; i++)
		{
			BarSeries axisGroup;

			axisGroup = getAxisGroup(i);
			if (axisGroup != null)
				axisGroup.layoutLineShapes(g);
		}
	}

	// gap calculation

	private int sumWidths()
	{
		int i, ii;
		int width;
		CategorySet categories;

		width = 0;

		categories = getCategories();
		ii = categories.getCount();

		i = ii;

		// Category 1 is skipped, matching the series mapping in rebuild.
		while (i-- > 0)
		{
			// category 1 is not mapped to a series of its own
			if (i == 1)
				continue;

			int length;

			length = categories.getRows(i).getWeight();
			width += length;
		}

		return width;
	}

}
