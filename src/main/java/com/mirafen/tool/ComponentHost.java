/*
 * Abstract back end that a ViewComponent hands geometry, focus, drawing, value storage and cell
 * queries to. The owner link is set when the view binds the host; bind later adds the event
 * container and raises the bound flag. invalidate, syncModel, moveTo, getSettings and destroyOwner
 * call through owner, while getTitle and flushChanges go through container. Most concrete hooks
 * here return null, false or zero, or do nothing, and the real behavior sits in the abstract
 * methods and overrides. A lazily created listener vector passes each ModelEvent to listeners in
 * the order they were added.
 */
package com.mirafen.tool;

import com.mirafen.border.AbstractCanvas;
import com.mirafen.border.Box;
import com.mirafen.border.IndexRange;
import com.mirafen.border.LayoutContext;
import com.mirafen.border.Matrix2D;
import com.mirafen.core.CellContext;
import com.mirafen.core.ReferenceObject;
import com.mirafen.core.Resource;
import com.mirafen.core.NumberFormatSpec;

import java.awt.Dimension;
import java.awt.print.PrinterJob;
import java.util.Vector;

public abstract class ComponentHost extends ReferenceObject
{

  protected transient ViewComponent owner;
  protected transient EventDispatcher2 container;
  protected transient boolean bound;
  protected transient boolean disposed;

  /**
   * applyBounds passes them as the position and size.
   */
  protected transient int minX;
  /**
   * Stored bounds; ViewComponent.fillBounds copies them into a Box, and paint frames them when the
   * view is compact.
   */
  protected transient int minY;
  protected transient int boundsWidth;
  protected transient int boundsHeight;
  protected transient boolean enabled = true;
  /**
   * Created on the first addListener and dropped again when removeListener empties it, so null
   * means there are no listeners.
   */
  private Vector listeners;

  /**
   * disposed is raised before owner.destroy runs, so any nested or later call returns at once;
   * owner must already be set.
   */
  public void destroyOwner()
  {
    if(!disposed)
    {
      disposed = true;
      owner.destroy();
    }
  }

  public String[] getTags()
  {
    return null;
  }

  public boolean isLocked()
  {
    return false;
  }

  public ComponentHost getOwnerHost()
  {
    return null;
  }

  public boolean isDisposed()
  {
    return disposed;
  }

  /**
   * Sets the owning view and the event container together and marks the host bound; getTitle and
   * flushChanges depend on the container set here.
   */
  public void bind(ViewComponent o, EventDispatcher2 ctx)
  {
    owner = o;
    container = ctx;
    bound = true;
  }

  public boolean isBound()
  {
    return bound;
  }

  public void setBound(boolean b)
  {
    bound = b;
  }

  /**
   * snap is ignored here; the four values go straight to setBoundsRaw, the same path applyBounds
   * takes with the stored fields.
   */
  public void setRect(int cx, int cy, int cw, int ch, boolean snap)
  {
    setBoundsRaw(cx, cy, cw, ch);
  }

  public void invalidate()
  {
    owner.invalidate();
  }

  public void applyBounds()
  {
    setBoundsRaw(minX, minY, boundsWidth, boundsHeight);
  }

  /**
   * Reads the settings through the owner's current model, so the result follows any setModel on
   * the view.
   */
  public CellContext getSettings()
  {
    return owner.getModel().getEditorSheet();
  }

  public void syncModel()
  {
    owner.syncModel();
  }

  public void flushSettings()
  {
    getSettings().flush();
  }

  public void moveTo(int index)
  {
    owner.moveTo(index);
  }

  public void release()
  {
  }

  public void attach(EventDispatcher history)
  {
  }

  public void finish()
  {
  }

  public EventDispatcher2 getContainer()
  {
    return container;
  }

  public ViewComponent getOwner()
  {
    return owner;
  }

  public com.mirafen.ui2.ScrollBarComponent createFocusHandler(boolean isTxt)
  {
    return null;
  }

  /**
   * Returns a fresh listener on each call; its stateChanged does nothing and rangeModel is not
   * used.
   */
  public com.mirafen.ui2.ChangeListener2 createTracker(com.mirafen.ui2.RangeModel rangeModel)
  {
    return new com.mirafen.ui2.ChangeListener2()
    {
      @Override
      public void stateChanged()
      {
      }
    };
  }

  public com.mirafen.ui2.AdapterComponent createPainter(ViewComponent display, EventDispatcher2 ctx)
  {
    return null;
  }

