package com.mirafen.drawing;

import java.awt.Point;

/**
 * The eight resize handles of a selected box (corners and edge middles), laid out on its bounds.
 */
public class Handles
{
   private final Point[] points = new Point[8];

   public Handles()
   {
      for (int i = 0; i < points.length; i++) points[i] = new Point();
   }

   /** Places the handles on the box at (x, y) of the given size, clockwise from the top left. */
   public void setBounds(int x, int y, int width, int height)
   {
      int midX = x + width / 2;
      int midY = y + height / 2;
      points[0].setLocation(x, y);
      points[1].setLocation(midX, y);
      points[2].setLocation(x + width, y);
      points[3].setLocation(x + width, midY);
      points[4].setLocation(x + width, y + height);
      points[5].setLocation(midX, y + height);
      points[6].setLocation(x, y + height);
      points[7].setLocation(x, midY);
   }

   public Point get(int index) { return points[index]; }

   public int count() { return points.length; }
}
