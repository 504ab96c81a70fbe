/*
 * Lays out and paints a rich-text model inside a rectangle. The text is split into Line records by
 * CR/LF breaks, by width at character level, or by word. The lines are measured and then drawn in
 * one of several ways: stacked horizontally, as columns, rotated by a quarter turn either way, or
 * at an arbitrary angle. paint and measureSize both go through relayout. relayout fetches
 * per-character metric bits, picks a splitter and then lets buildLines fill in space counts and
 * baselines. The flags, cached origin and size, and cachedSize decide whether that work is redone.
 * The public layoutText and drawText entry points fill a helper model and call layoutModel.
 * Single-style plain text takes a fast path that never builds lines. Paired measurements travel as
 * one long holding two ints.
 */
package com.mirafen.border;

import com.mirafen.core.CellContext;
import com.mirafen.core.CollationFactory;
import com.mirafen.core.Composite;
import com.mirafen.core.Copyable;
import com.mirafen.core.EvalContext;
import com.mirafen.core.NumberFormatSpec;
import com.mirafen.core.TextBuffer;
import com.mirafen.core.CellSink;
import com.mirafen.tool.ViewComponent;

public class TextLayout extends Composite
{
  /**
   * model is the model being laid out or drawn. relayout resets it to baseModel. copy points it
   * either at baseModel or at cloneModel, matching whichever the source layout was using.
   */
  RichText model;
  RichText baseModel;
  /**
   * Owned deep copy that copy fills from the source's cloneModel. On later copies it is reused
   * instead of cloned again.
   */
  RichText cloneModel;
  private ViewComponent host;
  /**
   * Any nonzero value makes needsRelayout report true. relayout clears it to 0, and addFlags sets
   * bits again to invalidate. The constructor's 0x4f ensures the first measure or paint lays the
   * text out.
   */
  private int flags;
  /**
   * Origin and size captured by the last relayout. needsRelayout compares against them. Width and
   * height are stored after the swap that render modes 2 and 3 apply.
   */
  private int cachedOriginX;
  private int cachedOriginY;
  private int cachedWidth;
  private int cachedHeight;
  /**
   * Number of filled entries in list. list can hold extra recycled Line objects beyond this count
   * until buildLines trims it.
   */
  private int lines;
  private Line[] list;
  private LayoutContext context;
  private LineBreaker splitter = null;
  /**
   * Buffer handed to the breaker's computeCharMetrics and replaced by its result. It is used only
   * when there is no host.
   */
  private int[] metrics = null;
  /**
   * Packed result of the last measureSize, with height in the high word and width in the low word.
   * -1 means nothing is cached, and truncateToFit resets it to -1 before every trial.
   */
  private long cachedSize = -1L;
  /**
   * The trig fields and angle are set by measureSize for render mode 4 and read by drawRotated and
   * drawAngledRun. drawVerticalLine overwrites angle with minus a quarter turn before drawing
   * angled runs in columns.
   */
  private double sinAngle;
  private double cosAngle;
  private double tanAngle;
  private double angle;
  private RichText helperModel;
  /**
   * Width given to the last relayout, after any swap. drawAngledRun uses it to spread
   * justification space.
   */
  private int layoutWidth;
  /**
   * totalExtent is the summed line thickness along the stacking direction and overhang is the
   * angled lead-in of the first or last line. layoutModel returns both packed.
   */
  private int totalExtent;
  private int overhang;
  /**
   * vertical makes column layout run right to left and enables angled runs in columns. reversed
   * remaps rotation code 1 to 4 and rotation 91 to 90. Both come from CollationFactory.getKind of
   * formatFlags.
   */
  private boolean vertical;
  private boolean reversed;
  short mode;
  /**
   * True only when the low 11 bits of formatFlags equal 50 and mode is nonzero. It widens what
   * isSimpleText rejects and lets metric bit 0x20000000 trigger applyBreaks.
   */
  boolean wrapping;
  char horizontalAlign;
  char verticalAlign;
  int formatFlags;
  /**
   * Reused rectangle for the simple-model path, so paint and measureSize do not allocate.
   */
  private Rect drawBounds = new Rect();

  /**
   * One laid-out line. start and end are inclusive character indices, and end can be below start
   * for an empty line. offset is the advance along the line, and extent is its thickness across.
   * spaceCount counts characters carrying metric bit 0x100000. maxExtent is the baseline offset
   * from the line's top. endsWithBreak marks a line closed by CR or LF; the justifying draw
   * methods leave such lines unstretched.
   */
  public class Line
  {
    public int start;
    public int end;
    public int offset;
    public int extent;
    public int spaceCount;
    public int maxExtent;
    public boolean endsWithBreak;

    @Override
    public String toString()
    {
      return super.toString();
    }
  }

  // flags that ask for measuring and adjusting the bounds instead of painting
  private static long layoutFlagsMask = 117502464L;
  /**
   * Created lazily by drawText and reused as its unbounded layout rectangle.
   */
  private Rect scratchBounds = null;
  /**
   * Scratch copy of the client rectangle, so layoutInBounds can measure without changing the
   * caller's rectangle.
   */
  private Rect alignRect = new Rect();

  /**
   * Measuring-only constructor with no model or host. With no canvas, measurements go through the
   * LayoutContext: measureText, getAscent, getExtent and applyStyle.
   */
  public TextLayout(LayoutContext context, CellContext cnt)
  {
    this(null, null, cnt);
    this.context = context;
  }

  /**
   * A null CellContext falls back to mode 2 and the default collation flags. The spec's trailing
   * and leading characters become the horizontal and vertical alignment characters. flags starts
   * nonzero so that the first measure always lays out.
   */
  public TextLayout(RichText model, ViewComponent cmp, CellContext cnt)
  {
    NumberFormatSpec f;
    flags = 0x4f;
    this.baseModel = model;
    this.model = model;
    host = cmp;
    if (cnt == null)
    {
      mode = 2;
      formatFlags = CollationFactory.defaultFlags();
      f = CollationFactory.createSpec(null, formatFlags);
    }
    else
    {
      mode = cnt.getState();
      formatFlags = cnt.getLanguageId();
      f = cnt.getSettings();
    }
    horizontalAlign = f.trailing.ch;
    verticalAlign = f.leading.ch;
    // Example: formatFlags 0x832 masked with 0x7ff gives 50, so wrapping follows whether mode is
    // nonzero. Any other low-bit value turns wrapping off.
    switch (formatFlags & 0x7ff)
    {
      case 50:
        wrapping = mode != 0;
        break;
      default:
        wrapping = false;
        break;
    }
    vertical = CollationFactory.getKind(formatFlags) == 3;
    reversed = CollationFactory.getKind(formatFlags) == 4;
  }

  /**
   * Bits are only ever ORed in here; relayout is the only place that clears them.
   */
  public void addFlags(int f)
  {
    flags = flags | f;
  }

  /**
   * Drops only the model references; cloneModel and the cached line list stay.
   */
  @Override
  public void clear()
  {
    baseModel = null;
    model = null;
  }

  /**
   * The new layout shares model and host and takes settings from the host when there is one. The
   * LayoutContext is not carried over.
   */
  @Override
  public Copyable newInstance(EvalContext info)
  {
    return new TextLayout(model, host, host != null ? host.getSettings() : null);
  }

  /**
   * Copies model identity, host and flags from another TextLayout. The line list, cachedSize and
   * cached origin are not copied, but the copied flags decide whether the next measure lays out
   * again.
   */
  @Override
  public void copy(CellSink e, EvalContext info)
  {
    TextLayout a;
    super.copy(e, info);
    a = (TextLayout)e;
    baseModel = a.baseModel;
    if (a.cloneModel != null)
    {
      if (cloneModel == null)
      {
        cloneModel = (RichText)a.cloneModel.clone(info);
      }
      else
      {
        cloneModel.copy(a.cloneModel, info);
      }
    }
    // Keeps the source's relation. If the source was drawing its base model this one uses the
    // shared baseModel; otherwise it uses its own cloneModel copy.
    if (a.model == a.baseModel)
    {
      model = baseModel;
    }
    else
    {
      model = cloneModel;
    }
    host = a.host;
    flags = a.flags;
  }

  private TextBuffer getText()
  {
    return model.getText();
  }

  private TextStyle getLineStyle(int runIndex)
  {
    return model.getFont(runIndex);
  }

  /**
   * Maps a character index to its font run, then to that run's style.
   */
  private TextStyle getLineStyleAt(int charIndex)
  {
    return getLineStyle(model.runIndexAt(charIndex));
  }

  /**
   * With a canvas, the style is applied at the canvas's cached position. drawStyle is used when
   * cached X is 100 and cached Y equals the scaled Y; every other case goes through
   * setStyleAndPos. Without a canvas the context takes the style at its own left and top. With
   * neither, nothing happens.
   */
  private void applyStyle(AbstractCanvas grid, TextStyle s)
  {
    if (grid != null)
    {
      if ((grid.getCachedX() == 100) &&
          (grid.getCachedY() == grid.getScaledYPx()))
      {
        grid.drawStyle(s);
      }
      else
      {
        grid.setStyleAndPos(s, grid.getCachedX(), grid.getCachedY());
      }
    }
    else
    if (context != null)
    {
      context.applyStyle(s, null, context.getLeft(), context.getTop());
    }
  }

  private void setStyle(AbstractCanvas grid, int charIndex)
  {
    applyStyle(grid, getLineStyleAt(charIndex));
  }

  // high word and low word of a packed pair
  private long pack(int hi, int lo)
  {
    return (long)hi << 32 | lo;
  }

  private int high(long l)
  {
    return (int)(l >> 32);
  }

  private int low(long l)
  {
    return (int)(l & 0xffffffffL);
  }

  // returns the last character of the segment (high) and the start of the next one (low)
  private long findLineEnd(TextBuffer text, int curIndex, int[] metrics)
  {
    boolean wrappable;
    int index;
    int end;
    int f;
    // Starting as true means the first character never ends a segment, so every call advances by
    // at least one character unless the text is exhausted.
    wrappable = true;
    index = curIndex;
    end = index;
    for (; index < text.size; index++)
    {
      if (text.charAt(index) == '\r')
      {
        // A break right at curIndex leaves end equal to curIndex, so that line covers just the
        // break character. wrapWords later turns that into end -1.
        if (index > curIndex)
        {
          end = index - 1;
        }
        index++;
        if ((index < text.size) && (text.charAt(index) == '\n'))
        {
          index++;
        }
        return pack(end, index);
      }
      if (text.charAt(index) == '\n')
      {
        if (index > curIndex)
        {
          end = index - 1;
        }
        index++;
        if ((index < text.size) && (text.charAt(index) == '\r'))
        {
          index++;
        }
        return pack(end, index);
      }
      f = metrics[index];
      if (!wrappable && ((f & 0x40000) == 0))
      {
        return pack(end, index);
      }
      if ((f & 0x100000) == 0)
      {
        end = index;
      }
      wrappable = (f & 0x20000) != 0;
    }
    return pack(end, text.size);
  }

