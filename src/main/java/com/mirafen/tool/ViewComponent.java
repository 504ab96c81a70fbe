/*
 * Abstract view that owns a ComponentHost for bounds, focus, drawing, messages and value storage,
 * and an EditorView model for row position and settings. The constructor binds the host and
 * creates a NullComponentHost when none is given. Children live in a sparse PrintableHost array:
 * refresh, invalidate, destroy, notifyReady, shutdown and paintRange walk it first to last, while
 * paint walks it last to first. The copy path duplicates host, model and parent through CopyUtil,
 * then resets the caches and redraws.
 */
package com.mirafen.tool;

import com.mirafen.CellException;
import com.mirafen.border.AbstractCanvas;
import com.mirafen.border.Box;
import com.mirafen.border.LineBreaker;
import com.mirafen.border.Palette;
import com.mirafen.border.Rect;
import com.mirafen.core.ReferenceObject;
import com.mirafen.core.CellContext;
import com.mirafen.core.CellOperationException;
import com.mirafen.core.CopyUtil;
import com.mirafen.core.EvalContext;
import com.mirafen.core.Owner;
import com.mirafen.core.TextBuffer;
import com.mirafen.core.CellSink;
import com.mirafen.paint.PaintContext;
import com.mirafen.ui2.ComponentView;
import com.mirafen.ui2.ScrollBarComponent;

import java.awt.Dimension;
import java.awt.print.PrinterAbortException;

public abstract class ViewComponent extends ReferenceObject implements ComponentView
{
  /**
   * True, if this component has to be repainted.
   */
  protected boolean dirty;
  protected final ComponentHost host;
  protected EventDispatcher2 parent;
  //model

  private LineBreaker attrCache;
  /**
   * Line-break result buffer; getCellIndices hands the previous array back to breakLines so it can
   * be reused.
   */
  private int[] cellIndices;
  private transient Object transientState;
  //view

  protected EditorView model;

  //graphics

  PrintableHost[] children = new PrintableHost[8];


  /**
   * bindHost must run here because host is final; it points the host's owner back at this view.
   */
  public ViewComponent(EditorView editor, ComponentHost host)
  {
    model = editor;

    this.host = bindHost(host);
  }

  protected ViewComponent(ViewComponent other, EvalContext context)
  {
    super(other, context);

    this.host = (ComponentHost)CopyUtil.copyOf((Owner)other.host, context);
  }

  /**
   * The model is copied before the inherited state. Afterwards the line-break cache and buffer are
   * dropped so they are rebuilt lazily from the new model's settings. Then the stored host bounds
   * are reapplied, the view is marked dirty and repainted, and children get notifyReady.
   */
  @Override
  protected void copyBase(CellSink value, EvalContext context)
  {
    ViewComponent other = (ViewComponent)value;

    model = (EditorView)CopyUtil.copyValue((CellSink)other.model, context);

    super.copyBase(value, context);

    parent = (EventDispatcher2)CopyUtil.copyOf((Owner)other.parent, context);

    dirty = true;

    attrCache = null;
    cellIndices = null;

    transientState = null;

    updateBounds();

    invalidate();

    notifyReady();
  }

  public void attach(ComponentView parent)
  {
  }

  public void storeValue(Object value, boolean force, int iteration)
  {
    host.storeValue(value, force, iteration);
  }

  public void storeValue(Object value, boolean force)
  {
    storeValue(value, force, -1);
  }

  /**
   * Works only once the host reports loaded; onBeforeDraw runs once per dirty period, but children
   * are refreshed on every call whatever this view's own flag says.
   */
  public void refresh()
  {
    if(host.isLoaded())
    {
      if(dirty)
      {
        onBeforeDraw();

        dirty = false;
      }

      int i = firstChild();
      while(i >= 0)
      {
        getChild(i).refresh();
        i = nextChild(i);
      }
    }
  }

  public void onAttach()
  {
  }

  public void onHit(Tool tool, int x, int y)
  {
  }

  @Override
  public void destroy()
  {
    int i = firstChild();

    while(i >= 0)
    {
      getChild(i).destroy();

      i = nextChild(i);
    }

    // The host's disposed flag ends the call from destroyOwner back into destroy after one round.
    host.destroyOwner();
  }

  public ComponentHost getHost()
  {
    return host;
  }

  /**
   * getBounds asks the host, while fillBounds reads the host's stored fields directly;
   * NullComponentHost leaves the box unchanged.
   */
  @Override
  public void getBounds(Box bounds)
  {
    host.fillBounds(bounds);
  }

  /**
   * Compact views are inset by one pixel on each side: stored bounds 10,20 at 100x50 become 11,21
   * at 98x48.
   */
  public void fillBounds(Box bounds)
  {
    bounds.originX = host.minX;
    bounds.originY = host.minY;
    bounds.width = host.boundsWidth;
    bounds.height = host.boundsHeight;

    if(isCompact())
    {
      bounds.originX++;
      bounds.originY++;
      bounds.width -= 2;
      bounds.height -= 2;
    }
  }

