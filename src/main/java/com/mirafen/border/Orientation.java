package com.mirafen.border;

/**
 * Text rotations as format records store them: 0 none, 1 to 90 degrees up, 91 to 180 degrees
 * down (90 plus the angle), 255 stacked vertically.
 */
public final class Orientation
{
  private Orientation()
  {
  }

  public static final class Rotation
  {
    private final int value;

    Rotation(int value)
    {
      this.value = value;
    }

    public int getValue()
    {
      return value;
    }
  }

  public static final Rotation rotationNone = new Rotation(0);
  public static final Rotation rotationUp = new Rotation(90);
  public static final Rotation rotationDown = new Rotation(180);
  public static final Rotation rotationStacked = new Rotation(255);
}
