/*
 * Draws a series as a filled band between upper and lower values. render maps each position
 * through the x and y axes into the plot's shared HullBuilder. Upper points go in order into the
 * first half and lower points in reverse into the second, so together they form one ring. The
 * outline and bounds are then built and passed to the OutlineShape, which renderOutline builds,
 * registers and finishes. fillRegion hands the shape's points, or clipped ones, to a region.
 */
package com.mirafen.chart.outline;

import com.mirafen.chart.SeriesName;
import com.mirafen.chart.outline.geom.OutlineShape;
import com.mirafen.chart.outline.scene.RenderContext;
import com.mirafen.chart.outline.scene.SceneNode;
import com.mirafen.chart.outline.geom.ShapeStyle;
import com.mirafen.chart.outline.scene.Vector3;
import com.mirafen.chart.GridSheet;
import com.mirafen.chart.CellStyle;
import com.mirafen.chart.CellAlignment;
import com.mirafen.chart.BandVisitor;
import com.mirafen.chart.CellRows;
import com.mirafen.chart.CellPosition;
import com.mirafen.chart.CellPositions;
import com.mirafen.chart.Ref;
import com.mirafen.border.Region;
import com.mirafen.border.PointList;

class Outline extends OutlineBase
{
   Outline(GridSheet sheet)
   {
      super(sheet);
   }

   @Override
   public boolean accepts(CellRows rows)
   {  
      // Only rows of type 2 are drawn by this series.
      return rows.getType() == 2;
   }

   @Override
   public PointList getPointList()
   {
      return getOutline().getPoints(true);
   }

   @Override
   public boolean isStackable()
   {  
      return false;
   }

   @Override
   public boolean isDrawable()
   {
      // Each position gives two points, so at least two positions are needed; one position gives 2
      // points and is not drawable.
      return getCount() * sideCount() > 2;
   }

   @Override
   public void render(RenderContext context)
   {
      AbstractLabel xAxis = getXAxis();
      AbstractLabel yAxis = getYAxis();
      CellPositions positions = getPositions();
      HullBuilder builder = getPlot().getHullBuilder();
      builder.markPoint(getCount() * sideCount(), true);
      
      Vector3 h = builder.getWorkPoint();
      initPoint(h);
      boolean flag = false;
      // upper values fill the front half, lower values the back half in reverse
      int k = getCount() * 2 - 1;
      // k mirrors j from the end: with 3 positions, j of 0, 1, 2 fills k of 5, 4, 3.
      for (int j = 0 ; j < getCount() ; j++, k--)
      {
      	CellPosition posn = positions.get(j);
			
         float f3 = xAxis.toOffset(posn.getX(), false);
         float f4 = yAxis.toOffset(posn.getUpper(), false);
         float f5 = yAxis.toOffset(posn.getLower(), false);
         // Equal upper and lower values are moved apart by one ulp so the two ring points differ.
         if(f5 == f4)
         {
            f4 = Math.nextUp(f4);
         }
         // Markers sit midway between upper and lower, and flag records whether any marker call
         // returned true.
         float f6 = (f4 + f5) * 50F / 100F;
         
      	
         builder.setCoords(j, f3, f4);
         builder.setCoords(k, f3, f5);
      	
         flag |= addMarker(context, h, f3, f6, j);
      }

      builder.buildHull(true);
      builder.computeBounds(true);
      renderOutline(context, builder, flag);
   }

   void renderOutline(RenderContext context, HullBuilder builder, boolean z)
   {
   
      OutlineShape shape = getOutline();
      boolean flag = getOwner().isEnabled();
      // The front end is built only when the owner is enabled and this series is not the first.
      // The back end is built only when the owner is enabled and this series is not the last.
      boolean front = flag && !isFirst();
      boolean back = flag && !isLast();
      shape.build(context, builder.getPoints(), builder.getHelper(), flag, front, back);
      shape.applyView(context, (short)0);
      getPlot().register(shape);
      finish(shape, z);
   }

   @Override
   SceneNode createShape()
   {
      return new OutlineShape();
   }

   @Override
	int getShapeCount()
	{
		return 1;
	}
   
   @Override
   SeriesName getSeriesName(int i)
   {
      return null;
   }

   short sideCount()
   {
   	return 2;
   }

   @Override
   void applyStyle()
   {
      ShapeStyle shapeStyle = getOutline().getStyle();
      Ref r1 = model.getRef();
      CellStyle style = r1.getCellStyle();
      CellAlignment alignment = r1.getAlignment();
   
      shapeStyle.setFill(style.lookup(model.getStyleIndex()));
      shapeStyle.setAlignment(alignment);
   }

   OutlineShape getOutline()
   {
      return (OutlineShape)getShape(0);
   }

   @Override
   public void fillRegion(Region u)
   {
      OutlineShape shape = getOutline();
      PointList h;
      if(isClipped())
      {
         // A clipped shape uses points clipped with -25 and 25, or the fallback points when
         // clipping returns null.
         h = clipPoints(shape, -25, 25);
         if(h == null)
         {
            h = fallbackPoints(shape);
         }
      } else
      {
         h = shape.getPoints(true);
      }
      BandVisitor.addPoints(u, h);
   }

   @Override
   public void fillRegion(Region u, int i)
   {
   }
}
