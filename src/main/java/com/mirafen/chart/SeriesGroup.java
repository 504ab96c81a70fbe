/*
 * A group of BandItems along one band. It owns a growable store of items, a draw buffer holding
 * their layout format, and an offset and margin that place it after the band's earlier groups.
 * attachChildren sets the group's index, format and item count, and layoutAt then places the
 * items, trying rotations when autofit applies. updateLayout either hit-tests the items for a
 * visitor or draws them. Each group's offset is built from the previous group's offset and margin,
 * so groups have to be laid out in index order.
 */
package com.mirafen.chart;

import com.mirafen.border.AbstractCanvas;
import com.mirafen.border.Box;
import com.mirafen.border.CellFormat2;
import com.mirafen.border.Point2;
import com.mirafen.core.ObjectStore;

public class SeriesGroup
{
	// members

	Band parent;
	GridSheet layout;
	int index;
	Point2 margin;
	int offset;
	private ObjectStore items;
	private DrawContext buffer;

	// constructor

	SeriesGroup(Band parent)
	{
		this.parent = parent;
		layout = parent.sheet;
		items = new ObjectStore(BandItem.class);
		margin = new Point2();
		buffer = new DrawContext();
	}

	// item drawing

	public void drawAll(Box bounds)
	{
		// Grows bounds to the union of every item's box; nothing is drawn here.
		int i = getCount();

		while (i-- > 0)
		{
			BandItem item;

			item = getItem(i);
			bounds.unionWith(item);
		}
	}

	/**
	 * The two arguments are used as a point: updateLayout passes the visitor's x and y. The result
	 * is true at the first item that contains it.
	 */
	public boolean hasItemAt(int setMode, int width)
	{
		int i = getCount();

		while (i-- > 0)
		{
			BandItem item;

			item = getItem(i);

			if (item.contains(setMode, width))
				return true;
		}

		return false;
	}

	public void updateLayout(AbstractCanvas g, BandVisitor iterator)
	{
		// A null canvas means a hit-test pass. The parent band is selected only when nothing was
		// found earlier and some item holds the point.
		if (g == null)
		{
			if (!iterator.isFound())
				if (hasItemAt(iterator.x, iterator.y))
					iterator.select(parent);
		}
		else
		{
			Band parent;

			// update the band points

			parent = this.parent;

			// The band's points are updated before the items draw with the shared buffer.
			layout.updatePoints(g, parent.getParentNode());

			// draw items

			int i, ii;

			ii = getCount();

			for (i = 0; i < ii; i++)
			{
				BandItem item;
				item = getItem(i);
				item.drawItem(g, buffer);
			}
		}
	}

	// item management

	public BandItem getItem(int n)
	{
		return (BandItem) items.get(n);
	}

	public int getCount()
	{
		return items.size();
	}

	// accessors

	// get edge

	void placeEdges(Point2 startEdge, Point2 endEdge, int start, int end, boolean reversed)
	{
		// fillsCell works on columns, otherwise rows; reversed picks the edge (startEdge or endEdge) and the sign.
		// Example: offset 10, margin.column 4, start 100 gives endEdge.column 114 if reversed, else
		// startEdge.column 86.
		if (parent.fillsCell)
		{
			int i;

			// column

			i = offset + margin.column;

			if (reversed)
				endEdge.column = start + i;
			else
				startEdge.column = start - i;
		}
		else
		{
			int i;

			// row

			i = offset + margin.row;

			// Rows mirror the column case. With offset 10, margin.row 4 and end 50, reversed gives
			// startEdge.row 36, otherwise endEdge.row 64.
			if (reversed)
				startEdge.row = end - i;
			else
				endEdge.row = end + i;
		}
	}

	int minSpacing()
	{
		int answer;
		boolean column;
		int i;

		answer = Integer.MAX_VALUE;

		// Labels stand side by side along a band that runs across, one above the other along an
		// upright (fillsCell) band.
		column = !parent.fillsCell;

		// Each item with text is compared with the next one with text; with fewer than two such
		// items Integer.MAX_VALUE is returned.
		i = getCount();

		BandItem next = null;

		while (i-- > 0)
		{
			BandItem item;
			int spacing;

			item = getItem(i);

			if (item.content == null)
				continue;

			if (next == null)
			{
				next = item;
				continue;
			}

			if (column)
				spacing = item.horizontalGap(next);
			else
				spacing = item.verticalGap(next);

			answer = Math.min(answer, spacing);
			next = item;
		}

		return answer;
	}

	// child management

