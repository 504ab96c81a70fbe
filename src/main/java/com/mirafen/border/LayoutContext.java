package com.mirafen.border;

import com.mirafen.core.CellContext;
import com.mirafen.core.TextBuffer;

/**
 * Measures text for a TextLayout that has no canvas. A subclass loads the metrics of a text
 * style in applyStyle and measures characters with them.
 */
public abstract class LayoutContext
{
  protected final CellContext context;
  protected TextStyle textStyle;
  /** The scaling status and model passed with the last style. */
  protected int status;
  protected int model;
  protected int ascent;
  protected int descent;
  protected int lineHeight;
  private int originX;
  private int originY;

  public LayoutContext(CellContext context)
  {
    this.context = context;
  }

  /**
   * Loads the metrics of textStyle at the scaling given by status and model.
   */
  public abstract void applyStyle(TextStyle textStyle, AbstractCanvas canvas, int status, int model);

  public abstract int charsWidth(char[] chars, int offset, int length);

  public abstract int charWidth(char c);

  /**
   * Whether the context can measure now.
   */
  public abstract boolean isReady();

  /**
   * Forgets the metrics of the last style.
   */
  public void invalidate()
  {
    ascent = 0;
    descent = 0;
    lineHeight = 0;
  }

  public int getLeft()
  {
    return status;
  }

  public int getTop()
  {
    return model;
  }

  public int getAscent()
  {
    return ascent;
  }

  /**
   * Ascent plus descent of the current style.
   */
  public int getExtent()
  {
    return ascent + descent;
  }

  public int measureText(TextBuffer text, int offset, int length)
  {
    return charsWidth(text.buffer, offset, length);
  }

  public void setOrigin(int x, int y)
  {
    originX = x;
    originY = y;
  }

  public int getOriginX()
  {
    return originX;
  }

  public int getOriginY()
  {
    return originY;
  }

  /**
   * The style last applied, used for text that has none of its own.
   */
  public TextStyle getDefaultStyle()
  {
    return textStyle;
  }

  /**
   * Whether text reads right to left in the context's language.
   */
  public boolean isRtl()
  {
    return context != null && LineBreaker.isRtlLanguage(context.getLanguageId());
  }
}
