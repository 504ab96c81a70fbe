/*
 * Abstract axis of an outline plot that turns values into screen points. A subclass supplies the
 * mapping from values to offsets along the axis and the choice of face vertices. This class
 * projects the axis start through the owning plot, passes it with the offset to placeOnAxis, and
 * projects the result into a Point2. Scratch rectangles, boxes and points come from the sheet
 * pool, and each obtain is paired with a release in reverse order.
 */
package com.mirafen.chart.outline;

import com.mirafen.border.AbstractCanvas;
import com.mirafen.border.Box;
import com.mirafen.border.Point2;
import com.mirafen.border.Rect;
import com.mirafen.border.Span;
import com.mirafen.chart.Band;
import com.mirafen.chart.BandPainter;
import com.mirafen.chart.ChartGroup;
import com.mirafen.chart.GridSheet;
import com.mirafen.chart.ZoomBase;
import com.mirafen.distribution.Geometry;
import com.mirafen.chart.outline.scene.Face;
import com.mirafen.chart.outline.scene.LineSegment;
import com.mirafen.chart.outline.scene.RenderContext;
import com.mirafen.chart.outline.scene.Vector3;
import com.mirafen.distribution.DoubleCodec;

public abstract class AbstractLabel extends Band
{

	abstract void placeOnAxis(Vector3 h, float f);

	abstract void setSide(boolean flag);

	abstract void render(RenderContext context);

	abstract Vector3 pickVertex(Face face, boolean flag);

	abstract float toFraction(double value);

	abstract float getAnchorMin();

	abstract float getAnchorMax();

	abstract float fromFraction(double value);

	abstract float getBaseOffset();

	abstract float toOffset(double value, boolean flag);

	abstract float spanFor(int i, int j);

	abstract float sizeFor(int i, boolean flag);

	abstract float toRelative(double value);

	AbstractLabel(OutlinePlot owner)
	{
		super(owner.sheet);
		this.owner = owner;
	}

	@Override
	public Span createBounds()
	{
		return new LineSegment();
	}

	@Override
	public BandPainter createRenderer()
	{
		return new OutlineLabelPainter(this);
	}

	@Override
    public void layoutSpan(Point2 start, Point2 end, double ratio, boolean first)
    {
        layoutEdge(start, end, toRelative(ratio), first);
    }

	@Override
	public void layoutSpanAt(Point2 start, Point2 end, int position, boolean first, boolean primarySide)
    {
        layoutEdge(start, end, sizeFor(position, primarySide), first);
    }

    /**
     * Both ends start from the face picked by first: the near face of the first wall, or else the
     * far face of the second. Both are placed with the same offset f. h is the plot's shared
     * canvas point, so every call overwrites it.
     */
    private void layoutEdge(Point2 start, Point2 end, float f, boolean first)
    {
        Vector3 h = owner.getCanvasPoint();
        Face face = first ? getFirstRegion().getNearFace() : getSecondRegion().getFarFace();
        h.copyFrom(face.getOrigin());
        placeAt(h, start, f);
        h.copyFrom(pickVertex(face, first));
        placeAt(h, end, f);
    }

    @Override
	public void layoutPoint(Point2 point, int index, int span)
	{
		float f = spanFor(index, span);
		Vector3 h = newPoint();
		// With a single item, the point is pinned to the plot's end in x for a bottom axis, and in
		// y otherwise.
		if(getCount() == 1)
		{
			adjustPoint(h);
		}
		placeAt(h, point, f);
	}

    @Override
	public int computeInset(AbstractCanvas canvas)
	{
		return measureOffset(canvas) + computeOffset(canvas);
	}

    @Override
	public void reset(Point2 j)
	{
		// Only one coordinate of j changes: the column for a bottom axis, else the row. The
		// scratch point is released once it has been read.
		Point2 j1 = pool.obtainPoint();
		Vector3 h = newPoint();
		adjustPoint(h);
		storePoint(h, j1);
      if (bottom)
         j.column = j1.column;
      else
         j.row = j1.row;
      
		pool.releasePoint();
	}
   
   @Override
	public void layoutRange(Point2 start, Point2 end, int position, int length, short style, boolean primarySide)
	{
		Vector3 h = newPoint();
		float f = sizeFor(position, primarySide);
		placeAt(h, start, f);
		createItemLayout(start, end, position, length, style);
	}

   @Override
	public int computeSpan(AbstractCanvas canvas, boolean flag)
	{
      // A fixed 50 units converted to device x, the same for either side.
      return canvas.toDeviceX(50);
	}

   @Override
	public void layoutItem(AbstractCanvas canvas, Point2 j)
	{
		Rect s = pool.obtainRect();
    	Box t = pool.obtainBox();
    	
		super.measure(canvas, s);

		owner.fillBounds(t);

		int k = renderer.measureOffset(canvas);
		// A vertical axis sits left of the plot box by the renderer offset plus the label margin,
		// or right of it when reversed, and is centred on its bounds in y. A horizontal axis is
		// centred in x and sits below the box, or above it when reversed.
		if (fillsCell)
		{
			j.column = reversed ? t.getRight() + k + s.right : t.originX - k - s.left;
			j.row = (bounds.y1 + bounds.y2) / 2;
		}
		else
		{
			j.column = (bounds.x1 + bounds.x2) / 2;
			j.row = reversed ? t.originY - k - s.top : t.getBottom() + k + s.bottom;	
		}
		pool.releaseBox();
		pool.releaseRect();
	}

