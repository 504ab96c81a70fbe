package com.mirafen.chart;

import com.mirafen.border.AbstractCanvas;

/**
 * The trendline of a series as drawn: a polyline of segments in pixels, laid out by BarSeries from
 * the positions of its ColumnData (sampled at a number of points for a curve, once for a line).
 */
class LineSegmentShape
{
	final BarSeries series;
	ColumnData data;

	/** x1, y1, x2, y2 of each segment. */
	private int[] segments = new int[0];
	private int count;
	private int samples;

	LineSegmentShape(BarSeries series)
	{
		this.series = series;
	}

	void setData(ColumnData data)
	{
		this.data = data;
	}

	/**
	 * Makes room for count segments; samples is the number of points the line was sampled at.
	 */
	void resize(int count, int samples)
	{
		if (segments.length < count * 4)
			segments = new int[count * 4];
		this.count = Math.max(count, 0);
		this.samples = samples;
	}

	int getSegmentCount()
	{
		return count;
	}

	int getSamples()
	{
		return samples;
	}

	void setSegment(int i, int x1, int y1, int x2, int y2)
	{
		int k = i * 4;
		segments[k] = x1;
		segments[k + 1] = y1;
		segments[k + 2] = x2;
		segments[k + 3] = y2;
	}

	/**
	 * Draws the segments, or, without a canvas, gives the trendline to a collecting visitor and
	 * to a picking one whose point lies on a segment.
	 */
	void visit(AbstractCanvas g, BandVisitor visitor)
	{
		if (g != null)
		{
			for (int i = 0; i < count; i++)
			{
				int k = i * 4;
				g.drawLine(segments[k], segments[k + 1], segments[k + 2], segments[k + 3]);
			}
		}
		else if (visitor != null)
		{
			if (visitor.isCollecting())
				visitor.collect(this);
			else if (visitor.isPicking() && hits(visitor.x, visitor.y))
				visitor.setResult(data);
		}
	}

	/** The point lies within two pixels of a segment. */
	boolean hits(int x, int y)
	{
		for (int i = 0; i < count; i++)
		{
			int k = i * 4;
			if (ErrorBarShape.nearSegment(x, y, segments[k], segments[k + 1], segments[k + 2], segments[k + 3]))
				return true;
		}
		return false;
	}
}
