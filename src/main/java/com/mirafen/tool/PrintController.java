/*
 * Prints a view's sections and exposes a PageLayout's page size and margins through the CellValue
 * and RangeProvider methods, converting the layout's inches and twips to points. The constructor
 * picks a direct printer or a spooler from the ComponentHost, then asks each child section for a
 * print tool and keeps the tools in a sparse array keyed by child index. printPages hands the job
 * to that driver, and printPage lets every stored tool paint its share of one page in index order.
 * The margin, orientation, first-page and size setters route back into PageLayout's refreshing
 * setters, so each such change reaches the layout's refresh.
 */
package com.mirafen.tool;

import com.mirafen.CellException;
import com.mirafen.border.AbstractCanvas;
import com.mirafen.border.Rect;
import com.mirafen.core.Composite;
import com.mirafen.core.PrintError;

import java.awt.print.PrinterJob;

public abstract class PrintController extends Composite
     implements RangeProvider, CellValue {
  /**
   * Created once by the constructor; printPages throws PrintError when the factory returned null.
   */
  private PrintDriver driver;
  /**
   * False until setValid changes it; isValid reports it.
   */
  private boolean autoScale;
  /**
   * Both start at -1 in the constructor and are changed only by setCount and setIntValue; getFlags
   * and getInt read them back.
   */
  private int columnIndex;
  private int rowIndex;
  private ViewComponent sections;
  /**
   * Indexed by section child index; null slots mark sections without a print tool and are skipped
   * by getNextElementIndex.
   */
  PrintHost[] elements = new PrintHost[8]; 
  protected PageLayout layout;

  /**
   * Constructors for class PrintController
   */
  public PrintController(
    ComponentHost factory,
    ViewComponent sections,
    PageLayout layout,
    boolean direct,
    PrinterJob job) {
    // direct selects factory.createPrinter; otherwise factory.createSpooler receives the
    // PrinterJob.
    if (direct) {
      this.driver = factory.createPrinter(this);
    } else {
      this.driver = factory.createSpooler(this, job);
    }

    this.sections = sections;
    // Called before any print tool is created.
    this.sections.onUnload();
    int index = sections.firstChild();
    while(index >= 0) {
      PrintableHost child = sections.getChild(index);
      // A null tool leaves its slot empty, so that section paints nothing in printPage.
      PrintHost tool = child.createPrintTool(layout, direct, job, this);
      if (tool != null) {
        this.setElement(index, tool);
      }
      index = sections.nextChild(index);
    }

    // this.layout is assigned only after the loop; while tools are created they get the layout as
    // an argument, and this.layout is still null.
    this.rowIndex = -1;
    this.columnIndex = -1;
    this.layout = layout;
  }

  /**
   * Method printPages
   *
   */
  public void printPages(boolean first, boolean second)
    throws CellException {
    if (this.driver == null) {
      throw new PrintError();
    }
    // No print request attributes are passed to the driver.
    this.driver.print(first, second, null);
  }

  /**
   * Method setError
   *
   */
  @Override
  public void setError(Throwable throwable) {
  }

  /**
   * Method getDouble
   *
   */
  @Override
  public double getDouble() {
    // Bottom margin in points: the default 1.0 inch gives 72.0.
    return inchesToPoints(this.layout.getBottomMargin());
  }

  /**
   * Method getDecimal
   *
   */
  @Override
  public double getDecimal() {
    // Left margin in points: the default 0.75 inch gives 54.0.
    return inchesToPoints(this.layout.getLeftMargin());
  }

  public void refreshSections() {
    this.sections.syncModel();
  }

  /**
   * Method getIndex
   *
   */
  @Override
  public int getIndex() {
    return this.layout.getFirstPage();
  }

  /**
   * Method getCount
   *
   */
  @Override
  public int getCount() {
    // 1 for landscape and 0 for portrait, the same code setIndex accepts.
    return this.layout.isLandscape() ? 1 : 0;
  }

  /**
   * Method getMaximum
   *
   */
  @Override
  public double getMaximum() {
    // Page height in points for the current orientation: paperSize 1 in portrait gives 15840 / 20
    // = 792.0.
    return twipsToPoints(this.layout.getPageOrder());
  }

  /**
   * Method getMinimum
   *
   */
  @Override
  public double getMinimum() {
    // Page width in points for the current orientation: paperSize 1 in portrait gives 612.0.
    return twipsToPoints(this.layout.getAlternatePageOrder());
  }

  /**
   * Method getScale
   *
   */
  @Override
  public double getScale() {
    return inchesToPoints(this.layout.getRightMargin());
  }

  /**
   * Method getOffset
   *
   */
  @Override
  public double getOffset() {
    return inchesToPoints(this.layout.getTopMargin());
  }

  /**
   * Method isValid
   *
   */
  @Override
  public boolean isValid() {
    return this.autoScale;
  }

  /**
   * Method setAt
   *
   */
  @Override
  public void setAt(AbstractCanvas canvas, int value) {
    this.printPage(canvas, value);
  }

  /**
   * Prints page pageNo: each section's print tool paints its part of the page.
   */
  public void printPage(AbstractCanvas canvas, int pageNo) {
    // Walks the non-null tools in ascending index and paints each onto the same canvas for pageNo.
    int index = this.getFirstElementIndex();
    while(index >= 0) {
      PrintHost element = this.getElement(index);
      element.paintTo(canvas, pageNo);
      index = this.getNextElementIndex(index);
    }
  }

  /**
   * Counts the pages (CellValue and RangeProvider): the job's page count on the canvas.
   */
  @Override
  public int findIndex(AbstractCanvas canvas) {
    return this.getPageCount(canvas);
  }

  public abstract int getPageCount(AbstractCanvas canvas);

  /** The area the sections show on screen. */
  public abstract Rect createView();

  /** The area the sections print. */
  public abstract Rect createPrintView();

  @Override
  public Rect getStart() {
    return this.createView();
  }

  @Override
  public Rect getEnd() {
    return this.createPrintView();
  }

  // Page size and margins in points, under their own names.
  public double getTopMargin() {
    return this.getOffset();
  }

  public double getLeftMargin() {
    return this.getDecimal();
  }

  public double getRightMargin() {
    return this.getScale();
  }

  public double getBottomMargin() {
    return this.getDouble();
  }

  public double getPageWidth() {
    return this.getMinimum();
  }

  public double getPageHeight() {
    return this.getMaximum();
  }

  public void disposeSections() {
    this.sections.flushModel();
  }

  /**
   * Method setDoubleValue
   *
   */
  @Override
  public void setDoubleValue(double points) {
    this.layout.setBottomMargin(pointsToInches(points));
  }

  /**
   * Method setValid
   *
   */
  @Override
  public void setValid(boolean autoScale) {
    // Stores the flag and writes its inverse straight into the layout's autoLayout field, so no
    // refresh runs.
    this.layout.autoLayout = !(this.autoScale = autoScale);
  }

  /**
   * Method setScaleValue
   *
   */
  @Override
  public void setScaleValue(double points) {
    this.layout.setLeftMargin(pointsToInches(points));
  }

  /**
   * Method setFlags
   *
   */
  @Override
  public void setFlags(int firstPage) {
    this.layout.setFirstPage(firstPage);
  }

  /**
   * Method setIndex
   *
   */
  @Override
  public void setIndex(int orientation) {
    this.layout.setLandscape(orientation == 1);
  }

  /**
   * Method setMaximum
   *
   */
  @Override
  public void setMaximum(double points)
    throws CellException {
    // Keeps the current oriented width and sets the height; 792.0 points becomes 15840 twips, and
    // setCellAndPaper then chooses the nearest paper size.
    this.layout.setCellAndPaper(this.layout.getAlternatePageOrder(), pointsToTwips(points));
  }

  /**
   * Method setMinimum
   *
   */
  @Override
  public void setMinimum(double points)
    throws PrintError, CellException {
    // Sets the width from points and keeps the current oriented height.
    this.layout.setCellAndPaper(pointsToTwips(points), this.layout.getPageOrder());
  }

  /**
   * Method setOffset
   *
   */
  @Override
  public void setOffset(double points) {
    this.layout.setRightMargin(pointsToInches(points));
  }

  /**
   * Method setNumber
   *
   */
  @Override
  public void setNumber(double points) {
    this.layout.setTopMargin(pointsToInches(points));
  }

  /**
   * Method getInt
   *
   */
  @Override
  public int getInt() {
    return this.rowIndex;
  }

  /**
   * Method getFlags
   *
   */
  @Override
  public int getFlags() {
    return this.columnIndex;
  }

  /**
   * Method setIntValue
   *
   */
  @Override
  public void setIntValue(int rowIndex) {
    this.rowIndex = rowIndex;
  }

  /**
   * Method setCount
   *
   */
  @Override
  public void setCount(int columnIndex) {
    this.columnIndex = columnIndex;
  }

  /**
   * 72 points per inch, and 20 twips per point in the two twips conversions.
   */
  public static final double inchesToPoints(double inches) {
    return inches * 72.0;
  }

  public static final double pointsToInches(double points) {
    return points / 72.0;
  }

  public static final double twipsToPoints(double twips) {
    return twips / 20.0;
  }

  public static final int pointsToTwips(double points) {
    // Adds 0.5 before truncating, which rounds non-negative values half up: 612.03 becomes 12241
    // after truncating 12241.1.
    return (int)(points * 20.0 + 0.5);
  }

  /**
   * Scales a raw canvas count by scale/72 and rounds: 720 units at scale 96 give 960.
   */
  public static final int scaleUnits(int units, double scale) {
    return (int)(units * scale / 72.0 + 0.5);
  }

  public static final int scaledWidth(AbstractCanvas canvas, double scale) {
    return scaleUnits(canvas.getRawXPx(), scale);
  }

  public static final int scaledHeight(AbstractCanvas canvas, double scale) {
    return scaleUnits(canvas.getRawYPx(), scale);
  }

  /**
   * Same rounding as scaledWidth without the division by 72.
   */
  public static final int scaledWidthExact(AbstractCanvas canvas, double scale) {
    return (int)(canvas.getRawXPx() * scale + 0.5);
  }

  public static final int scaledHeightExact(AbstractCanvas canvas, double scale) {
    return (int)(canvas.getRawYPx() * scale + 0.5);
  }

  /**
   * An index past the end grows the array to index + 4 and copies the old slots: index 10 on a
   * length-8 array gives length 14. A negative index throws.
   */
  public void setElement(int index, PrintHost element) {
    if (index >= this.elements.length) {
      PrintHost[] grown = new PrintHost[index + 4];
      System.arraycopy(this.elements, 0, grown, 0, this.elements.length);
      this.elements = grown;
    }

    this.elements[index] = element;
  }

  public final int getFirstElementIndex() {
    return this.getNextElementIndex(-1);
  }

  /**
   * Returns the next index above the given one whose slot is non-null, or -1 when none is left;
   * getFirstElementIndex starts from -1 so slot 0 is checked.
   */
  public final int getNextElementIndex(int index) {
    while(true) {
      if (++index < this.elements.length) {
        if (this.elements[index] == null) {
          continue;
        }

        return index;
      }

      return -1;
    }
  }

  public final PrintHost getElement(int index) {
    return this.elements[index];
  }
}