  /**
   * The format's indent is used as extra line spacing, not as a horizontal inset. Callers add it
   * to ascent or line height.
   */
  public int getPadding()
  {
    return (model != null) ? model.getFormat().getIndent() : 0;
  }

  /**
   * Computes the baseline offset. With a canvas it is the ascent plus the descent, or the ascent
   * plus the padding converted by toDeviceY when padding is nonzero. Without a canvas it is the
   * context extent plus the padding divided by 20 and rounded. Example: padding 50 adds (int)(2.5
   * + 0.5) = 3.
   */
  private int measureExtent(AbstractCanvas grid)
  {
    int a;
    int expand;
    a = getPadding();
    if (grid != null)
    {
      expand = grid.getAscent();
      if (a == 0)
      {
        expand += grid.getDescent();
      }
      else
      {
        expand += grid.toDeviceY(a);
      }
    }
    else
    {
      expand = context.getExtent();
      if (a != 0)
      {
        expand += (int)(a / 20.0 + 0.5);
      }
    }
    return expand;
  }

  /**
   * Visits start and then the first character of each later font run up to end, and keeps the
   * largest measureExtent. nextBreak returns a run's last index, so adding one lands on the next
   * run's start. As a side effect, the style of the last run visited is left applied.
   */
  private int maxLineExtent(AbstractCanvas grid, int start, int end)
  {
    int j;
    int s;
    setStyle(grid, start);
    s = measureExtent(grid);
    j = start + 1;
    for (; j <= end; j = Math.min(end, nextBreak(j)) + 1)
    {
      setStyle(grid, j);
      if (measureExtent(grid) > s)
      {
        s = measureExtent(grid);
      }
    }
    return s;
  }

  /**
   * Finishes a layout after the splitters have run. The list is trimmed to exactly lines entries,
   * dropped when metrics is null, and each line gets its space count and tallest baseline.
   */
  private void buildLines(AbstractCanvas grid, int[] metrics)
  {
    int j;
    int k;
    int m;
    int s;
    if (metrics == null)
    {
      for (j = 0; j < list.length; j++)
      {
        list[j] = null;
      }
      list = null;
    }
    else
    if (lines != list.length)
    {
      // The array is copied before the old slots are nulled, so the first lines records survive in
      // lnew.
      Line[] lnew = new Line[lines];
      System.arraycopy(list, 0, lnew, 0, lines);
      for (j = 0; j < list.length; j++)
      {
        list[j] = null;
      }
      list = lnew;
    }
    for (j = 0; j < list.length; j++)
    {
      k = list[j].start;
      m = list[j].end;
      s = 0;
      for (; k <= m; k++)
      {
        if ((metrics[k] & 0x100000) != 0)
        {
          s++;
        }
      }
      list[j].spaceCount = s;
      list[j].maxExtent = maxLineExtent(grid, list[j].start, list[j].end);
    }
    // A single line is stretched to the last character and measured again. Any trailing
    // space-marked or break characters that a splitter left out are then part of its offset and
    // extent.
    if ((list != null) && (list.length == 1) &&
        (list[0] != null) &&
        (list[0].end != getText().size - 1))
    {
      list[0].end = getText().size - 1;
      long a = measureByMode(grid, list[0].start, list[0].end, metrics);
      list[0].offset = low(a);
      list[0].extent = high(a);
    }
  }

  /**
   * An in-range index returns the existing record, even one left over from an earlier layout.
   * Because relayout resets lines to 0 but keeps list, getLine(lines) recycles stale Line objects,
   * and each splitter overwrites every field it relies on. Out of range, a fresh Line is returned.
   */
  Line getLine(int index)
  {
    if ((list != null) &&
        (index >= 0) && (index < list.length) &&
        (list[index] != null))
    {
      return list[index];
    }
    return new Line();
  }

  /**
   * Lazily creates ten slots and grows by ten whenever lines reaches the array length.
   */
  private void addLine(Line line)
  {
    Line[] tmp;
    if (list == null)
    {
      list = new Line[10];
      lines = 0;
    }
    else
    if (lines >= list.length)
    {
      tmp = new Line[list.length + 10];
      System.arraycopy(list, 0, tmp, 0, list.length);
      list = tmp;
    }
    list[lines++] = line;
  }

  /**
   * Appends the finished line and returns a reset record for the next index. It also applies the
   * style at start so later measurements begin from that run.
   */
  private Line startNewLine(AbstractCanvas grid, Line line, int start)
  {
    Line next;
    addLine(line);
    next = getLine(lines);
    setStyle(grid, start);
    next.end = start;
    next.start = start;
    next.offset = 0;
    next.extent = 0;
    next.spaceCount = 0;
    next.endsWithBreak = false;
    return next;
  }

  LineBreaker getBreaker()
  {
    if (splitter == null)
    {
      // Built once from formatFlags and reused for metrics, direction detection and applyBreaks.
      splitter = LineBreaker.forFlags(formatFlags);
    }
    return splitter;
  }

  /**
   * A host supplies the per-character flag array for the text. Otherwise the breaker computes it,
   * receiving the previous buffer, and the result is stored back into metrics.
   */
  private int[] getCharMetrics(TextBuffer text)
  {
    if (host != null)
    {
      return host.getCellIndices(text);
    }
    metrics = getBreaker().computeCharMetrics(metrics, text);
    return metrics;
  }

  // last character index covered by the font run at charIndex
  private int nextBreak(int charIndex)
  {
    if (model.getFontCount() == 0)
    {
      return getText().size;
    }
    int nr = model.runIndexAt(charIndex);
    nr++;
    return nr >= model.getFontCount() ? getText().size : model.getFontStart(nr) - 1;
  }

  /**
   * When format bit 7 is set, measureText takes the advance from drawChars with the render mode
   * instead of from measureChars.
   */
  private boolean isFitted()
  {
    return (model != null) && (model.getFormat() != null) &&
        model.getFormat().isBit7();
  }

  /**
   * Returns 0 for null or empty text, a non-positive length, or when there is neither a canvas nor
   * a context. The canvas takes precedence over the context.
   */
  private int measureText(AbstractCanvas grid, TextBuffer text, int i, int len)
  {
    if ((text != null) &&
        (text.buffer != null) &&
        (text.size > 0) &&
        (len > 0))
    {
      if (grid != null)
      {
        return isFitted() ?
            grid.drawChars(text.buffer, i, len, getRenderMode(grid)) :
            grid.measureChars(text.buffer, i, len);
      }
      if (context != null)
      {
        return context.measureText(text, i, len);
      }
    }
    return 0;
  }

  /**
   * end is inclusive, so the range start..end covers end - start + 1 characters.
   */
  private int measureRange(AbstractCanvas grid, int start, int end)
  {
    return measureText(grid, getText(), start, end - start + 1);
  }

  /**
   * Unlike measureExtent, this returns full line height plus padding. measureSpan uses it as line
   * thickness.
   */
  private int measureLineHeight(AbstractCanvas grid)
  {
    int a;
    int expand;
    a = getPadding();
    if (grid != null)
    {
      expand = grid.getLineHeight();
      if (a != 0)
      {
        expand += grid.toDeviceY(a);
      }
    }
    else
    {
      expand = context.getAscent();
      if (a != 0)
      {
        expand += (int)(a / 20.0 + 0.5);
      }
    }
    return expand;
  }

  /**
   * Measures an inclusive range one font run at a time, applying each run's style. Widths are
   * summed and the tallest line height is kept. The result is pack(height, width), so the low word
   * is the advance. Example: run 0..3 measuring 20 wide and 12 high, then run 4..6 measuring 15
   * wide and 16 high, gives pack(16, 35). An empty range returns 0.
   */
  private long measureSpan(AbstractCanvas grid, int start, int end)
  {
    int w;
    int h;
    int m;
    w = 0;
    h = 0;
    for (; start <= end; start = m + 1)
    {
      m = Math.min(end, nextBreak(start));
      setStyle(grid, start);
      w += measureRange(grid, start, m);
      h = Math.max(h, measureLineHeight(grid));
    }
    return pack(h, w);
  }

  /**
   * Characters carrying bit 0x200000 stay attached to the character before them. The result is the
   * first later index without that bit, or the text size if there is none.
   */
  private int nextSegmentStart(int index, int[] metrics)
  {
    int limit;
    index++;
    limit = getText().size;
    for (; index < limit; index++)
    {
      if ((metrics[index] & 0x200000) == 0)
      {
        return index;
      }
    }
    return limit;
  }

  /**
   * Measures a column for render mode 1, one glued segment at a time. Segment heights add up along
   * the column. The column width is the largest of each segment's width times 1.2 (rounded) and
   * its height. The result is packed as (width, height), swapped relative to measureSpan, so the
   * low word is still the advance. Example: two segments each 10 wide and 14 high give height 28
   * and width max(12, 14) = 14, so offset 28 and extent 14.
   */
  private long measureWrapped(AbstractCanvas grid, int start, int end, int[] metrics)
  {
    int h;
    int w;
    int m;
    h = 0;
    w = 0;
    for (; start <= end; start = m + 1)
    {
      m = Math.min(nextSegmentStart(start, metrics), end + 1) - 1;
      long r = measureSpan(grid, start, m);
      int rh = high(r);
      int rw = low(r);
      h += rh;
      w = Math.max(w, Math.max((int)(rw * 1.2 + 0.5), rh));
    }
    return pack(w, h);
  }

  /**
   * The rotation code picks the drawing path: 0 for normal, 1 for columns, 2 and 3 for
   * quarter-turn rotations with opposite directions, and 4 for an arbitrary angle. Codes other
   * than 0 and 1 pass through only when isRtl reports true; otherwise they fall back to 0.
   * reversed turns code 1 into 4 before that test.
   */
  private int getRenderMode(AbstractCanvas grid)
  {
    int v;
    v = model != null ? model.getRotationCode() : 0;
    if (reversed && (v == 1))
    {
      v = 4;
    }
    return (v != 0) && (v != 1) && !isRtl(grid) ? 0 : v;
  }

  /**
   * Returns the model's rotation, which measureSize converts from degrees to radians. When isRtl
   * reports false the result is 0.
   */
  private int getOrientation(AbstractCanvas grid)
  {
    int o;
    o = model.getRotation();
    if (reversed && (o == 91))
    {
      o = 90;
    }
    return isRtl(grid) ? o : 0;
  }

  /**
   * Either way, the low word is the advance along the line and the high word is the thickness.
   * Callers store them as offset and extent without knowing the mode.
   */
  private long measureByMode(AbstractCanvas grid, int start, int end, int[] metrics)
  {
    return getRenderMode(grid) != 1 ?
        measureSpan(grid, start, end) : measureWrapped(grid, start, end, metrics);
  }

