package com.mirafen.n.hyperlink;

import com.mirafen.sheet.Cell;
import com.mirafen.sheet.CellRange;
import com.mirafen.sheet.HyperlinkRecord;
import com.mirafen.sheet.RangeBase;

/**
 * A hyperlink of a sheet: the cells it covers, its target and tool tip. The type tells what the
 * target is: 0 a location in the workbook (or a local file given as file: URL), 1/2 an absolute
 * or relative URL, 3/4 an absolute or relative file path, 5 a UNC path; -1 is not yet known.
 */
public class Hyperlink extends HyperlinkRecord
{
  private final Cell sheet;
  private CellRange range = new CellRange();
  private RangeBase originalRange;
  private String target;
  private String base;

  public Hyperlink( Cell sheet )
  {
    super( 0, 0, 0, 0 );
    this.sheet = sheet;
    setType( -1 );
  }

  public Cell getSheet()
  {
    return sheet;
  }

  /** Sets the covered cells: rows first to last, columns left to right. */
  public void setBounds( int firstRow, int firstCol, int lastRow, int lastCol )
  {
    range = new CellRange( firstRow, firstCol, lastRow, lastCol );
    row1 = Math.min( firstRow, lastRow );
    col1 = Math.min( firstCol, lastCol );
    row2 = Math.max( firstRow, lastRow );
    col2 = Math.max( firstCol, lastCol );
  }

  public RangeBase getRange()
  {
    return range;
  }

  /** The range the link had when it was read, kept while the link is moved. */
  public RangeBase getOriginalRange()
  {
    return originalRange;
  }

  public void setOriginalRange( RangeBase range )
  {
    originalRange = range;
  }

  public String getTarget()
  {
    return target;
  }

  /** Sets the target; it is also the link's location (type 0) or address (the other types, and file: URLs). */
  public void setTarget( String target )
  {
    this.target = target;
    if (getType() == 0 && getFilePath( target ) == null)
      setLocation( target );
    else
      setAddress( target );
  }

  /** The directory relative file targets are resolved against, or null. */
  public String getBase()
  {
    return base;
  }

  public void setBase( String base )
  {
    this.base = base;
  }

  /** Replaces every occurrence of from in s by to; a null s stays null. */
  public static String replace( String s, String from, String to )
  {
    if (s == null || from.length() == 0) return s;
    final StringBuilder sb = new StringBuilder();
    int start = 0;
    for (int idx = s.indexOf(from); idx >= 0; idx = s.indexOf(from, start)) {
      sb.append(s, start, idx).append(to);
      start = idx + from.length();
    }
    return sb.append(s.substring(start)).toString();
  }

  /** The local path of a "file:" target (without its anchor), or null for other targets. */
  public static String getFilePath( String target )
  {
    if (target == null || !target.regionMatches(true, 0, "file:", 0, 5)) return null;
    String path = stripAnchor(target.substring(5));
    final boolean rooted = path.startsWith("///");
    while (path.startsWith("///")) path = path.substring(1);
    if (path.startsWith("//")) path = path.substring(rooted && !(path.length() > 3 && path.charAt(3) == ':') ? 1 : 2);
    return path;
  }

  /**
   * True when path is relative, or lies below the base directory (so it can be written
   * relative to it).
   */
  public static boolean isAbsolutePath( String base, String path )
  {
    final String p = replace(path, "\\", "/");
    final boolean rooted = p.startsWith("/") || (p.length() > 1 && p.charAt(1) == ':');
    if (!rooted) return true;
    if (base == null) return false;
    final String b = replace(base, "\\", "/");
    return p.regionMatches(true, 0, b.endsWith("/") ? b : b + "/", 0, b.endsWith("/") ? b.length() : b.length() + 1);
  }

  /** The part of the target after '#', or null without one. */
  public static String getAnchor( String target )
  {
    if (target == null) return null;
    final int idx = target.indexOf('#');
    return idx < 0 ? null : target.substring(idx + 1);
  }

  /** The target without its '#' anchor. */
  public static String stripAnchor( String target )
  {
    if (target == null) return null;
    final int idx = target.indexOf('#');
    return idx < 0 ? target : target.substring(0, idx);
  }
}
