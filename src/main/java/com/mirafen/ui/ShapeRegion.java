/*
 * Region for a cell that holds a java.awt.Shape sized from the cell's bounds, plus a ShapeKey
 * describing it, so regions hash and compare by the key. The cell model picks the shape: type 1
 * cells use their status as the kind, and other cells get a plain rectangle. hitTest checks the
 * shape's interior in strict mode, or otherwise whether the point is near its flattened outline.
 * setBounds moves the shape according to its kind.
 */
package com.mirafen.ui;

import com.mirafen.border.Rect;
import com.mirafen.model.Attributes;
import com.mirafen.core2.CellModel;
import com.mirafen.model.Region;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.PathIterator;

public class ShapeRegion extends Region
{
  Attributes attributes=new Attributes();

  ShapeKey key;

  Shape shape;

  private double[] coords=new double[6];

  /**
    ShapeRegions are used to indicate the extents of a shapelet.
  */
  public ShapeRegion(CellModel cellModel, Rect bounds)
  {
    attributes.load(cellModel,(short)320);

    short status = cellModel.status;

    if (cellModel.cellType==1)
    {
        // The key keeps its own copy of bounds, and setBounds never updates it, so hashing stays
        // fixed at the constructor size.
        key=new ShapeKey(status,attributes,new Rect(bounds));

        switch (status)
        {
        case 0:
        case 3:
            shape=new Rectangle(bounds.getWidth(), bounds.getHeight());
            break;
        case 2:
            shape=new Line2D.Double(0,0,bounds.getWidth(), bounds.getHeight());
            break;
        case 1:
            shape=new Ellipse2D.Double(0, 0,bounds.getWidth(), bounds.getHeight());
            break;
        // Any other status leaves shape null.
        default:
            break;
        }
    }
    else
    {
        key=new ShapeKey(attributes, new Rect(bounds));
        shape=new Rectangle(bounds.getWidth(), bounds.getHeight());
    }
  }

  @Override
  public boolean hitTest(int x, int y, boolean strict)
  {
    if (strict)
    {
        // A Line2D contains no points, so strict tests on line shapes are false.
        return shape.contains(x,y);
    }

    // Flatness 1.0 breaks curves such as the ellipse into line segments.
    PathIterator i=shape.getPathIterator(null,1.0);

    int px=0;
    int py=0;

    while (!i.isDone())
    {
        int fused=i.currentSegment(coords);

        // Coordinates are truncated to int before the distance check.
        int cx=(int)coords[0];
        int cy=(int)coords[1];

        if (fused==PathIterator.SEG_LINETO || fused==PathIterator.SEG_CLOSE)
        {
            if (com.mirafen.distribution.DoubleCodec.isNearSegment(px, py,cx,cy,x,y))
            {
                return true;
            }
        }

        px = cx;
        py = cy;

        i.next();
    }

    return false;
  }

  @Override
  public int hashCode()
  {
    return key.hashCode();
  }

  @Override
  public boolean equals(Object object)
  {
    if (object instanceof ShapeKey)
    {
        return key.equals(object);
    }

    if (object instanceof ShapeRegion)
    {
      return key.equals(((ShapeRegion)object).key);
    }

    return false;
  }

  @Override
  public void setBounds(int left, int top, int right, int bottom)
  {
    // Rectangles and ellipses turn right and bottom into width and height, e.g. left 2 and right
    // 10 give width 8; a line uses them directly as its end point.
    switch (key.kind)
    {
    case 0:
    case 3:
      ((Rectangle)shape).setBounds(left, top, right-left, bottom-top);
      break;
    case 2:
      ((Line2D.Double)shape).setLine(left, top, right, bottom);
      break;
    case 1:
      ((Ellipse2D.Double)shape).setFrame(left, top, right-left, bottom-top);
      break;
    default:
      // Kind -1 regions hold a rectangle; a type 1 cell with an unknown status has no shape and is
      // left alone.
      if (shape instanceof Rectangle)
      {
        ((Rectangle)shape).setBounds(left, top, right-left, bottom-top);
      }
      break;
    }
  }

}