  /**
   * Columns in mode 1 run down the box, so the advance is compared to height. Every other mode
   * compares it to width, and for modes 2 and 3 relayout has already swapped the two.
   */
  private boolean isOverflow(AbstractCanvas grid, int x, int width, int height)
  {
    return getRenderMode(grid) != 1 ? x > width : x > height;
  }

  private boolean isAtEnd(AbstractCanvas grid, int x, int width, int height)
  {
    return getRenderMode(grid) != 1 ? x == width : x == height;
  }

  private void splitByNewlines(AbstractCanvas grid, int width, int height, int[] metrics)
  {
    TextBuffer txt;
    int size;
    int end;
    txt = getText();
    size = txt.size;
    for (int start = 0; start < size; start = end + 1)
    {
      // Empty loop body: it only advances end to the next CR, LF or the end of the text.
      for (end = start; end < size && txt.buffer[end] != '\n' && txt.buffer[end] != '\r'; end++)
      {
      }
      Line line = getLine(lines);
      line.start = start;
      line.end = end - 1;
      long r = measureByMode(grid, start, end - 1, metrics);
      line.offset = low(r);
      line.extent = high(r);
      line.endsWithBreak = end < size;
      line.spaceCount = 0;
      addLine(line);
      if (end < size - 1)
      {
        if (txt.buffer[end] == '\n')
        {
          if (txt.buffer[end + 1] == '\r')
          {
            end++;
          }
        }
        else
        if ((txt.buffer[end] == '\r') && (txt.buffer[end + 1] == '\n'))
        {
          end++;
        }
      }
    }
  }

  /**
   * Character wrap without word boundaries. The line grows one glued segment at a time and is
   * remeasured from its start. When the advance exceeds the limit, a new line starts at index i.
   * When it lands exactly on the limit, a new line starts after i.
   */
  private void wrapByWidth(AbstractCanvas grid, int width, int height, int[] metrics)
  {
    TextBuffer txt;
    Line line;
    txt = getText();
    long r = measureByMode(grid, 0, 0, metrics);
    line = getLine(0);
    line.start = 0;
    line.end = 0;
    line.offset = low(r);
    line.extent = high(r);
    line.endsWithBreak = false;
    line.spaceCount = 0;
    for (int i = nextSegmentStart(line.start, metrics) - 1; i < txt.size; i = nextSegmentStart(i, metrics) - 1)
    {
      long s = measureByMode(grid, line.start, i, metrics);
      if (isOverflow(grid, low(s), width, height))
      {
        line = startNewLine(grid, line, i);
        s = measureByMode(grid, line.start, i, metrics);
      }
      line.end = i;
      line.offset = low(s);
      line.extent = high(s);
      i++;
      // pending records that the current line still needs adding. An exact fit has already handed
      // the line to startNewLine, so at the end of the text the empty successor is not added.
      boolean pending = true;
      if (isAtEnd(grid, low(s), width, height))
      {
        pending = false;
        line = startNewLine(grid, line, i);
      }
      if (i >= txt.size)
      {
        if (pending)
        {
          addLine(line);
        }
        return;
      }
    }
  }

  /**
   * Word wrap over findLineEnd segments. Each segment is measured together with the line so far. A
   * fitting segment extends the line. A segment that overflows a line that already holds text is
   * retried on a fresh line. A segment that overflows on its own is split by characters when
   * isCharWrap is set, and otherwise is kept whole.
   */
  private void wrapWords(AbstractCanvas grid, int width, int height, int[] metrics)
  {
    TextBuffer txt;
    Line line;
    int index;
    boolean pending;
    txt = getText();
    applyStyle(grid, getLineStyle(0));
    line = getLine(0);
    line.start = 0;
    line.end = 0;
    line.offset = 0;
    line.extent = 0;
    line.endsWithBreak = false;
    line.spaceCount = 0;
    index = 0;
    pending = false;
    while (true)
    {
      long r = findLineEnd(txt, index, metrics);
      int end = high(r);
      int next = low(r);
      long s = measureByMode(grid, line.start, end, metrics);
      int w = low(s);
      int h = high(s);
      if (isOverflow(grid, w, width, height))
      {
        if (pending)
        {
          line = startNewLine(grid, line, index);
          pending = false;
          // index is not advanced, so the same segment is measured again against the new empty
          // line.
          continue;
        }
        // Only with isCharWrap is an overlong segment split. Otherwise it stays whole on a line of its
        // own and overflows.
        if (model.isCharWrap())
        {
          // the word alone is too long: break it between characters
          long s2 = measureByMode(grid, line.start, line.start, metrics);
          // Setting end to start first guarantees at least one character per line. If even that
          // character overflows, the loop breaks and the line still advances by one.
          line.end = line.start;
          line.offset = low(s2);
          line.extent = high(s2);
          line.endsWithBreak = false;
          line.spaceCount = 0;
          int j = nextSegmentStart(line.start, metrics) - 1;
          while (j < txt.size)
          {
            long s3 = measureByMode(grid, line.start, j, metrics);
            if (isOverflow(grid, low(s3), width, height))
            {
              break;
            }
            line.end = j;
            line.offset = low(s3);
            line.extent = high(s3);
            j++;
            if (j >= txt.size)
            {
              addLine(line);
              return;
            }
            j = nextSegmentStart(j, metrics) - 1;
            if (isAtEnd(grid, low(s3), width, height))
            {
              break;
            }
          }
          // Resumes word wrapping right after the last character that fit. Any remainder of the
          // long segment is treated as new text.
          index = line.end + 1;
          line = startNewLine(grid, line, index);
          if (index >= txt.size)
          {
            return;
          }
          continue;
        }
        // Without character wrapping, the overlong segment becomes a whole line of its own. Its
        // measured width can exceed the limit.
        line.end = end;
        line.offset = w;
        line.extent = h;
        int last = next - 1;
        line.endsWithBreak = (last >= 0) && (last < txt.size) &&
            ((txt.buffer[last] == '\n') || (txt.buffer[last] == '\r'));
        if (next >= txt.size)
        {
          addLine(line);
          return;
        }
        index = next;
        line = startNewLine(grid, line, next);
        continue;
      }
      pending = true;
      line.end = end;
      // A line made of a lone CR or LF gets end -1. The draw loops skip it, but it keeps its
      // measured thickness.
      if ((line.start == line.end) &&
          ((txt.buffer[line.start] == '\n') || (txt.buffer[line.start] == '\r')))
      {
        line.end = -1;
      }
      line.offset = w;
      line.extent = h;
      int last = next - 1;
      line.endsWithBreak = (last >= 0) && (last < txt.size) &&
          ((txt.buffer[last] == '\n') || (txt.buffer[last] == '\r'));
      if (next >= txt.size)
      {
        // Text ending in a break gets one more line that starts at the break character. The tail's
        // thickness comes from measuring that character alone, so an empty last line still takes
        // up space.
        if (line.endsWithBreak)
        {
          Line tail = startNewLine(grid, line, last);
          tail.extent = high(measureByMode(grid, last, last, metrics));
          addLine(tail);
        }
        else
        {
          addLine(line);
        }
        return;
      }
      // A hard break or an exact fit closes the line now, so the next segment starts a new one.
      if (line.endsWithBreak || isAtEnd(grid, w, width, height))
      {
        line = startNewLine(grid, line, next);
        pending = false;
      }
      index = next;
    }
  }

  /**
   * needsRelayout compares this position with cachedOriginX, so moving the canvas origin forces a
   * relayout.
   */
  private int getOriginX(AbstractCanvas grid)
  {
    if (grid != null)
    {
      return grid.getScaledXPx();
    }
    if (context != null)
    {
      return context.getOriginX();
    }
    return 0;
  }

  private int getOriginY(AbstractCanvas grid)
  {
    if (grid != null)
    {
      return grid.getScaledYPx();
    }
    if (context != null)
    {
      return context.getOriginY();
    }
    return 0;
  }

  /**
   * Rebuilds list when needsRelayout says so. For modes 2 and 3, width and height are swapped so
   * that wrapping measures along the rotated line. The origin and size are cached, flags is
   * cleared, the line count and model are reset, a splitter is chosen, and buildLines finishes the
   * lines.
   */
  private void relayout(AbstractCanvas grid, int width, int height)
  {
    int tmp;
    boolean v;
    int[] metrics;
    if (needsRelayout(grid, width, height))
    {
      v = false;
      switch (getRenderMode(grid))
      {
        case 2:
        case 3:
          tmp = width;
          width = height;
          height = tmp;
          break;
        default:
          break;
      }
      cachedOriginX = getOriginX(grid);
      cachedOriginY = getOriginY(grid);
      cachedWidth = width;
      cachedHeight = height;
      // Clearing the flags marks the layout as current. Until addFlags or a change in origin or
      // size, later measure calls can return cachedSize.
      flags = 0;
      lines = 0;
      layoutWidth = width;
      metrics = null;
      model = baseModel;
      if ((getText() != null) && (getText().size > 0))
      {
        metrics = getCharMetrics(getText());
        int f = metrics[0];
        // Metric bit 0x10000000 on the first character, or bit 0x20000000 when wrapping is on,
        // makes the breaker post-process the lines with applyBreaks.
        if (((f & 0x10000000) != 0) || (((f & 0x20000000) != 0) && wrapping))
        {
          v = true;
        }
        // isWordWrap selects word wrapping, isCharWrap alone selects character wrapping, and neither
        // breaks only at CR and LF.
        if (model.isWordWrap())
        {
          wrapWords(grid, width, height, metrics);
        }
        else
        if (model.isCharWrap())
        {
          wrapByWidth(grid, width, height, metrics);
        }
        else
        {
          splitByNewlines(grid, width, height, metrics);
        }
      }
      buildLines(grid, metrics);
      if (v)
      {
        getBreaker().applyBreaks(this, metrics);
      }
    }
  }

  /**
   * Draws the inclusive range one font run at a time on the baseline top + baseline. left moves
   * past each drawn run, except after the last run, where nothing follows.
   */
  private void drawRun(AbstractCanvas grid, int left, int top, int start, int last, int baseline)
  {
    TextBuffer txt;
    int y;
    int end;
    txt = getText();
    y = top + baseline;
    for (; start <= last; start = end + 1)
    {
      end = Math.min(last, nextBreak(start));
      setStyle(grid, start);
      grid.drawTextRun(txt, start, end - start + 1, left, y);
      if (end < last)
      {
        left += measureRange(grid, start, end);
      }
    }
  }

  private void drawLine(AbstractCanvas grid, int left, int top, int lineIndex)
  {
    drawRun(grid, left, top, list[lineIndex].start, list[lineIndex].end, list[lineIndex].maxExtent);
  }

  /**
   * Returns the first index in start..end carrying bit 0x100000. If none does it returns end, so
   * callers cut runs there and never treat it as a space unless it really is one.
   */
  private int nextSpace(int start, int end, int[] metrics)
  {
    for (; start <= end; start++)
    {
      if ((metrics[start] & 0x100000) != 0)
      {
        return start;
      }
    }
    return end;
  }