  public com.mirafen.ui2.TextEditor createDragger(SizeListener listener, int side, boolean active)
  {
    return null;
  }

  public LayoutContext getLayout()
  {
    return null;
  }

  public PrintDriver createPrinter(CellValue printer)
  {
    return null;
  }

  public PrintDriver createSpooler(CellValue printer, PrinterJob job)
  {
    return null;
  }

  public String formatText(String format, String text, int area, int areaLength, int mode, int modeLength)
  {
    return null;
  }

  public TransferHandler createEditor()
  {
    return null;
  }

  /**
   * Yields the current tool's label, or null when no container is bound or the container has no
   * current tool.
   */
  public String getTitle()
  {
    if(container != null)
    {
      Tool tool = container.getCurrentTool();

      if(tool != null)
      {
        return tool.getLabel();
      }
    }
    return null;
  }

  public int showMessage(String msg, String header, short type)
  {
    return 0;
  }

  public void setSuspended(boolean b)
  {
  }

  public boolean isSuspended()
  {
    return false;
  }

  public void onCreate()
  {
  }

  public boolean isReadOnly()
  {
    return false;
  }

  /**
   * Requires bind first, since container is only set there.
   */
  public void flushChanges()
  {
    container.activateSupplier();
  }

  public abstract void fillBounds(Box bounds);

  public abstract Dimension getPreferredDimension();

  public abstract com.mirafen.ui2.ComponentView getRenderer();

  public abstract int getWidth();

  public abstract int getHeight();

  public abstract int getZOrder();

  public abstract boolean isEditable();

  public abstract boolean isSelectable();

  public abstract boolean isMovable();

  public abstract boolean isResizable();

  public abstract boolean isTransparent();

  public abstract boolean isHighlighted();

  public abstract boolean hasFocus();

  public abstract boolean isBusy();

  public abstract boolean isLoaded();

  public abstract AbstractCanvas getCanvas();

  public abstract Matrix2D getLayoutInfo();

  public abstract boolean isShown();

  public abstract void draw(AbstractCanvas g);

  public abstract void setBoundsRaw(int cx, int cy, int cw, int ch);

  public abstract void takeFocus();

  public abstract void moveAndSize(int x, int y, int w, int h);

  public abstract void storeValue(Object value, boolean force, int iteration);

  public abstract void storeValue(Object value, boolean force);

  public abstract void storeValue(Object value);

  public abstract void storeRaw(Object value);

  public abstract void clearSelection();

  public abstract short getStyleIndex(Resource styleIndex, int offset);

  public abstract IndexRange getCellValue(Resource attrs, int row, int iteration);

  public abstract boolean isEmpty6();

  public abstract void redraw();

  public abstract void setFrozen(boolean enabled);

  public abstract int getRowCount();

  public abstract NumberFormatSpec getColorScheme();

  public abstract boolean isEditing();

  public abstract void setSelection(Tool selectTool);

  public abstract int getColumnCount();

  public abstract int getSelectionCount();

  public void addListener(com.mirafen.ui2.ModelListener listener)
  {
    // Listeners are kept in add order; adding the same listener twice stores it twice, and it is
    // then notified twice.
    if(listeners == null) listeners = new Vector();
    listeners.addElement(listener);
  }

  public void notifyListeners(com.mirafen.ui2.ModelEvent event)
  {
    // The count is read once before the loop; with no listeners it is zero and nothing is called.
    // Listeners are notified from first added to last.
    for(int a = 0, n = getListenerCount(); a < n; a++)
    {
      com.mirafen.ui2.ModelListener l = getListener(a);
      l.modelChanged(event);
    }
  }

  public com.mirafen.ui2.ModelListener getListener(int index)
  {
    return(com.mirafen.ui2.ModelListener)listeners.elementAt(index);
  }

  public int getListenerCount()
  {
    return listeners != null ? listeners.size() : 0;
  }

  public void removeListener(com.mirafen.ui2.ModelListener listener)
  {
    if(listeners != null)
    {
      // removeElement drops only the first matching entry; when the vector becomes empty it is
      // released, so hasListeners and getListenerCount report none.
      listeners.removeElement(listener);

      if(listeners.size() < 1)
      {
        listeners = null;
      }
    }
  }

  public boolean hasListeners()
  {
    return listeners != null && listeners.size() > 0;
  }
}