  public EventDispatcher2 getParent()
  {
    return parent;
  }

  public AbstractCanvas getCanvas()
  {
    return host.getCanvas();
  }

  /**
   * Retries until beginEdit has been called on the model that is still current; if the model was
   * replaced meanwhile, the stale one gets endEdit and the loop starts again with the new one.
   */
  public void syncModel()
  {
    while(true)
    {
      EditorView check = model;
      check.beginEdit();

      if(check == model)
      {
        return;
      }
      else
      {
        check.endEdit();
      }
    }
  }

  public EditorView getModel()
  {
    return model;
  }

  public abstract Palette getDrawer();

  @Override
  public Dimension getPreferredSize()
  {
    return host.getPreferredDimension();
  }

  /**
   * applyBounds, applyRange and setRect all pass snap as true; the base host ignores it and calls
   * setBoundsRaw.
   */
  public void applyBounds(Box bounds)
  {
    host.setRect(bounds.originX, bounds.originY, bounds.width, bounds.height, true);
  }

  public void updateBounds()
  {
    host.applyBounds();
  }

  /**
   * The Rect supplies left and top plus its computed width and height.
   */
  public void applyRange(Rect rect)
  {
    host.setRect(rect.left, rect.top, rect.getWidth(), rect.getHeight(), true);
  }

  public void setRect(int x, int y, int width, int height)
  {
    host.setRect(x, y, width, height, true);
  }

  /**
   * Children are invalidated before this view sets its own dirty flag and asks its host to redraw.
   */
  public void invalidate()
  {
    int i = firstChild();

    while(i >= 0)
    {
      getChild(i).invalidate();
      i = nextChild(i);
    }
    dirty = true;
    repaint();
  }

  public void notifyReady()
  {
    int i = firstChild();

    while(i >= 0)
    {
      getChild(i).notifyReady();

      i = nextChild(i);
    }
  }

  public void repaint()
  {
    host.redraw();
  }

  public boolean isActive()
  {
    return host.isBusy();
  }

  public boolean isCompact()
  {
    return false;
  }

  @Override
  public boolean isFocus()
  {
    return host.hasFocus();
  }

  public boolean isStarted()
  {
    return host.isBound();
  }

  @Override
  public boolean isShowing()
  {
    return host.isShown();
  }

  public void onBeforeDraw()
  {
  }

  public int showMessage(String msg, String header, short type)
  {
    return host.showMessage(msg, header, type);
  }

  /**
   * The frame uses the host's stored bounds, not the inset ones from fillBounds, and is drawn
   * before the children. Children paint from the highest index down, so the lowest index is
   * painted last.
   */
  public void paint(AbstractCanvas g, int x, int y, int width, int height)
  {
    if(isCompact())
    {
      // frame around the compact component
      g.clearPen();
      g.setColorPen(83);
      g.dispatchRect(host.minX, host.minY, host.boundsWidth, host.boundsHeight);
    }

    int i = lastChild();
    while(i >= 0)
    {
      getChild(i).paint(g, x, y, width, height);
      i = previousChild(i);
    }
  }

  protected void paintLayers(AbstractCanvas g, PaintContext drawer, Rect bounds)
  {
    int i = lastChild();
    while(i >= 0)
    {
      getChild(i).paint(g, drawer, bounds);
      i = previousChild(i);
    }
  }

  public void paintOverlay(AbstractCanvas g, int x, int y, int width, int height)
  {
  }

  public void draw(AbstractCanvas canvas)
  {
    host.draw(canvas);
  }

  /**
   * Ends the edit that syncModel started on the current model.
   */
  public void flushModel()
  {
    model.endEdit();
  }

  /**
   * Uses the two-argument host storeValue, not storeRaw.
   */
  public void storeRaw(Object value, boolean force)
  {
    host.storeValue(value, force);
  }

  @Override
  public void requestFocus()
  {
    host.takeFocus();
  }

  /**
   * Same retry pattern as syncModel: setRow is repeated until the model was not replaced during
   * the call.
   */
  public void moveTo(int index)
  {
    while(true)
    {
      EditorView check = model;
      check.setRow(index);

      if(check == model)
      {
        return;
      }
      else
      {
        check.getRow();
      }
    }
  }

  public void onKey(ScrollBarComponent gc, int keyCode)
  {
  }

  public void onKeyPress(ScrollBarComponent gc)
  {
  }

  @Override
  public void setBounds(int x, int y, int width, int height)
  {
    host.moveAndSize(x, y, width, height);
  }

  /**
   * The clip rectangle is ignored; only the position and size reach the host.
   */
  @Override
  public void setBoundsWithClip(int x, int y, int width, int height, int cx, int cy, int cw, int ch)
  {
    setBounds(x, y, width, height);
  }

  public void setParent(EventDispatcher2 dispatcher)
  {
    parent = dispatcher;
  }

  /**
   * The new model is held in edit while it takes the old model's row, so the view keeps its
   * position across the swap; both models must be non-null.
   */
  public void setModel(EditorView model)
  {
    EditorView old = this.model;

    model.beginEdit();

    this.model = model;

    model.setRow(old.getRow());

    model.endEdit();
  }

