package com.mirafen.chart;

import com.mirafen.border.AbstractCanvas;

/**
 * The error bars of a series as drawn: for each point a bar from the value to its end and, when
 * the bars are capped, a cap across the end; laid out in pixels by BarSeries.
 */
class ErrorBarShape
{
	final BarSeries series;
	ErrorBars bars;

	/** x1, y1, x2, y2 of each bar and of each cap. */
	private int[] lines = new int[0];
	private int[] caps = new int[0];
	private boolean[] capped = new boolean[0];
	private int count;

	ErrorBarShape(BarSeries series)
	{
		this.series = series;
	}

	void setBars(ErrorBars bars)
	{
		this.bars = bars;
	}

	/** Makes room for count bars, none of them capped yet. */
	void resize(int count)
	{
		if (lines.length < count * 4)
		{
			lines = new int[count * 4];
			caps = new int[count * 4];
			capped = new boolean[count];
		}
		else
			java.util.Arrays.fill(capped, false);
		this.count = count;
	}

	int getCount()
	{
		return count;
	}

	void setBar(int i, int x1, int y1, int x2, int y2)
	{
		put(lines, i, x1, y1, x2, y2);
	}

	void setCap(int i, int x1, int y1, int x2, int y2)
	{
		put(caps, i, x1, y1, x2, y2);
		capped[i] = true;
	}

	private static void put(int[] a, int i, int x1, int y1, int x2, int y2)
	{
		int k = i * 4;
		a[k] = x1;
		a[k + 1] = y1;
		a[k + 2] = x2;
		a[k + 3] = y2;
	}

	/**
	 * Draws the bars and their caps, or, without a canvas, gives the error bars to a collecting
	 * visitor and to a picking one whose point lies on a bar or cap.
	 */
	void visit(AbstractCanvas g, BandVisitor visitor)
	{
		if (g != null)
		{
			for (int i = 0; i < count; i++)
			{
				int k = i * 4;
				g.drawLine(lines[k], lines[k + 1], lines[k + 2], lines[k + 3]);
				if (capped[i])
					g.drawLine(caps[k], caps[k + 1], caps[k + 2], caps[k + 3]);
			}
		}
		else if (visitor != null)
		{
			if (visitor.isCollecting())
				visitor.collect(this);
			else if (visitor.isPicking() && hits(visitor.x, visitor.y))
				visitor.setResult(bars);
		}
	}

	boolean hits(int x, int y)
	{
		for (int i = 0; i < count; i++)
		{
			int k = i * 4;
			if (nearSegment(x, y, lines[k], lines[k + 1], lines[k + 2], lines[k + 3]))
				return true;
			if (capped[i] && nearSegment(x, y, caps[k], caps[k + 1], caps[k + 2], caps[k + 3]))
				return true;
		}
		return false;
	}

	/** (x, y) lies within two pixels of the segment from (x1, y1) to (x2, y2). */
	static boolean nearSegment(int x, int y, int x1, int y1, int x2, int y2)
	{
		double dx = x2 - x1, dy = y2 - y1;
		double len2 = dx * dx + dy * dy;
		double t = len2 == 0 ? 0 : Math.max(0, Math.min(1, ((x - x1) * dx + (y - y1) * dy) / len2));
		double px = x1 + t * dx - x, py = y1 + t * dy - y;
		return px * px + py * py <= 4.0;
	}
}