  /**
   * Spreads the spare width (width minus offset) over the line's spaces. Each space gets gap
   * pixels and the first rest spaces get one more. Example: width 100, offset 83 and 4 spaces give
   * gap 4 and rest 1, so the added space is 5 + 4 + 4 + 4 = 17. Lines with no spaces, an exact fit
   * or a hard break are drawn unstretched.
   */
  private void drawJustifiedLine(AbstractCanvas grid, int left, int top, int lineIndex, int width)
  {
    if ((list[lineIndex].spaceCount > 0) &&
        (width != list[lineIndex].offset) &&
        !list[lineIndex].endsWithBreak)
    {
      int start = list[lineIndex].start;
      int end = list[lineIndex].end;
      TextBuffer txt = getText();
      int[] metrics = getCharMetrics(txt);
      int y = top + list[lineIndex].maxExtent;
      int gap = (width - list[lineIndex].offset) / list[lineIndex].spaceCount;
      int rest = (width - list[lineIndex].offset) % list[lineIndex].spaceCount;
      int m;
      for (; start <= end; start = m + 1)
      {
        int space = nextSpace(start, end, metrics);
        // Each drawn piece is cut at the next space as well as at the font run end. The gap can
        // then be added right after a space.
        m = Math.min(space, Math.min(end, nextBreak(start)));
        setStyle(grid, start);
        grid.drawTextRun(txt, start, m - start + 1, left, y);
        if (m < end)
        {
          left += measureRange(grid, start, m);
          if (m == space)
          {
            left += gap;
            if (rest > 0)
            {
              left++;
              rest--;
            }
          }
        }
      }
    }
    else
    {
      drawLine(grid, left, top, lineIndex);
    }
  }

  /**
   * Stacks lines down from top. Vertical alignment 1 centres the block, 2 bottom-aligns it, and 3
   * spreads the spare height between lines. Horizontal alignment 1 is left, 2 is centred, 3 is
   * right and 5 is justified. Example for 3: height 100, total 70 and 4 lines give gap 10 and rest
   * 0; a total of 68 gives gap 10 and rest 2, so the first two gaps get one extra pixel.
   */
  private void drawLinesNormal(AbstractCanvas grid, int left, int top, int width, int height)
  {
    int gap = 0;
    int rest = 0;
    int valign = model.getVertical();
    int halign = model.getPattern();
    int i;
    if (valign != 0)
    {
      int origTop = top;
      int total = 0;
      for (i = 0; i < list.length; i++)
      {
        total += list[i].extent;
      }
      switch (valign)
      {
        case 1:
          top += (height - total) / 2;
          break;
        case 2:
          top += height - total;
          break;
        case 3:
          if (list.length > 1)
          {
            // A single line has no gaps to fill. A negative gap from text taller than the box is
            // reset to zero, so lines never overlap.
            gap = (height - total) / (list.length - 1);
            rest = (height - total) % (list.length - 1);
            if (gap < 0)
            {
              gap = 0;
              rest = 0;
            }
          }
          break;
        default:
          break;
      }
      // When centring or bottom alignment would move text above the box because it is too tall, a
      // top-anchored model keeps the first line at the original top.
      if ((origTop > top) && model.isTopAnchored())
      {
        top = origTop;
      }
    }
    for (i = 0; i < list.length; i++)
    {
      switch (halign)
      {
        case 1:
          drawLine(grid, left, top, i);
          break;
        case 2:
          drawLine(grid, left + (width - list[i].offset) / 2, top, i);
          break;
        case 3:
          drawLine(grid, left + width - list[i].offset, top, i);
          break;
        case 5:
          drawJustifiedLine(grid, left, top, i, width);
          break;
        default:
          break;
      }
      // top advances for every line, including lines that an unmatched alignment value left
      // undrawn.
      top += list[i].extent + gap;
      if (rest > 0)
      {
        top++;
        rest--;
      }
    }
  }

  /**
   * Draws one line turned by dir quarter turns. Font runs advance along y by dir times their
   * width. x is pulled back by dir times maxExtent so the baseline sits across the line's
   * thickness.
   */
  private void drawLineRotated(AbstractCanvas grid, int x, int y, int lineIndex, int dir)
  {
    int start = list[lineIndex].start;
    int end = list[lineIndex].end;
    TextBuffer txt = getText();
    int shift = dir * list[lineIndex].maxExtent;
    int m;
    for (; start <= end; start = m + 1)
    {
      m = Math.min(end, nextBreak(start));
      setStyle(grid, start);
      grid.drawTextRun(txt, start, m - start + 1, x - shift, y, dir * 1.5707963267948966);
      if (m < end)
      {
        y += dir * measureRange(grid, start, m);
      }
    }
  }

  /**
   * The rotated twin of drawJustifiedLine. Spare length along y is split over the spaces. gap
   * already carries the direction sign, and each rest pixel steps by dir.
   */
  private void drawJustifiedLineRotated(AbstractCanvas grid, int x, int y, int lineIndex, int height, int dir)
  {
    if ((list[lineIndex].spaceCount > 0) &&
        (height != list[lineIndex].offset) &&
        !list[lineIndex].endsWithBreak)
    {
      int start = list[lineIndex].start;
      int end = list[lineIndex].end;
      TextBuffer txt = getText();
      int[] metrics = getCharMetrics(txt);
      int shift = dir * list[lineIndex].maxExtent;
      int gap = dir * ((height - list[lineIndex].offset) / list[lineIndex].spaceCount);
      int rest = (height - list[lineIndex].offset) % list[lineIndex].spaceCount;
      int m;
      for (; start <= end; start = m + 1)
      {
        int space = nextSpace(start, end, metrics);
        m = Math.min(space, Math.min(end, nextBreak(start)));
        setStyle(grid, start);
        grid.drawTextRun(txt, start, m - start + 1, x - shift, y, dir * 1.5707963267948966);
        if (m < end)
        {
          y += dir * measureRange(grid, start, m);
          if (m == space)
          {
            y += gap;
            if (rest > 0)
            {
              y += dir;
              rest--;
            }
          }
        }
      }
    }
    else
    {
      drawLineRotated(grid, x, y, lineIndex, dir);
    }
  }

  /**
   * Lines stack across x, each moving x by -dir times its extent plus gap. Here the model's
   * horizontal pattern positions the block across x, with 5 spreading spare width between lines.
   * The vertical setting positions each line along y, with 3 justifying words inside it. For dir
   * -1, paint passes the bottom edge as y, so vertical 0 offsets the start by height minus offset
   * and the line ends at the box top.
   */
  private void drawLinesRotated(AbstractCanvas grid, int x, int y, int width, int height, int dir)
  {
    int gap = 0;
    int rest = 0;
    int valign = model.getVertical();
    int halign = model.getPattern();
    int total = 0;
    int i;
    for (i = 0; i < list.length; i++)
    {
      total += list[i].extent;
    }
    int origX = x;
    switch (halign)
    {
      case 1:
        if (dir == 1)
        {
          x -= width - total;
        }
        break;
      case 2:
        x -= dir * ((width - total) / 2);
        break;
      case 3:
        if (dir != 1)
        {
          x += width - total;
        }
        break;
      case 5:
        if (list.length > 1)
        {
          gap = (width - total) / (list.length - 1);
          rest = (width - total) % (list.length - 1);
        }
        break;
      default:
        break;
    }
    // As in drawLinesNormal, a top-anchored model does not let alignment push the block past its
    // original starting x in the stacking direction.
    if (model.isTopAnchored())
    {
      if (dir == 1)
      {
        if (origX < x)
        {
          x = origX;
        }
      }
      else
      if (origX > x)
      {
        x = origX;
      }
    }
    for (i = 0; i < list.length; i++)
    {
      switch (valign)
      {
        case 0:
          if (dir == 1)
          {
            drawLineRotated(grid, x, y, i, dir);
          }
          else
          {
            drawLineRotated(grid, x, y - (height - list[i].offset), i, dir);
          }
          break;
        case 1:
          drawLineRotated(grid, x, y + dir * ((height - list[i].offset) / 2), i, dir);
          break;
        case 2:
          if (dir == 1)
          {
            drawLineRotated(grid, x, y + (height - list[i].offset), i, dir);
          }
          else
          {
            drawLineRotated(grid, x, y, i, dir);
          }
          break;
        case 3:
          drawJustifiedLineRotated(grid, x, y, i, height, dir);
          break;
        default:
          break;
      }
      x -= dir * (list[i].extent + gap);
      if (rest > 0)
      {
        x -= dir;
        rest--;
      }
    }
  }

  /**
   * Draws one column for render mode 1. Each glued segment is centred across the column by (extent
   * minus its width) / 2, and y advances by the segment's height. A passed width larger than
   * offset puts extra space after segments that contain a space-marked character. With vertical
   * set, segments whose first character carries bit 0x800000 go through drawAngledRun.
   */
  private void drawVerticalLine(AbstractCanvas grid, int x, int y, int lineIndex, int width)
  {
    int gap = 0;
    int rest = 0;
    if ((list[lineIndex].spaceCount > 0) &&
        (width != list[lineIndex].offset) &&
        !list[lineIndex].endsWithBreak)
    {
      gap = (width - list[lineIndex].offset) / list[lineIndex].spaceCount;
      rest = (width - list[lineIndex].offset) % list[lineIndex].spaceCount;
    }
    int start = list[lineIndex].start;
    int end = list[lineIndex].end;
    int extent = list[lineIndex].extent;
    int[] metrics = getCharMetrics(getText());
    // drawAngledRun reads angle and the trig fields, so angle is fixed at minus a quarter turn
    // here before any such run is drawn.
    angle = -1.5707963267948966;
    int m;
    for (; start <= end; start = m + 1)
    {
      m = Math.min(nextSegmentStart(start, metrics), end + 1) - 1;
      long r = measureSpan(grid, start, m);
      if (vertical && ((metrics[start] & 0x800000) != 0))
      {
        drawAngledRun(grid, x + (extent - low(r)) / 2, y, lineIndex, start, m,
            maxLineExtent(grid, start, m), metrics, extent);
      }
      else
      {
        drawRun(grid, x + (extent - low(r)) / 2, y, start, m, maxLineExtent(grid, start, m));
      }
      y += high(r);
      if ((gap != 0) || (rest != 0))
      {
        boolean space = false;
        // This scan advances start only to look for a space. The for-loop update then sets start
        // to m + 1, so the scan does not disturb iteration.
        while (!space && (start <= m))
        {
          space = (metrics[start++] & 0x100000) != 0;
        }
        if (space)
        {
          y += gap;
          if (rest > 0)
          {
            y++;
            rest--;
          }
        }
      }
    }
  }

