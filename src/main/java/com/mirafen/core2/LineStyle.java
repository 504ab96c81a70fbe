package com.mirafen.core2;

import com.mirafen.drawing.ArrowFormat;
import com.mirafen.model.ColorUtil;

/**
 * The pen that a shape's outline is drawn with, loaded from the shape's line properties: color
 * (448), width in EMU (459), dashing (462), arrow heads (464, 465) with their widths and lengths
 * (466 to 469) and whether the shape has a line at all (511).
 */
public class LineStyle extends ArrowFormat
{
   /** Shape dash styles 0 to 10 as ArrowFormat dash styles. */
   private static final int[] DASH_MODES = { 1, 3, 2, 5, 9, 2, 4, 6, 5, 7, 8 };

   private boolean visible;
   private boolean ready;

   public void configure(PaintContext context, CellModel shape)
   {
      loadFrom(context, shape);
   }

   public void loadFrom(PaintContext context, CellModel shape)
   {
      visible = !shape.hasProperty((short) 511) || shape.getBoolProperty((short) 511);
      color = 0xFF000000 | ColorUtil.argbOf(context.book.colorSource, shape.getIntProperty(ShapeProps.LINE_COLOR), 0);
      size = shape.hasProperty(ShapeProps.LINE_WIDTH) ? shape.getIntProperty(ShapeProps.LINE_WIDTH) : 9525;
      int dash = shape.getIntProperty((short) 462);
      lineMode = dash >= 0 && dash < DASH_MODES.length ? DASH_MODES[dash] : 1;
      lineStart = shape.getIntProperty((short) 464);
      lineEnd = shape.getIntProperty((short) 465);
      startWidth = sizeCode(shape, (short) 466);
      startLength = sizeCode(shape, (short) 467);
      endWidth = sizeCode(shape, (short) 468);
      endLength = sizeCode(shape, (short) 469);
      ready = true;
   }

   /** Arrow head sizes default to medium (1). */
   private static int sizeCode(CellModel shape, short id)
   {
      return shape.hasProperty(id) ? shape.getIntProperty(id) : 1;
   }

   /**
    * True when the shape draws no line.
    */
   public boolean isEmpty()
   {
      return !visible || size <= 0;
   }

   /**
    * True once the pen has been loaded from a shape.
    */
   public boolean isReady()
   {
      return ready;
   }
}
