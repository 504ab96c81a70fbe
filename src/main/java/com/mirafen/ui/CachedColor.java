/*
 * A Color whose RGBA components also live in public fields that can be rewritten in place, with a
 * hash precomputed from them at each write.
 */
package com.mirafen.ui;

import java.awt.Color;

/**
 * equals and hashCode use the public component fields, which the constructor, setRgba and copyFrom set, rather
 * than the superclass color.
 */
public class CachedColor extends Color
{
  protected int hash;
  
  public int red;
  public int green;
  public int blue;
  public int alpha;
  
  protected CachedColor()
  {
    this(0, 0, 0, 0);
  }
  
  public CachedColor( int r, int g, int b, int a)
  {
    super(r, g, b, a);
    setRgba(r, g, b, a);
  }
  
  /**
   * Only these fields and the hash change; the components returned by getRed and the other
   * inherited getters stay as the constructor set them.
   */
  public void setRgba( int r, int g, int b, int a)
  {
    red = r;
    green = g;
    blue = b;
    alpha = a;
    
    // Example: r=1 and g=b=a=0 give (1)^(1<<2)^0^0 = 5.
    hash = ((r + g + b + a) ^ (r << 2) ^ (g << 1) ^ b);
  }
  
  public void copyFrom( CachedColor color)
  {
    setRgba( color.red, color.green, color.blue, color.alpha);
  }
  
  @Override
  public int hashCode()
  {
    // A stored hash of -1 falls back to Color's own hash.
    return hash != -1 ? hash : super.hashCode();
  }
  
  @Override
  public boolean equals(Object obj)
  {
    if (obj instanceof Color)
    {
      Color col = (Color)obj;
      
      return (red   == col.getRed() &&
              green == col.getGreen() &&
              blue  == col.getBlue() &&
              alpha == col.getAlpha());
    }
    
    return false;
  }
}