  /**
   * Lays out columns for render mode 1. Without vertical they run left to right. With vertical, x
   * first jumps to the right end of the block and each column steps left by its extent before it
   * is drawn. Horizontal 2, 3 and 5 centre, right-align or spread the columns. Vertical 1 and 2
   * centre or end-align each column. Vertical 3 passes the full height so drawVerticalLine
   * justifies it.
   */
  private void drawLinesVertical(AbstractCanvas grid, int x, int y, int width, int height)
  {
    int gap = 0;
    int rest = 0;
    int valign = model.getVertical();
    int halign = model.getPattern();
    int i;
    // Left-aligned columns without vertical need no block offset and start at the given x.
    if ((halign != 1) || vertical)
    {
      int origX = x;
      int total = 0;
      for (i = 0; i < list.length; i++)
      {
        total += list[i].extent;
      }
      if (vertical)
      {
        x += total;
        origX = x;
      }
      switch (halign)
      {
        case 2:
          x += (width - total) / 2;
          break;
        case 3:
          x += width - total;
          break;
        case 5:
          if (list.length > 1)
          {
            gap = (width - total) / (list.length - 1);
            rest = (width - total) % (list.length - 1);
          }
          break;
        default:
          break;
      }
      if ((origX > x) && model.isTopAnchored())
      {
        x = origX;
      }
    }
    for (i = 0; i < list.length; i++)
    {
      int lineTop = y;
      int lineWidth = list[i].offset;
      switch (valign)
      {
        case 1:
          lineTop += (height - list[i].offset) / 2;
          break;
        case 2:
          lineTop += height - list[i].offset;
          break;
        case 3:
          // Passing height instead of offset is what makes drawVerticalLine find spare length to
          // distribute.
          lineWidth = height;
          break;
        default:
          break;
      }
      if (vertical)
      {
        x -= list[i].extent + gap;
        if (rest > 0)
        {
          x--;
          rest--;
        }
        drawVerticalLine(grid, x, lineTop, i, lineWidth);
      }
      else
      {
        drawVerticalLine(grid, x, lineTop, i, lineWidth);
        x += list[i].extent + gap;
        if (rest > 0)
        {
          x++;
          rest--;
        }
      }
    }
  }

  /**
   * Every path ends with endNesting to match the opening beginNesting. Empty text, a missing model
   * or a box less than one pixel on either side draws nothing.
   */
  public void paint(AbstractCanvas grid, int left, int top, int width, int height)
  {
    boolean b;
    boolean zoom;
    grid.beginNesting();
    if ((model != null) &&
        (getText() != null) && (getText().size >= 1) &&
        (width >= 1) &&
        (height >= 1))
    {
      // Measuring first also lays out the lines for this box, so the later relayout call usually
      // finds nothing to redo.
      int s1 = getTextWidth(grid, width, height);
      int s2 = getTextHeight(grid, width, height);
      // Oversized text is drawn between drawRectPos and endLayer. With isTruncateToFit set, the text is
      // shortened first. The bit stays cleared while drawing, which also lets isSimpleModel accept
      // the model, and is restored afterwards.
      zoom = (s1 > width) || (s2 > height);
      b = model.isTruncateToFit();
      if (zoom)
      {
        grid.drawRectPos(left, top, width, height);
        if (b)
        {
          model.setTruncateToFit(false);
          truncateToFit(grid, width, height);
        }
      }
      // A simple model is drawn as one aligned line directly from the model text, with no Line
      // list. The overflow check is off here because the enclosing zoom has already dealt with it.
      if (isSimpleModel(model))
      {
        drawBounds.left = left;
        drawBounds.top = top;
        drawBounds.right = left + width;
        drawBounds.bottom = top + height;
        TextStyle style;
        if ((model.getFormat() != null) &&
            (model.getFormat().getRuns() != null))
        {
          style = model.getFont(0);
        }
        else
        {
          style = null;
        }
        layoutInBounds(grid, style, drawBounds,
            model.getPattern(), model.getVertical(),
            model.getText(), false);
      }
      else
      {
        switch (getRenderMode(grid))
        {
          // Mode 2 starts at the bottom-left corner with direction -1. Mode 3 starts at the
          // top-right corner with direction 1. Mode 4 and any other value go to drawRotated, which
          // lays out through measure instead of calling relayout here.
          case 0:
            relayout(grid, width, height);
            drawLinesNormal(grid, left, top, width, height);
            break;
          case 1:
            relayout(grid, width, height);
            drawLinesVertical(grid, left, top, width, height);
            break;
          case 2:
            relayout(grid, width, height);
            drawLinesRotated(grid, left, top + height, width, height, -1);
            break;
          case 3:
            relayout(grid, width, height);
            drawLinesRotated(grid, left + width, top, width, height, 1);
            break;
          default:
            drawRotated(grid, left, top, width, height);
            break;
        }
      }
      if (zoom)
      {
        grid.endLayer();
        model.setTruncateToFit(b);
      }
      grid.endNesting();
      return;
    }
    grid.endNesting();
  }

  /**
   * Nonzero flags or a moved origin always force a relayout. Otherwise only word or character
   * wrapping (isWordWrap or isCharWrap) depends on the size, which is compared after the same swap
   * relayout applies.
   */
  private boolean needsRelayout(AbstractCanvas grid, int width, int height)
  {
    int tmp;
    if ((flags == 0) &&
        (getOriginX(grid) == cachedOriginX) &&
        (getOriginY(grid) == cachedOriginY))
    {
      if (!model.isWordWrap() && !model.isCharWrap())
      {
        return false;
      }
      switch (getRenderMode(grid))
      {
        case 2:
        case 3:
          tmp = width;
          width = height;
          height = tmp;
          break;
        default:
          break;
      }
      return (width != cachedWidth) || (height != cachedHeight);
    }
    return true;
  }

  /**
   * The width is the low word of measure. The nesting pair keeps any style changes made while
   * measuring from leaking to the caller.
   */
  public int getTextWidth(AbstractCanvas grid, int width, int height)
  {
    grid.beginNesting();
    int r = low(measure(grid, width, height));
    grid.endNesting();
    return r;
  }

  public int getTextHeight(AbstractCanvas grid, int width, int height)
  {
    grid.beginNesting();
    int r = high(measure(grid, width, height));
    grid.endNesting();
    return r;
  }

  /**
   * Rounds away from zero unless the value is within 0.00001 of its truncation. Example: 3.2 gives
   * 4, -3.2 gives -4, and 5.000004 gives 5.
   */
  private int roundUp(double v)
  {
    int r = (int)v;
    if (Math.abs(v - r) > .00001)
    {
      if (r > 0)
      {
        r++;
      }
      else
      {
        r--;
      }
    }
    return r;
  }

  private long measure(AbstractCanvas grid, int width, int height)
  {
    return measureSize(grid, width, height, false);
  }

  /**
   * Returns pack(height, width) for the given box. shrink stops adding lines once the stacked
   * total passes the bound, but the first line always counts. Example: three 20-high lines with
   * height 45 give h = 40.
   */
  private long measureSize(AbstractCanvas grid, int width, int height, boolean shrink)
  {
    int w;
    int h;
    int i;
    if ((model != null) && (getText() != null) && (getText().size >= 1))
    {
      // Simple models are measured as one line through drawTextInBounds, which writes the size
      // into drawBounds. That result is not cached.
      if (isSimpleModel(model))
      {
        drawBounds.left = 0;
        drawBounds.top = 0;
        drawBounds.right = width;
        drawBounds.bottom = height;
        drawTextInBounds(grid, model.getFont(0), drawBounds,
            model.getText(), 0, model.getText().size);
        return pack(drawBounds.bottom, drawBounds.right);
      }
      if (model.isWordWrap())
      {
        // With word wrap, a zero-length side along the wrapping direction returns an empty size
        // without laying anything out.
        switch (getRenderMode(grid))
        {
          case 0:
            if (width < 1)
            {
              return 0L;
            }
            break;
          case 1:
          case 2:
          case 3:
            if (height < 1)
            {
              return 0L;
            }
            break;
          default:
            if ((width < 1) || (height < 1))
            {
              return 0L;
            }
            break;
        }
      }
      // A cached size is reused only while needsRelayout is false, so flags, origin and
      // wrap-relevant size all have to match the last layout.
      if ((cachedSize != -1L) && !needsRelayout(grid, width, height))
      {
        return cachedSize;
      }
      w = 0;
      h = 0;
      if (getRenderMode(grid) != 4)
      {
        overhang = 0;
        relayout(grid, width, height);
        switch (getRenderMode(grid))
        {
          case 0:
            // Horizontal lines stack down, so heights add up and the widest offset is the width.
            for (i = 0; i < list.length; i++)
            {
              h += list[i].extent;
              if (shrink && (h > height) && (i > 0))
              {
                h -= list[i].extent;
                break;
              }
              if (list[i].offset > w)
              {
                w = list[i].offset;
              }
            }
            totalExtent = h;
            break;
          case 1:
          case 2:
          case 3:
            // In the column and rotated modes, lines stack across, so extents add up to the width
            // and the longest offset becomes the height.
            for (i = 0; i < list.length; i++)
            {
              w += list[i].extent;
              if (shrink && (w > width) && (i > 0))
              {
                w -= list[i].extent;
                break;
              }
              if (list[i].offset > h)
              {
                h = list[i].offset;
              }
            }
            totalExtent = w;
            break;
          default:
            break;
        }
      }
      else
      {
        int s;
        // The thickness s is the tallest line height among all font runs, so the line length
        // computed below leaves room for the tallest style.
        applyStyle(grid, model.getFont(0));
        s = measureLineHeight(grid);
        for (i = 1; i < model.getFontCount(); i++)
        {
          applyStyle(grid, model.getFont(i));
          if (measureLineHeight(grid) > s)
          {
            s = measureLineHeight(grid);
          }
        }
        angle = getOrientation(grid) * 3.141592653589793 / 180.0;
        tanAngle = Math.tan(Math.abs(angle));
        sinAngle = Math.sin(Math.abs(angle));
        cosAngle = Math.cos(Math.abs(angle));
        double height2 = height;
        // Fits a line at the given angle into the box: first the run that uses the full height,
        // clamped to the width if it would be wider. Each end is then reduced by the thickness
        // projected on that axis. Example: at 45 degrees, width 100, height 60 and s 10, width2 is
        // 60, a and b are both 52.93, and the line length is (int)74.85 = 74.
        double width2 = height2 / tanAngle;
        if (width2 > width)
        {
          width2 = width;
          height2 = width2 * tanAngle;
        }
        double a = width2 - sinAngle * s;
        double b = height2 - cosAngle * s;
        // Only the line length limits wrapping here; the other side is given the same large value
        // that adjustLeft calls max.
        relayout(grid, (int)Math.sqrt(a * a + b * b), 1073741823);
        double x = 0.0;
        w = 0;
        h = 0;
        if (angle > 0.0)
        {
          // For a positive angle, lines are walked first to last. x accumulates each line's shift
          // across, and the bounding width and height take the largest rounded projection of any
          // line. The perpendicular step between lines is added only between lines, not after the
          // last one.
          for (i = 0; i < list.length; i++)
          {
            x += list[i].extent * sinAngle;
            int w2 = roundUp(x + list[i].offset * cosAngle);
            if (w2 > w)
            {
              w = w2;
            }
            if (i < list.length - 1)
            {
              x += list[i].extent * cosAngle / tanAngle;
            }
            int h2 = roundUp(list[i].offset * sinAngle + list[i].extent * cosAngle);
            if (h2 > h)
            {
              h = h2;
            }
          }
          totalExtent = (int)(x + .5);
          overhang = (int)(list[0].extent * cosAngle / tanAngle + .5);
        }
        else
        {
          // For a negative angle the same projections are walked from the last line to the first,
          // and overhang comes from the last line.
          for (i = list.length - 1; i >= 0; i--)
          {
            x += list[i].extent * sinAngle;
            int w2 = roundUp(x + list[i].offset * cosAngle);
            if (w2 > w)
            {
              w = w2;
            }
            if (i > 0)
            {
              x += list[i - 1].extent * cosAngle / tanAngle;
            }
            int h2 = roundUp(list[i].offset * sinAngle + list[i].extent * cosAngle);
            if (h2 > h)
            {
              h = h2;
            }
          }
          totalExtent = (int)(x + .5);
          overhang = (int)(list[list.length - 1].extent * cosAngle / tanAngle + .5);
        }
      }
      cachedSize = pack(h, w);
      return cachedSize;
    }
    // Text is empty or missing. In mode 0 with fonts present, it still reports the tallest font's
    // line height with zero width, so an empty cell keeps a line's height.
    if ((model.getFontCount() != 0) && (getRenderMode(grid) == 0))
    {
      applyStyle(grid, model.getFont(0));
      int s = measureLineHeight(grid);
      for (i = 1; i < model.getFontCount(); i++)
      {
        applyStyle(grid, model.getFont(i));
        if (measureLineHeight(grid) > s)
        {
          s = measureLineHeight(grid);
        }
      }
      return pack(s, 0);
    }
    return 0L;
  }

