package com.mirafen.chart.outline;

import com.mirafen.border.Box;
import com.mirafen.border.PointList;
import com.mirafen.border.Region;
import com.mirafen.chart.CellPositions;
import com.mirafen.chart.CellRows;
import com.mirafen.chart.ChartGroup;
import com.mirafen.chart.DataLabel;
import com.mirafen.chart.GridSheet;
import com.mirafen.chart.SeriesName;
import com.mirafen.chart.outline.geom.OutlineShape;
import com.mirafen.chart.outline.scene.RenderContext;
import com.mirafen.chart.outline.scene.SceneNode;
import com.mirafen.chart.outline.scene.Vector3;

/**
 * Base of a series drawn in an outline plot: the series (model) takes one slot of the plot's
 * depth, is placed on the plot's x and y axes, and keeps its scene shapes and the 3-D anchors of
 * its labelled points.
 */
abstract class OutlineBase
{
   OutlineBase(GridSheet sheet)
   {
      this.sheet = sheet;
   }

   public abstract boolean accepts(CellRows rows);

   public abstract PointList getPointList();

   public abstract boolean isStackable();

   public abstract boolean isDrawable();

   public abstract void render(RenderContext context);

   abstract SceneNode createShape();

   abstract int getShapeCount();

   abstract SeriesName getSeriesName(int i);

   abstract void applyStyle();

   public abstract void fillRegion(Region u);

   public abstract void fillRegion(Region u, int i);

   /** The number of positions of the series. */
   int getCount()
   {
      return model == null ? 0 : model.getCount();
   }

   OutlinePlot getPlot()
   {
      return plot;
   }

   AbstractLabel getXAxis()
   {
      return xAxis;
   }

   AbstractLabel getYAxis()
   {
      return yAxis;
   }

   CellPositions getPositions()
   {
      return model.getSeriesPoints();
   }

   /** The chart group the series belongs to. */
   ChartGroup getOwner()
   {
      return model.getChartGroup();
   }

   boolean isFirst()
   {
      return seriesIndex == 0;
   }

   boolean isLast()
   {
      return seriesIndex == seriesCount - 1;
   }

   /**
    * Sets h to the depth slot of the series, as HullBuilder.computeBounds reads it: the back z in
    * x and the front z in y.
    */
   void initPoint(Vector3 h)
   {
      Vector3 start = plot.getStart();
      Vector3 end = plot.getEnd();
      float depth = (end.z - start.z) / Math.max(1, seriesCount);
      float front = start.z + depth * seriesIndex;
      h.set(front + depth, front, 0F);
   }

   /**
    * Keeps the anchor of point j at x and y, midway through the depth slot held in h. False when
    * the point has no label to anchor.
    */
   boolean addMarker(RenderContext context, Vector3 h, float x, float y, int j)
   {
      DataLabel label = model.getDataLabel(j);
      if(label == null || label.isDeleted())
      {
         return false;
      }
      if(markers.length <= j)
      {
         Vector3[] grown = new Vector3[Math.max(j + 1, getCount())];
         System.arraycopy(markers, 0, grown, 0, markers.length);
         markers = grown;
      }
      if(markers[j] == null)
      {
         markers[j] = new Vector3();
      }
      markers[j].set(x, y, (h.x + h.y) / 2F);
      return true;
   }

   /** Ends the render of the shape; labelled tells whether any point got a label anchor. */
   void finish(OutlineShape shape, boolean labelled)
   {
      this.labelled = labelled;
   }

   /** The shape at index i; the shapes are created on first use. */
   SceneNode getShape(int i)
   {
      if(shapes == null)
      {
         shapes = new SceneNode[getShapeCount()];
         for(int k = 0; k < shapes.length; k++)
         {
            shapes[k] = createShape();
         }
      }
      return shapes[i];
   }

   /** True when the front of the outline reaches outside the plot's bounds. */
   boolean isClipped()
   {
      Box bounds = new Box();
      plot.fillBounds(bounds);
      PointList points = ((OutlineShape)getShape(0)).getPoints(true);
      for(int i = 0; i < points.count; i++)
      {
         if(!bounds.containsPoint(points.xs[i], points.ys[i]))
         {
            return true;
         }
      }
      return false;
   }

   /**
    * The front points of the shape that lie within the plot's bounds widened by min and max on
    * each axis, or null when none does.
    */
   PointList clipPoints(OutlineShape shape, int min, int max)
   {
      Box bounds = new Box();
      plot.fillBounds(bounds);
      int left = bounds.originX + min;
      int top = bounds.originY + min;
      int right = bounds.originX + bounds.width + max;
      int bottom = bounds.getBottom() + max;
      PointList points = shape.getPoints(true);
      PointList clipped = new PointList();
      for(int i = 0; i < points.count; i++)
      {
         int x = points.xs[i];
         int y = points.ys[i];
         if(x >= left && x <= right && y >= top && y <= bottom)
         {
            clipped.addPoint(x, y);
         }
      }
      return clipped.count == 0 ? null : clipped;
   }

   /** The back points of the shape. */
   PointList fallbackPoints(OutlineShape shape)
   {
      return shape.getPoints(false);
   }

   final GridSheet sheet;

   OutlinePlot plot;

   /** The series drawn. */
   CellRows model;

   AbstractLabel xAxis;

   AbstractLabel yAxis;

   /** Position of the series among the seriesCount series of the plot, front to back. */
   int seriesIndex;

   int seriesCount = 1;

   /** Set by finish: whether the last render anchored any label. */
   boolean labelled;

   /** The 3-D label anchors by point index; null for points without a label. */
   Vector3[] markers = new Vector3[0];

   private SceneNode[] shapes;
}
