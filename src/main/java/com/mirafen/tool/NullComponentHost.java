/*
 * Host that meets every abstract ComponentHost method with no effect: setters, drawing and storage
 * do nothing, and queries answer zero, false, null or an empty Dimension. Only getRowCount and
 * getColorScheme do any work, and both delegate to CollationFactory. ViewComponent creates one
 * when it is constructed without a host.
 */
package com.mirafen.tool;

import com.mirafen.border.AbstractCanvas;
import com.mirafen.border.Box;
import com.mirafen.border.IndexRange;
import com.mirafen.border.Matrix2D;
import com.mirafen.core.CollationFactory;
import com.mirafen.core.NumberFormatSpec;
import com.mirafen.core.Resource;
import com.mirafen.ui2.ComponentView;

import java.awt.Dimension;

public class NullComponentHost extends ComponentHost
{

  /**
   * Overrides the base null with an empty array, so callers can iterate the tags without a null
   * check.
   */
  @Override
  public String[] getTags()
  {
    return new String[0];
  }

  /**
   * Leaves the box untouched, so ViewComponent.getBounds keeps whatever values the caller placed
   * in it.
   */
  @Override
  public void fillBounds(Box bounds)
  {
  }

  /**
   * Returns a new zero-size Dimension on each call, so callers may change it freely.
   */
  @Override
  public Dimension getPreferredDimension()
  {
    return new Dimension();
  }

  @Override
  public ComponentView getRenderer()
  {
    return null;
  }

  @Override
  public int getWidth()
  {
    return 0;
  }

  @Override
  public int getHeight()
  {
    return 0;
  }

  @Override
  public int getZOrder()
  {
    return 0;
  }

  @Override
  public boolean isEditable()
  {
    return false;
  }

  @Override
  public boolean isSelectable()
  {
    return false;
  }

  @Override
  public boolean isMovable()
  {
    return false;
  }

  @Override
  public boolean isResizable()
  {
    return false;
  }

  @Override
  public boolean isTransparent()
  {
    return false;
  }

  @Override
  public boolean isHighlighted()
  {
    return false;
  }

  @Override
  public boolean hasFocus()
  {
    return false;
  }

  @Override
  public boolean isBusy()
  {
    return false;
  }

  @Override
  public boolean isLoaded()
  {
    return false;
  }

  @Override
  public AbstractCanvas getCanvas()
  {
    return null;
  }

  @Override
  public Matrix2D getLayoutInfo()
  {
    return null;
  }

  @Override
  public boolean isShown()
  {
    return false;
  }

  @Override
  public void draw(AbstractCanvas g)
  {
  }

  /**
   * Bounds are not kept here, so setRect and applyBounds on this host change nothing.
   */
  @Override
  public void setBoundsRaw(int cx, int cy, int cw, int ch)
  {
  }

  @Override
  public void takeFocus()
  {
  }

  @Override
  public void moveAndSize(int x, int y, int w, int h)
  {
  }

  @Override
  public void storeValue(Object value, boolean force, int iteration)
  {
  }

  @Override
  public void storeValue(Object value, boolean force)
  {
  }

  @Override
  public void storeValue(Object value)
  {
  }

  @Override
  public void storeRaw(Object value)
  {
  }

  @Override
  public void clearSelection()
  {
  }

  @Override
  public short getStyleIndex(Resource styleIndex, int offset)
  {
    return 0;
  }

  /**
   * No cell range is available here; callers must handle null.
   */
  @Override
  public IndexRange getCellValue(Resource attrs, int row, int iteration)
  {
    return null;
  }

  @Override
  public boolean isEmpty6()
  {
    return false;
  }

  @Override
  public void redraw()
  {
  }

  @Override
  public void setFrozen(boolean enabled)
  {
  }

  /**
   * The row count and color scheme come from CollationFactory rather than fixed defaults.
   */
  @Override
  public int getRowCount()
  {
    return CollationFactory.rowCount();
  }

  @Override
  public NumberFormatSpec getColorScheme()
  {
    return CollationFactory.colorScheme();
  }

  @Override
  public boolean isEditing()
  {
    return false;
  }

  @Override
  public void setSelection(Tool selectTool)
  {
  }

  @Override
  public int getColumnCount()
  {
    return 0;
  }

  @Override
  public int getSelectionCount()
  {
    return 0;
  }

  /**
   * Replaces the base call to container.activateSupplier, so flushing works on a host that was
   * never bound.
   */
  @Override
  public void flushChanges()
  {
  }
}