  // shortens the text and appends "..." until it fits the given size
  public void truncateToFit(AbstractCanvas grid, int width, int height)
  {
    // The binary search tries prefixes of mid + 1 characters plus "...". horiz is true when the
    // width excess is smaller than the height excess. The width is then held and the height
    // measured, otherwise the reverse. Each trial clears cachedSize and sets flags so measure lays
    // the shortened text out again.
    int s1 = getTextWidth(grid, width, height);
    int s2 = getTextHeight(grid, width, height);
    if ((s1 > width) || (s2 > height))
    {
      boolean horiz = Math.abs(s1 - width) < Math.abs(s2 - height);
      TextBuffer txt = getText();
      String txtd = txt.toString();
      int lo = 0;
      int hi = txt.length() - 1;
      while (lo <= hi)
      {
        int mid = (lo + hi) / 2;
        cachedSize = -1L;
        addFlags(0xff);
        txt.setString(txtd.substring(0, mid + 1));
        txt.appendString("...");
        if (horiz)
        {
          s2 = getTextHeight(grid, width, 1073741823);
          // An exact fit sets lo past hi, which ends the search with the current prefix length in
          // hi.
          if (s2 == height)
          {
            lo = mid + 1;
            hi = mid;
          }
          else
          if (s2 > height)
          {
            hi = mid - 1;
          }
          else
          {
            lo = mid + 1;
          }
        }
        else
        {
          s1 = getTextWidth(grid, 1073741823, height);
          if (s1 == width)
          {
            lo = mid + 1;
            hi = mid;
          }
          else
          if (s1 > width)
          {
            hi = mid - 1;
          }
          else
          {
            lo = mid + 1;
          }
        }
      }
      // The linear scan starts just below the search result and stops at the first length that
      // overflows. Example: if prefixes of up to 6 characters fit with "..." and 7 does not, stop
      // ends at 7 and the kept prefix is 6.
      int stop = Math.min(lo, hi);
      // stop is kept at least 1 so that the final substring's length stop - 1 is never negative;
      // at worst only "..." remains.
      if (stop < 1)
      {
        stop = 1;
      }
      int last = txtd.length() - 1;
      for (; stop <= last; stop++)
      {
        cachedSize = -1L;
        addFlags(0xff);
        txt.setString(txtd.substring(0, stop));
        txt.appendString("...");
        if (horiz ?
            getTextHeight(grid, width, 1073741823) > height :
            getTextWidth(grid, 1073741823, height) > width)
        {
          break;
        }
      }
      cachedSize = -1L;
      addFlags(0xff);
      txt.setString(txtd.substring(0, stop - 1));
      txt.appendString("...");
    }
  }

  /**
   * Draws a whole line for the angled modes, with the line's extent as the baseline.
   */
  private void drawAngledLine(AbstractCanvas grid, double x, double y, int lineIndex, int[] metrics, int width)
  {
    drawAngledRun(grid, x, y, lineIndex, list[lineIndex].start, list[lineIndex].end,
        list[lineIndex].extent, metrics, width);
  }

  /**
   * Steps along a slanted line. After each run, x moves by sin times its width and y moves by cos
   * times it, upward for a positive angle and downward otherwise. Alignment 2 and 3 shift the
   * start by (width minus offset), or half of it for centring, when more than one line exists.
   * Alignment 5 spreads layoutWidth minus offset over the spaces.
   */
  private void drawAngledRun(AbstractCanvas grid, double x, double y, int lineIndex,
      int start, int end, int extent, int[] metrics, int width)
  {
    TextBuffer txt = getText();
    int rest = 0;
    int gap = 0;
    int halign = model.getPattern();
    if ((halign != 3) && (halign != 2))
    {
      if ((halign == 5) && (list[lineIndex].spaceCount >= 1))
      {
        gap = (layoutWidth - list[lineIndex].offset) / list[lineIndex].spaceCount;
        rest = (layoutWidth - list[lineIndex].offset) % list[lineIndex].spaceCount;
      }
    }
    else
    if (list.length > 1)
    {
      double shift = width - list[lineIndex].offset;
      if (halign == 2)
      {
        shift /= 2.0;
      }
      x += sinAngle * shift;
      if (getOrientation(grid) >= 0)
      {
        y -= cosAngle * shift;
      }
      else
      {
        y += cosAngle * shift;
      }
    }
    int m;
    for (; start <= end; start = m + 1)
    {
      m = Math.min(end, nextBreak(start));
      int space = -1;
      // Only justification cuts runs at spaces, so that the gap lands right after each space.
      if ((rest != 0) || (gap != 0))
      {
        space = nextSpace(start, end, metrics);
        m = Math.min(space, m);
      }
      setStyle(grid, start);
      // The run is drawn at the rounded position, turned by the negated layout angle.
      grid.drawTextRun(txt, start, m - start + 1, (int)(x + 0.5), (int)(y + 0.5), -angle);
      if (m < end)
      {
        int w = measureRange(grid, start, m);
        x += sinAngle * w;
        if (angle > 0.0)
        {
          y -= cosAngle * w;
        }
        else
        {
          y += cosAngle * w;
        }
        if (m == space)
        {
          if (gap != 0)
          {
            x += sinAngle * gap;
            if (angle > 0.0)
            {
              y -= cosAngle * gap;
            }
            else
            {
              y += cosAngle * gap;
            }
          }
          if (rest > 0)
          {
            x += sinAngle;
            if (angle > 0.0)
            {
              y -= cosAngle;
            }
            else
            {
              y += cosAngle;
            }
            rest--;
          }
        }
      }
    }
  }

  /**
   * measure has already laid out the lines and set the trig fields for this box. The vertical
   * setting then places the top edge: when the orientation is non-negative the text hangs up from
   * a lower top, otherwise it starts near the top. The pattern centres or right-aligns by the
   * measured width, or spreads the spare width between lines.
   */
  private void drawRotated(AbstractCanvas grid, int left, int top, int width, int height)
  {
    long r = measure(grid, width, height);
    int w = low(r);
    int h = high(r);
    int[] metrics = getCharMetrics(getText());
    int gap = 0;
    int rest = 0;
    int o = getOrientation(grid);
    int i;
    switch (model.getVertical())
    {
      case 0:
        if (o >= 0)
        {
          top += h;
        }
        break;
      case 1:
        top += o < 0 ? (height - h) / 2 : height - (height - h) / 2;
        break;
      case 2:
        top += o < 0 ? height - h : height;
        break;
      case 3:
        if (o >= 0)
        {
          top += height;
        }
        break;
      default:
        break;
    }
    switch (model.getPattern())
    {
      case 2:
        left += (width - w) / 2;
        break;
      case 3:
        left += width - w;
        break;
      case 5:
        if (list.length > 1)
        {
          gap = (width - w) / (list.length - 1);
          rest = (width - w) % (list.length - 1);
        }
        break;
      default:
        break;
    }
    double x = left;
    if (o >= 0)
    {
      for (i = 0; i < list.length; i++)
      {
        // maxExtent moves each line's start across by its baseline. shift raises it by the part of
        // the extent below the baseline.
        int shift = list[i].extent - list[i].maxExtent;
        drawAngledLine(grid, x + list[i].maxExtent * sinAngle, top - shift * cosAngle, i, metrics, w);
        if (i < list.length - 1)
        {
          // The next line's start moves across by this line's thickness and the next line's
          // slanted lead-in, plus any justification gap and rest pixel.
          x = x + list[i].extent * sinAngle + list[i + 1].extent * cosAngle / tanAngle + gap;
          if (rest > 0)
          {
            x += 1.0;
            rest--;
          }
        }
      }
    }
    else
    {
      // Negative orientations walk the lines from last to first and mirror the baseline offsets,
      // so the block still grows toward the same side.
      for (i = list.length - 1; i >= 0; i--)
      {
        drawAngledLine(grid, x + (list[i].extent - list[i].maxExtent) * sinAngle,
            top + list[i].maxExtent * cosAngle, i, metrics, w);
        if (i > 0)
        {
          double next = x + list[i].extent * sinAngle + list[i - 1].extent * cosAngle / tanAngle + gap;
          if (rest > 0)
          {
            next += 1.0;
            rest--;
          }
          x = next;
        }
      }
    }
  }

  /**
   * Created once and reused by every layoutText and drawText call, so those calls overwrite its
   * text, runs and settings each time.
   */
  private RichText getHelperModel()
  {
    if (helperModel == null)
    {
      helperModel = new RichText();
      helperModel.addSpan(this);
    }
    return helperModel;
  }

  private TextStyle getStyle(AbstractCanvas grid)
  {
    if (grid != null)
    {
      return grid.getStyle();
    }
    if (context != null)
    {
      return context.getDefaultStyle();
    }
    return null;
  }