   @Override
	public int getSpan()
	{
		return Math.abs(super.getSpan());
	}

   @Override
	public int getStep()
   {
      return 2;
   }

	@Override
	public boolean isPrintableNow()
	{
		return options.isActive();
	}

	@Override
	public boolean isFirstInGroup()
	{
		return owner.isFirst(this);
	}

   @Override
   public boolean isExpanded()
   {
      return options.isSelected(); 
   }
   
   @Override
   public boolean isCollapsed()
   {
      return owner.isLast(this);
   }

   @Override
   public boolean isSourceEnabled()
   {
      return source.isEnabled();
   }

   @Override
   public boolean isSourceStacked()
   {
      return source.isStacked();
   }
   
	boolean checkVertical()
	{
		// 0.5 is added to the angle of the bounds before the absolute value is truncated. Angles
		// from 34 to 146 count as vertical, so 90 gives true and 30 gives false. fillsCell is
		// updated as a side effect.
		int i = (int)Math.abs(Geometry.angleBetweenPoints(bounds.x2, bounds.y2, bounds.x1, bounds.y1) + 0.5);
		fillsCell = i > 33 && i < 147;
		return fillsCell;
	}
	
	int getColumnCount()
	{
		return owner.getLevel();
	}

	int computeOffset(AbstractCanvas canvas)
	{
		int i = getExtent();
		// A vertical axis offsets by 20 percent of the extent and a horizontal one by 30 percent;
		// an extent of 100 gives 20 or 30 before device conversion.
		return canvas.toDeviceY(fillsCell ? i * 20 / 100 : i * 30 / 100);
	}

	int measureOffset(AbstractCanvas canvas)
	{
		// The larger of the two sides' spans, with an inactive side counting as 0.
		return DoubleCodec.max(isActive(true) ? computeSpan(canvas, true) : 0, 
				isActive(false) ? computeSpan(canvas, false) : 0);
	}

	float getRange()
	{
		return Math.abs(getAnchorMax() - getAnchorMin());
	}

	Vector3 getStart()
	{
		return getMatrix().getStart();
	}

	Vector3 getEnd()
	{
		return getMatrix().getEnd();
	}

	Wall getFirstRegion()
	{
		return owner.getFirstWall(this);
	}

	short getSide(boolean flag)
	{
		return owner.getOrientation(flag);
	}

	Wall getSecondRegion()
	{
		return owner.getSecondWall(this);
	}

	LineSegment getMatrix()
	{
		// The cast holds because createBounds makes the bounds a LineSegment.
		return (LineSegment)bounds;
	}

	boolean hasSpan()
	{
		return owner.hasDepth();
	}

	void layoutFace(RenderContext context, boolean flag)
	{
		Vector3 h = owner.getEnd();
		Vector3 h1 = owner.getStart();

		float f;
		float f1;
		float f2;
		float f3;
		float f4;
		float f5;
		// Segment ends come from the plot's start and end corners. The base axis keeps x and y at
		// the end corner and runs z from end to start; on a mirrored plot with side code up to 4,
		// x comes from the start corner. A bottom axis runs y from end to start, with x and z
		// fixed by the side code pair. Any other axis runs x from end to start at the end's y,
		// taking z from the end for side codes 3 to 6.
		short c = getSide(true);
		if(owner.isBase(this))
		{
			if(owner.mirrored)
			{
				float x = c <= 4 ? h1.x : h.x;
				f = x;
				f2 = x;
				f1 = f3 = h.y;
			} else
			{
				f = f2 = h.x;
				f1 = f3 = h.y;
			}
			f4 = h.z;
			f5 = h1.z;
		} else if(bottom)
		{
			f1 = h.y;
			f3 = h1.y;
			switch(c)
			{
				case 1:
				case 6:
					f = f2 = h.x;
					f4 = f5 = h1.z;
					break;

				case 2:
				case 5:
					f = f2 = h1.x;
					f4 = f5 = h.z;
					break;

				case 3:
				case 8:
					f = f2 = h1.x;
					f4 = f5 = h1.z;
					break;

				default:
					f = f2 = h.x;
					f4 = f5 = h.z;
					break;
			}
		} else
		{
			f = h.x;
			f2 = h1.x;
			f1 = f3 = h.y;
			f4 = f5 = c >= 3 && c <= 6 ? h.z : h1.z;
		}
		LineSegment m = getMatrix();
		m.setSegment(f, f1, f4, f2, f3, f5);
		m.draw(context);
		setSide(flag);
	}

	private void adjustPoint(Vector3 h)
	{
		Vector3 h1 = owner.getEnd();
      if (bottom)
         h.x = h1.x;
      else
         h.y = h1.y;
	}

	private void placeAt(Vector3 h, Point2 j, float f)
	{
		placeOnAxis(h, f);
		storePoint(h, j);
	}

	private Vector3 newPoint()
	{
		return owner.project(getStart());
	}
	
	private void storePoint(Vector3 h, Point2 j)
	{
		owner.projectTo(h, j);
	}

	/**
	 * The plot that supplies walls, corners, projection and the order of its axes.
	 */
	OutlinePlot owner;

	/** The level content of the axis: active when its labels print, selected when it lies across. */
	ZoomBase options;

	/** The chart group whose series the axis places. */
	ChartGroup source;

	/** Scratch points, rectangles and boxes come from the sheet's layout pool. */
	final GridSheet pool = sheet;

	/** Set by an axis that runs along y (its positions move x, as for a bottom axis). */
	boolean bottom;
}
