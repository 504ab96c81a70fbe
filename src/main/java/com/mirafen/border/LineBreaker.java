package com.mirafen.border;

import com.mirafen.core.CellContext;
import com.mirafen.core.TextBuffer;

/**
 * Finds the direction of text and where its lines may break. Each character gets a set of flags:
 * SPACE for white space, BREAK_AFTER and BREAK_BEFORE where a line may end after or start before
 * it, JOINED for marks that belong to the character before them, and ROTATED for characters that
 * vertical text turns on their side (everything but the East Asian scripts). The first entry also
 * carries RTL_PARAGRAPH when the text reads right to left, and HAS_RTL when it holds any
 * right-to-left character.
 */
public class LineBreaker
{
  public static final int BREAK_AFTER = 0x20000;
  public static final int BREAK_BEFORE = 0x40000;
  public static final int SPACE = 0x100000;
  public static final int JOINED = 0x200000;
  public static final int ROTATED = 0x800000;
  public static final int RTL_PARAGRAPH = 0x10000000;
  public static final int HAS_RTL = 0x20000000;

  /** Direction results: no strong character, left to right, right to left. */
  public static final int NEUTRAL = 0;
  public static final int LTR = 1;
  public static final int RTL = 2;

  private final boolean rtlLanguage;

  private LineBreaker(boolean rtlLanguage)
  {
    this.rtlLanguage = rtlLanguage;
  }

  /**
   * A breaker for a language id (the low 10 bits hold the primary language).
   */
  public static LineBreaker forFlags(int languageId)
  {
    return new LineBreaker(isRtlLanguage(languageId));
  }

  public static LineBreaker create(CellContext context)
  {
    return forFlags(context == null ? 0 : context.getLanguageId());
  }

  /**
   * Arabic, Hebrew, Urdu, Farsi, Syriac and Divehi are written right to left.
   */
  public static boolean isRtlLanguage(int languageId)
  {
    switch (languageId & 0x3ff)
    {
    case 0x01:
    case 0x0d:
    case 0x20:
    case 0x29:
    case 0x5a:
    case 0x65:
      return true;
    default:
      return false;
    }
  }

  /**
   * The direction of the first strong character in the range, or NEUTRAL when there is none.
   */
  public int classify(char[] text, int start, int count)
  {
    int end = Math.min(text.length, start + count);
    for (int i = start; i < end; i++)
    {
      int d = strongDirection(text[i]);
      if (d != NEUTRAL)
      {
        return d;
      }
    }
    return NEUTRAL;
  }

  /**
   * The paragraph direction: that of the first strong character, or the language's direction
   * when there is none.
   */
  public int detectDirection(char[] text, int start, int count)
  {
    int d = classify(text, start, count);
    return d != NEUTRAL ? d : (rtlLanguage ? RTL : LTR);
  }

  public int detectDirection(TextBuffer text)
  {
    return detectDirection(text.buffer, 0, text.size);
  }

  private static int strongDirection(char c)
  {
    switch (Character.getDirectionality(c))
    {
    case Character.DIRECTIONALITY_LEFT_TO_RIGHT:
      return LTR;
    case Character.DIRECTIONALITY_RIGHT_TO_LEFT:
    case Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC:
      return RTL;
    default:
      return NEUTRAL;
    }
  }

  /**
   * The flags of each character of text, in metrics when it is long enough, else in a new array.
   */
  public int[] computeCharMetrics(int[] metrics, TextBuffer text)
  {
    int n = text.size;
    if (metrics == null || metrics.length < Math.max(n, 1))
    {
      metrics = new int[Math.max(n, 1)];
    }
    boolean anyRtl = false;
    for (int i = 0; i < n; i++)
    {
      char c = text.buffer[i];
      metrics[i] = flagsOf(c);
      anyRtl |= strongDirection(c) == RTL;
    }
    if (n == 0)
    {
      metrics[0] = 0;
    }
    if (anyRtl)
    {
      metrics[0] |= HAS_RTL;
    }
    if (detectDirection(text.buffer, 0, n) == RTL)
    {
      metrics[0] |= RTL_PARAGRAPH;
    }
    return metrics;
  }

  /**
   * The same flags as computeCharMetrics, reusing the previous array.
   */
  public int[] breakLines(int[] previous, TextBuffer text)
  {
    return computeCharMetrics(previous, text);
  }

  private static int flagsOf(char c)
  {
    if (c == ' ' || c == '\t' || c == '\u3000')
    {
      return SPACE | BREAK_AFTER | (c == '\u3000' ? 0 : ROTATED);
    }
    switch (Character.getType(c))
    {
    case Character.NON_SPACING_MARK:
    case Character.ENCLOSING_MARK:
    case Character.COMBINING_SPACING_MARK:
    case Character.SURROGATE:
      if (!Character.isHighSurrogate(c))
      {
        return JOINED;
      }
      break;
    default:
    }
    Character.UnicodeScript script = Character.UnicodeScript.of(c);
    if (script == Character.UnicodeScript.HAN || script == Character.UnicodeScript.HIRAGANA
        || script == Character.UnicodeScript.KATAKANA || script == Character.UnicodeScript.HANGUL)
    {
      return BREAK_BEFORE | BREAK_AFTER;
    }
    if (c == '-' || c == '\u2010' || c == '/')
    {
      return BREAK_AFTER | ROTATED;
    }
    return ROTATED;
  }

  /**
   * Finishes the lines of right-to-left text: the white space that ends a wrapped line is not
   * shown, since it would stand at the line's left edge.
   */
  public void applyBreaks(TextLayout layout, int[] metrics)
  {
    boolean rtl = (metrics[0] & (RTL_PARAGRAPH | HAS_RTL)) != 0;
    if (!rtl)
    {
      return;
    }
    int count = layout.getLineCount();
    for (int i = 0; i < count; i++)
    {
      TextLayout.Line line = layout.getLine(i);
      while (line.end > line.start && line.end < metrics.length && (metrics[line.end] & SPACE) != 0)
      {
        line.end--;
      }
    }
  }
}