  /**
   * The canvas's flag wins over the context. With neither, false is returned, which makes
   * getRenderMode and getOrientation fall back to their plain values.
   */
  private boolean isRtl(AbstractCanvas grid)
  {
    if (grid != null)
    {
      return grid.isFlagB();
    }
    if (context != null)
    {
      return context.isRtl();
    }
    return false;
  }

  /**
   * Simple models are measured into clientRect or drawn as one aligned line, and the call returns
   * pack(lineHeight, 0). Otherwise the model becomes both model and baseModel, and all flags are
   * set to force a fresh layout. With a layoutFlagsMask bit, clientRect is resized in place by the
   * first matching flag. Otherwise the text is painted. The model references are then dropped and
   * pack(totalExtent, overhang) is returned.
   */
  public long layoutModel(AbstractCanvas grid, RichText model,
                          Rect clientRect, long layoutFlags)
  {
    long r;
    grid.beginNesting();
    if (isSimpleModel(model))
    {
      TextStyle s;
      if ((model.getFormat() != null) &&
          (model.getFormat().getRuns() != null))
      {
        s = model.getFont(0);
      }
      else
      {
        s = null;
      }
      if ((layoutFlags & layoutFlagsMask) != 0L)
      {
        drawTextInBounds(grid, s, clientRect, model.getText(), 0,
            model.getText().size);
      }
      else
      {
        layoutInBounds(grid, s, clientRect, model.getPattern(),
            model.getVertical(), model.getText(), true);
      }
      r = pack(measureLineHeight(grid), 0);
      grid.endNesting();
      return r;
    }
    this.model = model;
    baseModel = model;
    addFlags(0xffff);
    if ((layoutFlags & layoutFlagsMask) != 0L)
    {
      // A 0x200 request with only one side zero turns into measuring along that free side. A zero
      // width becomes 0x2000 and a zero height becomes 0x8000. Two zero sides leave the request as
      // it is.
      if (((layoutFlags & 0x200L) != 0L) &&
          ((clientRect.getWidth() > 0) ||
              (clientRect.getHeight() > 0)))
      {
        if (clientRect.getWidth() == 0)
        {
          layoutFlags = (layoutFlags & ~0x200L) | 0x2000L;
        }
        if (clientRect.getHeight() == 0)
        {
          layoutFlags = (layoutFlags & ~0x200L) | 0x8000L;
        }
      }
      if ((layoutFlags & 0x1000L) != 0L)
      {
        clientRect.right = clientRect.left +
            getTextWidth(grid, 1073741823, clientRect.getHeight());
      }
      else
      if ((layoutFlags & 0x4000L) != 0L)
      {
        clientRect.bottom = clientRect.top +
            getTextHeight(grid, clientRect.getWidth(), 1073741823);
        // After the height is found, a rotated format also narrows the width through adjustRight.
        if (model.getFormat().getRotation() != 0)
        {
          adjustRight(grid, clientRect);
        }
      }
      else
      if ((layoutFlags & 0x2000L) != 0L)
      {
        long s = measure(grid, 1073741823, clientRect.getHeight());
        clientRect.right = clientRect.left + low(s);
        clientRect.bottom = clientRect.top + high(s);
      }
      else
      if ((layoutFlags & 0x8000L) != 0L)
      {
        long s = measure(grid, clientRect.getWidth(), 1073741823);
        clientRect.right = clientRect.left + low(s);
        clientRect.bottom = clientRect.top + high(s);
      }
      else
      if ((layoutFlags & 0x200L) != 0L)
      {
        long s = measure(grid, clientRect.getWidth(), clientRect.getHeight());
        // 0x800 lets both sides follow the measurement. Without it only the bottom moves and the
        // width stays as given.
        if ((layoutFlags & 0x800L) != 0L)
        {
          clientRect.right = clientRect.left + low(s);
          clientRect.bottom = clientRect.top + high(s);
        }
        else
        {
          clientRect.bottom = clientRect.top + high(s);
        }
      }
      else
      if ((layoutFlags & 0x1000000L) != 0L)
      {
        adjustRight(grid, clientRect);
      }
      else
      if ((layoutFlags & 0x2000000L) != 0L)
      {
        adjustLeft(grid, clientRect);
      }
      else
      if ((layoutFlags & 0x4000000L) != 0L)
      {
        long s = measureSize(grid, clientRect.getWidth(),
            clientRect.getHeight(), true);
        clientRect.right = clientRect.left + low(s);
        clientRect.bottom = clientRect.top + high(s);
      }
    }
    else
    {
      boolean zoom = false;
      // 0x400 wraps the paint in a layer only when the measured text overflows the rectangle.
      // paint makes its own overflow check inside.
      if ((layoutFlags & 0x400L) != 0L)
      {
        long s = measure(grid, clientRect.getWidth(), clientRect.getHeight());
        zoom = (low(s) > clientRect.getWidth()) ||
            (high(s) > clientRect.getHeight());
      }
      if (zoom)
      {
        grid.drawSRect(clientRect);
      }
      paint(grid, clientRect.left, clientRect.top,
          clientRect.getWidth(), clientRect.getHeight());
      if (zoom)
      {
        grid.endLayer();
      }
    }
    // The model is only borrowed for this call. Clearing both references means a later paint does
    // nothing until a model is set again.
    this.model = null;
    baseModel = null;
    r = pack(totalExtent, overhang);
    grid.endNesting();
    return r;
  }

  /**
   * Searches widths below the current one for the narrowest at which the wrapped text still fits
   * the height and is at least as wide as it is tall. It gives up once the text can no longer get
   * narrower than the tried width. The width is then fine-tuned one pixel at a time, and
   * clientRect is set to the measured size for the chosen width.
   */
  private void adjustLeft(AbstractCanvas grid, Rect clientRect)
  {
    int width = clientRect.getWidth();
    int height = clientRect.getHeight();
    int max = 1073741823;
    long s = measure(grid, width, max);
    int p1 = low(s);
    int p2 = high(s);
    int pos;
    if ((p2 < height) && (p1 <= width))
    {
      pos = width;
      int lo = 0;
      int hi = width - 1;
      while (lo <= hi)
      {
        int mid = (lo + hi) / 2;
        long t = measure(grid, mid, max);
        int tw = low(t);
        p2 = high(t);
        if (tw > mid)
        {
          break;
        }
        // A candidate must fit the height and keep its width at least its height. Passing ones
        // narrow the search; failing ones widen it.
        if ((p2 <= height) && (tw >= p2))
        {
          if (mid < pos)
          {
            pos = mid;
          }
          hi = mid - 1;
        }
        else
        {
          lo = mid + 1;
        }
      }
    }
    else
    {
      pos = p1;
    }
    if (pos > p2)
    {
      pos--;
      long t = measure(grid, pos, max);
      low(t);
      for (int th = high(t); (th <= height) && (pos > th); th = high(t))
      {
        pos--;
        t = measure(grid, pos, max);
        low(t);
      }
      pos++;
    }
    else
    if (pos < p2)
    {
      pos = p2;
    }
    s = measure(grid, pos, max);
    clientRect.right = clientRect.left + low(s);
    clientRect.bottom = clientRect.top + high(s);
  }

  /**
   * Mirrors adjustLeft with the axes swapped. It finds the smallest height at which the text fits
   * the width and is at least as tall as it is wide, then sets clientRect to that measurement.
   */
  private void adjustRight(AbstractCanvas grid, Rect clientRect)
  {
    int width = clientRect.getWidth();
    int height = clientRect.getHeight();
    int max = 1073741823;
    long s = measure(grid, max, height);
    int p1 = low(s);
    int p2 = high(s);
    int pos;
    if ((p2 <= height) && (p1 < width))
    {
      pos = height;
      int lo = 0;
      int hi = height - 1;
      while (lo <= hi)
      {
        int mid = (lo + hi) / 2;
        long t = measure(grid, max, mid);
        p1 = low(t);
        int th = high(t);
        if (th > mid)
        {
          break;
        }
        if ((p1 <= width) && (th >= p1))
        {
          if (mid < pos)
          {
            pos = mid;
          }
          hi = mid - 1;
        }
        else
        {
          lo = mid + 1;
        }
      }
    }
    else
    {
      pos = p2;
    }
    if (pos > p1)
    {
      pos--;
      long t = measure(grid, max, pos);
      int tw = low(t);
      high(t);
      while ((tw <= width) && (pos > tw))
      {
        pos--;
        t = measure(grid, max, pos);
        tw = low(t);
        high(t);
      }
      pos++;
    }
    else
    if (pos < p1)
    {
      pos = p1;
    }
    s = measure(grid, max, pos);
    clientRect.right = clientRect.left + low(s);
    clientRect.bottom = clientRect.top + high(s);
  }

  /**
   * Bits are checked in priority order: 1 gives 1, 4 gives 3, 2 gives 2, and 8 gives 5, the
   * justify code. Example: flags 0x6 give 3, because bit 4 is tested before bit 2. No bit gives 1.
   */
  private int getHorizontalAlign(long layoutFlags)
  {
    if ((layoutFlags & 1L) != 0L)
    {
      return 1;
    }
    if ((layoutFlags & 4L) != 0L)
    {
      return 3;
    }
    if ((layoutFlags & 2L) != 0L)
    {
      return 2;
    }
    return (layoutFlags & 8L) == 0L ? 1 : 5;
  }

  /**
   * 0x10 gives 0 before 0x40 gives 2 and 0x20 gives 1. No bit gives 0.
   */
  private int getVerticalAlign(long layoutFlags)
  {
    if ((layoutFlags & 0x10L) != 0L)
    {
      return 0;
    }
    if ((layoutFlags & 0x40L) != 0L)
    {
      return 2;
    }
    return (layoutFlags & 0x20L) == 0L ? 0 : 1;
  }

  /**
   * 0 means no explicit direction, and callers then ask the breaker to detect one from the text.
   */
  private int getDirectionFlag(long layoutFlags)
  {
    if ((layoutFlags & 0x10000000L) != 0L)
    {
      return 1;
    }
    return (layoutFlags & 0x20000000L) == 0L ? 0 : 2;
  }

  /**
   * A layout is simple when it has a left, centred or right alignment (not justify), no rotation
   * byte in bits 32 to 39, and no wrapping. 0x100 without 0x80 turns wrapping on in layoutText;
   * with 0x80 it is accepted only when there is no truncate bit and no explicit direction.
   */
  private boolean isSimpleLayout(long layoutFlags)
  {
    return isHorizontalMode(getHorizontalAlign(layoutFlags))
        && ((layoutFlags & 0xff00000000L) >>> 32) == 0L
        && (((layoutFlags & 0x100L) == 0L)
        || (((layoutFlags & 0x80L) != 0L) &&
        ((layoutFlags & 0x40000000L) == 0L) &&
        (getDirectionFlag(layoutFlags) == 0)));
  }

