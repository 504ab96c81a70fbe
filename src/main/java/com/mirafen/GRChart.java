package com.mirafen;

import com.mirafen.sheet.BookContext;

/**
 * The graphic object of a chart on a sheet: a handle on the chart frame (BookContext).
 */
public class GRChart extends GRObject
{
   private final BookContext chart;

   public GRChart(BookContext chart)
   {
      super(chart);
      this.chart = chart;
   }

   /** The chart frame. */
   public BookContext getFcChart()
   {
      return chart;
   }

   /** The chart frame, whose getChart() is the chart itself. */
   public BookContext getFcChartImpl()
   {
      return chart;
   }

   /** The object id of the chart in its sheet's drawing. */
   public int getID()
   {
      return chart.getIntValue();
   }

   public void setID(int id)
   {
      chart.setIntValue(id);
   }
}
