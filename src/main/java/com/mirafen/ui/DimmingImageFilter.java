/*
 * Adapts an image for display on a dark background. It is applied only when the background is
 * dark, and then it turns dark pixels white, inverts grays and dims other colors, keeping each
 * pixel's alpha.
 */
package com.mirafen.ui;

import java.awt.Color;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.FilteredImageSource;
import java.awt.image.RGBImageFilter;

public class DimmingImageFilter extends RGBImageFilter
{
  private boolean dim;
  
  public static Image dimImage( Image image, Color background)
  {
    if (isDark(background))
    {
      DimmingImageFilter filter = new DimmingImageFilter(background);
      FilteredImageSource producer =
        new FilteredImageSource(image.getSource(), filter);
      return Toolkit.getDefaultToolkit().createImage(producer);
    }
    
    return image;
  }
  
  public static boolean isDark(Color color)
  {
    // The integer mean of the RGB channels must be below 85; for example, (60+90+90)/3 = 80 is
    // dark.
    return ((color.getRed() + color.getGreen() + color.getBlue()) / 3) < 85;
  }
  
  public DimmingImageFilter(Color background)
  {
    dim = isDark(background);
  }
  
  @Override
  public int filterRGB(int x, int y, int rgb)
  {
    if (dim)
    {
      int r = (rgb >> 16) & 0xff;
      int g = (rgb >> 8) & 0xff;
      int b = (rgb) & 0xff;
      int average = (r + g + b) / 3;

      if (average < 85)
      {
        // dark pixels turn white
        return rgb | 0xffffff;
      }
      else if (r == g && r == b)
      {
        // Pure grays are inverted, so 200 becomes 55.
        return (rgb & 0xff000000) | ((255 - r) << 16) | ((255 - r) << 8) | (255 - r);          
      }
      else
      {
        // Other colors are scaled to nine tenths, so 200 becomes 180.
        return (rgb & 0xff000000) | ((r * 9 / 10) << 16) | ((g * 9 / 10) << 8) | (b * 9 / 10);          
      }
    }
  
    return rgb;
  }
}
