package com.mirafen.core2;

import com.mirafen.border.Matrix2D;
import com.mirafen.border.PointList;
import com.mirafen.border.Rect;
import com.mirafen.border.TextStyle;
import com.mirafen.drawing.ArrowFormat;
import com.mirafen.drawing.Handles;
import com.mirafen.tool.ComponentHost;

import java.awt.geom.Path2D;

/**
 * The surface drawing objects are painted and printed on (a canvas that can also print): the
 * transform, fills and lines set from the objects' styles, paths, and the handles of selections.
 */
public interface PrintGraphics
{
   Matrix2D getTransform();

   void setTransform(Matrix2D transform);

   /** The current transform, to set back after a temporary one. */
   Matrix2D saveTransform();

   boolean isPrinting();

   ComponentHost getHost();

   double getDpiX();

   double getDpiY();

   /** Raster mode (e.g. 4 to draw a drag outline that can be erased), pen width and style. */
   void setMode(int mode, int width, int style);

   void beginDraw();

   void endDraw();

   void setFill(FillStyle fill);

   void setLine(LineStyle line);

   void setPen(ArrowFormat pen);

   void setStrokeColor(int argb);

   void setFillColor(int argb);

   void fillPath(Path2D path, int windingRule);

   void drawPath(Path2D path, int windingRule);

   void fillPolygon(PointList points);

   void drawPolyline(int[] xs, int[] ys, int count);

   void drawRect(int x, int y, int width, int height);

   void drawLine(int x1, int y1, int x2, int y2);

   void drawArc(int x, int y, int width, int height, int startAngle, int sweep);

   void drawHandles(Handles handles, Rect bounds);

   void setTextStyle(TextStyle style);

   int getFontHeight();

   /** Draws a line of text with its baseline at y, in the text style set last. */
   void drawString(String text, int x, int y);

   /** A text inset given in EMU/635 units, in device units across and down. */
   int horizontalInset(int inset);

   int verticalInset(int inset);
}