  /**
   * Writes the host's bound flag, which isStarted reads; setVisible below forwards to
   * host.setFrozen instead.
   */
  public void setFrozen(boolean frozen)
  {
    host.setBound(frozen);
  }

  @Override
  public void setVisible(boolean visible)
  {
    host.setFrozen(visible);
  }

  public void reportThrowable(Throwable throwable)
  {
    reportMessage(throwable.getLocalizedMessage());
  }

  /**
   * The dialog header is the locale name from the model's settings.
   */
  public void reportMessage(String msg)
  {
    showMessage(msg, getSettings().getLocaleName(), (short)0x201);
  }

  /**
   * A null exception, CellOperationException and PrinterAbortException are not shown. A
   * CellException with error 111 is shown with an empty header, and everything else goes through
   * reportMessage with the locale header.
   */
  public void reportException(Exception e)
  {
    if(e != null)
    {
      if((!(e instanceof CellOperationException)) && (!(e instanceof PrinterAbortException)))
      {
        if((e instanceof CellException) && (((CellException)e).getError() == 111))
        {
          showMessage(e.getLocalizedMessage(), "", (short)0x201);
        }
        else
        {
          reportMessage(e.getLocalizedMessage());
        }
      }
    }
  }

  /**
   * Liefert den Index des aktiven Modells
   */
  public int getIndex()
  {
    return model.getRow();
  }

  public CellContext getSettings()
  {
    return model.getEditorSheet();
  }

  public void release()
  {
    host.release();
  }

  /**
   * Only owner is set here; container and the bound flag stay unset until the host's bind runs.
   */
  protected ComponentHost bindHost(ComponentHost host)
  {
    if(host == null)
    {
      host = createHost();
    }
    host.owner = this;

    return host;
  }

  protected NullComponentHost createHost()
  {
    return new NullComponentHost();
  }

  public void shutdown()
  {
    int i = firstChild();

    while(i >= 0)
    {
      getChild(i).shutdown();

      i = nextChild(i);
    }
  }

  public LineBreaker getAttrCache()
  {
    if(attrCache == null)
    {
      attrCache = LineBreaker.create(getSettings());
    }
    return attrCache;
  }

  /**
   * Null or empty text returns null and leaves the buffer as it was.
   */
  public int[] getCellIndices(TextBuffer s)
  {
    if(s == null || s.size < 1)
    {
      return null;
    }
    cellIndices = getAttrCache().breakLines(cellIndices, s);

    return cellIndices;
  }

  /**
   * A zero offset in both directions skips the work.
   */
  protected void paintIfMoved(int size, int dx, int dy, Rect rect)
  {
    if(dx != 0 || dy != 0)
    {
      paintRange(size, dx, dy, rect);
    }
  }

  protected void paintRange(int size, int dx, int dy, Rect rect)
  {
    int i = firstChild();

    while(i >= 0)
    {
      getChild(i).paintRange(size, dx, dy, rect);

      i = nextChild(i);
    }
  }

  public void onInit()
  {
  }

  public void onStart()
  {
  }

  public void onStop()
  {
  }

  public void onReady()
  {
  }

  /**
   * Growth allocates index+4 slots: with 8 slots, index 10 yields 14 slots, and the old entries
   * are copied over.
   */
  public void setChild(int index, PrintableHost host)
  {
    if(index >= children.length)
    {
      //ensureCapacity

      host.host.attach(parent.getHistory());

      PrintableHost[] temp = new PrintableHost[index + 4];
      System.arraycopy(children, 0, temp, 0, children.length);
      children = temp;
    }
    children[index] = host;
  }

  public boolean hasChild(int index)
  {
    return(index >= 0 && index < children.length && children[index] != null);
  }

  /**
   * Out-of-range or empty slots are ignored; otherwise the child is destroyed before its slot is
   * cleared.
   */
  public void removeChild(int index)
  {
    if(hasChild(index))
    {
      children[index].destroy();
      children[index] = null;
    }
  }

  public final int firstChild()
  {
    return nextChild(-1);
  }

  /**
   * Skips null slots: with children at 0 and 3, nextChild(0) is 3 and nextChild(3) is -1, which
   * ends the loops.
   */
  public final int nextChild(int i)
  {
    while(true)
    {
      i++;
      if(i >= children.length)
      {
        break;
      }

      if(children[i] != null)
      {
        return i;//return element position
      }
    }
    return -1;
  }

  /**
   * Starting from the length makes previousChild test the last slot first.
   */
  public final int lastChild()
  {
    return previousChild(children.length);
  }

  public final int previousChild(int i)
  {
    while(i-- > 0)
    {
      if(children[i] != null)
      {
        return i;//return element position
      }
    }
    return -1;
  }

  /**
   * No range check is made; the index should come from the iteration methods.
   */
  public final PrintableHost getChild(int index)
  {
    return children[index];
  }

  public void onUnload()
  {
  }
}
