package com.mirafen.core2;

import com.mirafen.drawing.GradientFill;
import com.mirafen.model.ColorUtil;

import java.awt.Color;
import java.awt.Paint;
import java.awt.geom.Rectangle2D;

/**
 * The paint of a shape's area, loaded from the shape's fill properties: type (384), color (385)
 * and opacity (386), second color (387) and its opacity (388), gradient angle (395) and whether
 * the shape is filled (447). Types 4 to 7 are gradients from the color to the second color; the
 * other types paint the color.
 */
public class FillStyle
{
   private boolean filled;
   private int fillType;
   private int argb;
   private int secondArgb;
   private double angle;

   public void configure(PaintContext context, CellModel shape)
   {
      filled = !shape.hasProperty((short) 447) || shape.getBoolProperty((short) 447);
      fillType = shape.getIntProperty((short) 384);
      argb = withAlpha(ColorUtil.argbOf(context.book.colorSource, shape.getIntProperty(ShapeProps.FILL_COLOR), 0xFFFFFF),
            shape, (short) 386);
      secondArgb = withAlpha(ColorUtil.argbOf(context.book.colorSource, shape.getIntProperty((short) 387), 0xFFFFFF),
            shape, (short) 388);
      angle = shape.getDoubleProperty((short) 395);
   }

   /** Opacity properties are fractions of 1; an unset one is opaque. */
   private static int withAlpha(int rgb, CellModel shape, short opacityId)
   {
      double opacity = shape.hasProperty(opacityId) ? shape.getDoubleProperty(opacityId) : 1.0;
      return (int) Math.round(Math.max(0, Math.min(1, opacity)) * 255) << 24 | (rgb & 0xFFFFFF);
   }

   public boolean isFilled()
   {
      return filled;
   }

   public boolean isGradient()
   {
      return fillType >= 4 && fillType <= 7;
   }

   /**
    * The paint for the bounds, or null when the shape is not filled.
    */
   public Paint getPaint(Rectangle2D bounds)
   {
      if (!filled)
      {
         return null;
      }
      if (isGradient())
      {
         // the shape's angle turns counter-clockwise from a top-to-bottom gradient
         return new GradientFill(argb, secondArgb, 90 - angle).createPaint(bounds);
      }
      return new Color(argb, true);
   }
}