	void attachChildren(int index, int i)
	{
		int ii;
		CellFormat2 original;

		this.index = index;

		// configure buffer

		original = parent.getParentNode().getLayoutProps();

		// The first group uses the band's layout format as it stands. Later groups work on a copy
		// with auto-rotation off and rotation code 2 for an upright band, else 0, so later groups
		// never autofit in layoutAt.
		if (isFirst())
			buffer.setFormat(original);
		else
		{
			CellFormat2 format;

			format = buffer.copyFormat(original);
			format.setAutoRotation(false);
			format.setRotationCode((byte) (parent.fillsCell ? 2 : 0));
		}

		// count

		ensureCount(i);
		// Every item, old or new, is told the group index and its own position in the group.
		ii = getCount();

		for (i = 0; i < ii; i++)
		{
			BandItem item;

			item = getItem(i);
			item.layoutAt(this.index, i);
		}
	}

	void refreshItems()
	{
		int i, ii;

		ii = getCount();

		for (i = 0; i < ii; i++)
		{
			BandItem item;

			item = getItem(i);

			item.advanceSpan(index);
		}
	}

	// layout

	void layoutAt(AbstractCanvas g, boolean main)
	{
		boolean autofit;
		CellFormat2 format;

		format = buffer.getFormat();

		autofit = true;
		autofit &= main;
		autofit &= format.isAutoRotation();

		if (autofit)
		{
			if (parent.isSplittable())
			{
				boolean done;
				int rotation;
				int maximum, delta;

				rotation = 0;
				done = false;
				maximum = layout.minLabelGap;
				delta = layout.rotationStep;

				// Rotation starts at 0 and rises by rotationStep, laying the children out again
				// each time, until neighbouring items are at least minLabelGap apart or 90 is
				// reached. With a step of 15 that is at most seven passes: 0, 15, 30, 45, 60, 75,
				// 90.
				do
				{
					format.setRotation(rotation);

					layoutChildren(g, main);

					// break conditions

					if (rotation == 90)
						done = true;
					else if (minSpacing() >= maximum) // no overlap
						done = true;
					else
						rotation += delta;
				}
				while (!done);
			}
			else
			{
				// unrotated

				format.setRotation(0);
				layoutChildren(g, main);
			}
		}
		else
		{
			// ordinary

			layoutChildren(g, main);
		}
	}

	private void layoutChildren(AbstractCanvas g, boolean flag)
	{
		int i, ii;
		int pixel;
		int delta;

		// The first group starts at the band's inset. A later one starts at the previous offset
		// plus that group's margin along the band (column when upright, else row) plus the inset.
		// For example, offset 20, margin 12 and inset 3 give 35.
		pixel = parent.computeInset(g);

		// get offset

		if (isFirst())
			offset = pixel;
		else
		{
			SeriesGroup previous;
			Point2 point;

			previous = getPrevious();
			point = previous.margin;

			delta = parent.fillsCell ? point.column : point.row;

			offset = previous.offset + delta + pixel;
		}

		// layout children

		ii = getCount();

		if (flag)
		{
			// In the main pass, the first group places its first item and aligns the rest after
			// that item's width and height. Later groups place each item on its own.
			if (isFirst())
			{
				if (ii > 0)
				{
					BandItem item, item2;

					item = getItem(0);
					item.place();

					for (i = 1; i < ii; i++)
					{
						item2 = getItem(i);
						item2.alignAfter(item.width, item.height);
					}
				}
			}
			else
			{
				for (i = 0; i < ii; i++)
				{
					BandItem item;

					item = getItem(i);
					item.place();
				}
			}

			// reset margin

			Point2 point = margin;
			// The margin is cleared before the buffer's content is drawn and each item accumulates
			// into it.
			point.row = 0;
			point.column = 0;

			// draw box

			parent.sizer.drawContent(buffer);

			// update
			for (i = 0; i < ii; i++)
			{
				BandItem item;

				item = getItem(i);
				item.accumulate(g, buffer);
			}
		}

		// draw items

		for (i = 0; i < ii; i++)
		{
			BandItem item;

			item = getItem(i);
			// Alignment to the canvas runs on every pass, main or not.
			item.alignTo(g);
		}
	}

	private SeriesGroup getPrevious()
	{
		// Valid only when index is above 0; layoutChildren calls it only after isFirst is false.
		return parent.getCell(index - 1);
	}

	private boolean isFirst()
	{
		return index == 0;
	}

	// node operations

	private void ensureCount(int i)
	{
		int ii;

		ii = getCount();

		// New BandItems fill only the slots from the old count up to the new one.
		if (ii != i)
		{
			int i2;

			// resize
			items.setSize(i, true);

			// fill
			for (i2 = ii; i2 < i; i2++)
			{
				BandItem item;

				item = new BandItem(this);
				items.set(i2, item);
			}
		}
	}
}
