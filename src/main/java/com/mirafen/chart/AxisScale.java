package com.mirafen.chart;

import com.mirafen.border.AbstractCanvas;
import com.mirafen.border.Box;
import com.mirafen.border.CellFormat2;
import com.mirafen.border.Span;
import com.mirafen.distribution.DoubleCodec;

public class AxisScale extends BandSizer
{
   public AxisScale(Band band)
   {
      super(band);
   }

   @Override
   int computeSize(int i)
   {
      return 0;
   }

   int spanBetween(double value, int i)
   {
      // Pixel distance covered by i units from value, as a positive count whichever way the axis
      // runs.
      return Math.abs(toPixel(value + i) - toPixel(value));
   }

   int toPixel(double value)
   {
      int i = 0;
      int j = 0;
      Span bounds = getBounds();
      BandMetrics metrics = getMetrics();
      double range = metrics.maximum > metrics.minimum ? metrics.maximum - metrics.minimum : 1;
      // The value's share of the range from the minimum to the maximum, rounded to the pixel.
      j = (int)Math.round((value - metrics.minimum) * band.getSpan() / range);
      // on a log scale the share of the range is the value's share of its powers
      if(metrics instanceof ValueAxis && ((ValueAxis)metrics).isLogScale())
      {
         j = (int)Math.round(Math.log(Math.max(value, metrics.minimum) / metrics.minimum) * band.getSpan() / Math.log(metrics.maximum / metrics.minimum));
      }
      // Vertical bands measure along y: reversed ones (maximum to minimum) count forward from y1,
      // others back from y2. Horizontal bands count back from x2 when reversed, else forward from
      // x1.
      if(band.fillsCell)
      {
         if(metrics.isReversed())
         {
            i = bounds.y1;
            i += j;
         }
         else
         {
            i += j;
            i = bounds.y2 - i;
         }
      }
      else if(metrics.isReversed())
      {
         i = bounds.x2;
         i -= j;
      }
      else
      {
         i += j;
         i += bounds.x1;
      }
      return i;
   }

   /**
    * The pixel of value; with clamp the pixel is kept within the bounds of the axis.
    */
   int toPixel(double value, boolean clamp)
   {
      int i = toPixel(value);
      if(clamp)
      {
         Span bounds = getBounds();
         if(band.fillsCell)
            i = Math.max(Math.min(bounds.y1, bounds.y2), Math.min(Math.max(bounds.y1, bounds.y2), i));
         else
            i = Math.max(Math.min(bounds.x1, bounds.x2), Math.min(Math.max(bounds.x1, bounds.x2), i));
      }
      return i;
   }

   /** The number of cells (tick intervals) along the axis. */
   int getTickCount()
   {
      GridSheet sheet = getSheet();
      return band.fillsCell ? sheet.rowCount : sheet.columnCount;
   }

   @Override
   void layoutContent(AbstractCanvas canvas)
   {
      BandMetrics metrics = getMetrics();
      GridSheet sheet = getSheet();
      // the cells (categories or ticks) along the axis
      int i = Math.max(1, band.getCount());
      int i1 = 1;
      int i2 = 0;
      if(metrics.isScaled())
      {
         metrics.setScale(1);
         // The +1 in the divisor below keeps it at least 1 when the span is smaller than the cell
         // count. The estimate is then clamped to 1..31999.
         i2 = DoubleCodec.max(0, band.getSpan());
         i1 = (int)DoubleCodec.toLong((double)metrics.getBase() / (i2 / i + 1));
         i1 = DoubleCodec.clamp(1, i1, 31999);
      }
      // raise the scale (a label every scale-th cell) until the labels of the first cell stand
      // apart
      for(; ; ++i1)
      {
         metrics.setScale(i1);
         metrics.refresh();
         relayout(canvas);
         if(band.getFirstCell().minSpacing() >= sheet.minLabelGap || i1 >= i)
         {
            break;
         }
      }
   }

   @Override
   void drawContent(DrawContext context)
   {
      CellFormat2 format = context.getFormat();
      long l1;
      boolean flag = true;
      if(band.fillsCell)
      {
         switch(format.getRotationCode())
         {
            case 0:
               l1 = 33554432L;
               break;
            case 1:
            case 2:
            case 3:
               l1 = 8192L;
               break;
            default:
               l1 = 8192L;
               flag = false;
         }
      }
      else
      {
         switch(format.getRotationCode())
         {
            case 0:
               l1 = 32768L;
               break;
            case 1:
            case 2:
            case 3:
               l1 = 16777216L;
               break;
            default:
               l1 = 8192L;
               flag = false;
               break;
         }
      }
      // Word wrap changes only when the rotation is unknown or the parent allows rotation. Top
      // anchoring always follows whether the rotation is known.
      boolean rotationKnown = format.isKnownRotation();
      if(!rotationKnown || band.getParentNode().isRotationAllowed())
      {
         format.setWordWrap(rotationKnown);
      }
      format.setTopAnchored(rotationKnown);
      // flag is false only for rotation codes outside 0..3.
      context.apply(l1, flag);
   }

   @Override
   void measureContent(Box box, int i, int j)
   {
      int k = spanBetween(i, j);
      int i1 = 0;
      int j1 = 0;
      if(band.fillsCell)
      {
         i1 = getPrinter().getHalfWidth();
         j1 = k;
      }
      else
      {
         i1 = k;
         j1 = getPrinter().getHalfHeight();
      }
      // Neither dimension may drop below 1 pixel, even for an empty span.
      box.width = DoubleCodec.max(1, i1);
      box.height = DoubleCodec.max(1, j1);
   }

   @Override
   String getLabel()
   {
      int i = 1073741846;
      // Direction 3 and direction 0 each pick their own text; every other direction shares a
      // third.
      switch(getMetrics().getDirection())
      {
         case 3:
            i = 1073741848;
            break;
         case 0:
            i = 1073741846;
            break;
         default:
            i = 1073741849;
            break;
      }
      return getSheet().getText(i);
   }
}
