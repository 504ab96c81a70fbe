package com.mirafen;

import com.mirafen.sheet.BookContext;

/**
 * A chart of a sheet as the View API hands it out.
 */
public class ChartShape
{
   /** The graphic object of the chart. */
   public final GRObject grObject;
   private final BookContext chart;

   public ChartShape(BookContext chart)
   {
      if (chart == null) throw new IllegalArgumentException("no chart");
      this.chart = chart;
      this.grObject = new GRChart(chart);
   }

   public GRObject getGRObject()
   {
      return grObject;
   }

   /** The chart frame (the model copied by View.copyChartTo). */
   public Object getChartModel()
   {
      return chart;
   }
}