  /**
   * Simple requests go straight to drawTextInBounds or layoutInBounds. Everything else is copied
   * into the helper model with wrapping, alignment, direction, rotation, anchoring and truncation
   * derived from layoutFlags. The caller's runs are swapped in only for this call and the previous
   * runs restored afterwards.
   */
  public long layoutText(AbstractCanvas grid, TextBuffer text,
                         Rect clientRect, long layoutFlags,
                         FontRuns runs)
  {
    RichText model;
    FontRuns orig;
    long r;

    grid.beginNesting();
    int d = getDirectionFlag(layoutFlags);
    if (d == 0)
    {
      d = getBreaker().detectDirection(text);
    }
    if (isSimpleLayout(layoutFlags)
        && isSimpleStyle(runs)
        && isSimpleText(text, 0, text.size, d == 1))
    {
      TextStyle style;
      if (runs != null)
      {
        style = runs.getFont(0);
      }
      else
      {
        style = null;
      }
      if ((layoutFlags & layoutFlagsMask) != 0L)
      {
        drawTextInBounds(grid, style, clientRect, text, 0, text.size);
      }
      else
      {
        layoutInBounds(grid, style, clientRect,
            getHorizontalAlign(layoutFlags),
            getVerticalAlign(layoutFlags), text, true);
      }
      r = pack(measureLineHeight(grid), 0);
      grid.endNesting();
      return r;
    }

    model = getHelperModel();
    orig = null;
    boolean b = runs != null;
    if (b)
    {
      model.setTextValue(text);
      orig = model.getRuns();
      model.setRuns(runs);
    }
    else
    {
      model.setTextValueWithFont(text, getStyle(grid));
    }
    model.setWordWrap(((layoutFlags & 0x100L) != 0L) &&
        ((layoutFlags & 0x80L) == 0L));
    model.setCharWrap(((layoutFlags & 0x100L) != 0L) &&
        ((layoutFlags & 0x80L) == 0L));
    model.setPattern(getHorizontalAlign(layoutFlags));
    model.setVertical(getVerticalAlign(layoutFlags));
    model.setAlignH(d);
    int o = (int)((layoutFlags & 0xff00000000L) >>> 32);
    // The rotation byte is stored minus 91, and 0 means none. Example: byte 181 gives rotation 90
    // and byte 91 gives 0.
    model.setRotation(o != 0 ? o - 91 : 0);
    // Only unrotated text is top-anchored, so rotated text can be aligned past its starting edge.
    model.setTopAnchored(model.getRotation() == 0);
    model.setTruncateToFit((layoutFlags & 0x40000000L) != 0L);
    r = layoutModel(grid, model, clientRect, layoutFlags);
    if (b)
    {
      model.setRuns(orig);
    }
    grid.endNesting();
    return r;
  }

  /**
   * Simple formats are drawn or measured directly. Otherwise the format is copied into the helper
   * model only when it differs, then pushed to the spans with applyToSpans(255). A model without
   * fonts gets the canvas or context style before layoutModel runs.
   */
  public long layoutText(
      AbstractCanvas grid, TextBuffer text,
      Rect clientRect, CellFormat2 format,
      long layoutFlags)
  {
    RichText model;
    long r;

    grid.beginNesting();
    if (isSimpleLayout(layoutFlags) &&
        isSimpleRun(format) &&
        isSimpleText(
            text, 0, text.size, (layoutFlags & 0x10000000L) != 0L))
    {
      TextStyle style;
      if ((format != null) &&
          (format.getRuns() != null))
      {
        style = format.getFont(0);
      }
      else
      {
        style = null;
      }
      if ((layoutFlags & layoutFlagsMask) != 0L)
      {
        drawTextInBounds(grid, style, clientRect, text, 0, text.size);
      }
      else
      {
        layoutInBounds(grid, style, clientRect,
            getHorizontalAlign(layoutFlags),
            getVerticalAlign(layoutFlags), text, true);
      }
      r = pack(measureLineHeight(grid), 0);
      grid.endNesting();
      return r;
    }

    model = getHelperModel();
    model.setTextValue(text);
    if (!format.isSameFormat(model.getFormat()))
    {
      model.getFormat().copy(format, null);
      model.applyToSpans(255);
    }
    if (model.getFontCount() == 0)
    {
      model.setFont(getStyle(grid));
    }
    r = layoutModel(grid, model, clientRect, layoutFlags);
    grid.endNesting();
    return r;
  }

  /**
   * Draws a slice of the text as one unwrapped, left- and top-aligned line at left, top. No
   * direction flags and simple text go straight to the canvas. Otherwise the slice goes through
   * the helper model and layoutModel with zero flags, which paints.
   */
  public void drawText(
      AbstractCanvas grid,
      int left, int top, TextBuffer text, int index, int length,
      FontRuns runs, long layoutFlags)
  {
    RichText model;
    FontRuns orig;
    boolean b;

    grid.beginNesting();
    int d = getDirectionFlag(layoutFlags);
    if (d == 0)
    {
      d = getBreaker().detectDirection(text.buffer, index, length);
    }
    if (length <= 0)
    {
      grid.endNesting();
      return;
    }

    if (((layoutFlags & 0x30000000L) == 0L) &&
        isSimpleText(text, index, length, d == 1))
    {
      if (runs == null)
      {
        drawTextAt(grid, null, left, top, text, index, length);
        grid.endNesting();
        return;
      }
      if (isSimpleStyle(runs))
      {
        drawTextAt(grid, runs.getFont(0), left, top, text, index, length);
        grid.endNesting();
        return;
      }
    }

    model = getHelperModel();
    // The whole buffer is set directly. A slice is copied as plain text, so style runs index into
    // the slice from 0.
    if ((index == 0) && (length == text.size))
    {
      model.setTextValue(text);
    }
    else
    {
      model.setPlainText(text.toString().substring(index, index + length));
    }

    orig = null;
    b = runs != null;
    if (b)
    {
      orig = model.getRuns();
      model.setRuns(runs);
    }
    else
    {
      model.setFont(getStyle(grid));
    }
    model.setWordWrap(false);
    model.setCharWrap(false);
    model.setPattern(1);
    model.setVertical(0);
    model.setRotation(0);
    model.setAlignH(d);
    if (scratchBounds == null)
    {
      scratchBounds = new Rect();
    }
    // The layout box uses large sizes so that nothing wraps or counts as overflow.
    scratchBounds.setBounds(left, top, 1073741823, 1073741823);
    layoutModel(grid, model, scratchBounds, 0L);
    if (b)
    {
      model.setRuns(orig);
    }
    grid.endNesting();
  }

  // text without line breaks, tabs or characters that need special layout
  private boolean isSimpleText(TextBuffer text, int start, int length, boolean rtl)
  {
    byte max;
    int limit;
    char ch;
    // A character counts as special only when its code is at most max and it is CR, LF, tab or at
    // least '0'. With max 13 that leaves just CR, LF and tab. With wrapping on, max 57 also
    // rejects the digits '0' through '9'.
    max = (byte)(wrapping ? 57 : 13);
    limit = start + length;
    for (int index = start; index < limit; index++)
    {
      ch = text.buffer[index];
      if ((ch <= max) && ((ch == '\r') || (ch == '\n') || (ch == '\t') || (ch >= '0')))
      {
        return false;
      }
    }
    return true;
  }

  private boolean isSimpleStyle(FontRuns runs)
  {
    return (runs == null) || (runs.getRunCount() == 1);
  }

  /**
   * A format is simple with no wrap, no rotation, a left, centred or right pattern, at most one
   * style run, alignH 0 and no truncation.
   */
  private boolean isSimpleRun(CellFormat2 format)
  {
    return (!format.isWordWrap()) && (!format.isCharWrap())
        && format.getRotation() == 0
        && isHorizontalMode(format.getPattern())
        && isSimpleStyle(format.getRuns())
        && format.getAlignH() == 0
        && (!format.isTruncateToFit());
  }

  private boolean isSimpleModel(RichText model)
  {
    return isSimpleRun(model.getFormat()) &&
        isSimpleText(model.getText(), 0, model.getText().size,
            model.getFormat().getAlignH() == 2);
  }

  private boolean isHorizontalMode(int alignMode)
  {
    return (alignMode == 1) || (alignMode == 3) || (alignMode == 2);
  }

  /**
   * top is the line's top edge; the text is drawn on the baseline one ascent below it.
   */
  private void drawTextAt(
      AbstractCanvas grid, TextStyle s,
      int left, int top, TextBuffer text, int index, int length)
  {
    if (s != null)
    {
      applyStyle(grid, s);
    }
    grid.drawTextRun(text, index, length, left, top + grid.getAscent());
  }

  /**
   * Measures only, without drawing. right becomes left plus the text width, and bottom becomes top
   * plus one line height.
   */
  private void drawTextInBounds(
      AbstractCanvas grid, TextStyle s,
      Rect clientRect, TextBuffer text, int index, int length)
  {
    if (s != null)
    {
      applyStyle(grid, s);
    }
    clientRect.right = clientRect.left + measureText(grid, text, index, length);
    clientRect.bottom = clientRect.top + measureLineHeight(grid);
  }

  /**
   * When zoom is true, the text is measured into alignRect so clientRect stays unchanged, and a
   * layer is opened only if the line is wider or taller than clientRect. Alignment 2 and 3 centre
   * or right-align the text, and vertical 1 and 2 centre or bottom-align the single line.
   */
  private void layoutInBounds(
      AbstractCanvas grid, TextStyle s,
      Rect clientRect, int alignMode, int vAlign, TextBuffer text,
      boolean zoom)
  {
    int left;
    int top;
    if (zoom)
    {
      alignRect.copyFrom(clientRect);
      drawTextInBounds(grid, s, alignRect, text, 0, text.size);
      zoom = (clientRect.getWidth() < alignRect.getWidth()) ||
          (clientRect.getHeight() < alignRect.getHeight());
      if (zoom)
      {
        grid.drawSRect(clientRect);
      }
    }
    left = clientRect.left;
    top = clientRect.top;
    switch (alignMode)
    {
      case 2:
        left += (clientRect.getWidth() - measureText(grid, text, 0, text.size)) / 2;
        break;
      case 3:
        left += clientRect.getWidth() - measureText(grid, text, 0, text.size);
        break;
      default:
        break;
    }
    switch (vAlign)
    {
      case 1:
        top += (clientRect.getHeight() - measureLineHeight(grid)) / 2;
        break;
      case 2:
        top += clientRect.getHeight() - measureLineHeight(grid);
        break;
      default:
        break;
    }
    drawTextAt(grid, s, left, top, text, 0, text.size);
    if (zoom)
    {
      grid.endLayer();
    }
  }

  /**
   * Entries added by the most recent layout. buildLines trims list to this count.
   */
  int getLineCount()
  {
    return lines;
  }

  @Override
  public String toString()
  {
    return super.toString();
  }
}
