/*
 * Defines the tag names a chart's image map uses for its elements, from the chart map down to
 * series, data points, axes and pies, and makes every child added through addChild a
 * ChartElementType, so a tree grown from one stays of this type.
 */
package com.mirafen.chart;

import com.mirafen.border.ImageMap;

public class ChartElementType extends ImageMap
{
   public static final TagName CHART_MAP =
      new ImageMap.TagName ("chartmap");

   public static final TagName CHART =
      new ImageMap.TagName ("chart");

   public static final TagName PLOT =
      new ImageMap.TagName ("plot");

   public static final TagName LEGEND =
      new ImageMap.TagName ("legend");

   public static final TagName LEGEND_ITEM =
      new ImageMap.TagName ("legenditem");

   public static final TagName TITLE =
      new ImageMap.TagName ("title");

   public static final TagName SERIES =
      new ImageMap.TagName ("series");

   public static final TagName DATA_POINT =
      new ImageMap.TagName ("datapoint");

   public static final TagName AXES =
      new ImageMap.TagName ("axes");

   public static final TagName PIE =
      new ImageMap.TagName ("pie");

   public ChartElementType (TagName name)
   {
      super (name);
   }

   @Override
   public ImageMap addChild (TagName name)
   {
      // Wrapping the name in a new ChartElementType before appendChild keeps children of the same
      // subclass as their parent.
      return appendChild (new ChartElementType (name));
   }
}
