package com.mirafen.tool;

import com.mirafen.border.AbstractCanvas;
import com.mirafen.border.Box;
import com.mirafen.border.Point2;
import com.mirafen.core.RecordTypes;

import java.util.ArrayList;

/**
 * A strip of items (the sheet tabs) with four scroll buttons, a slider that sets how much of the
 * width the strip takes, and split boxes that start dragging rows or columns. The ToolSet tools
 * work through it: they hit-test with the pointer (row is the coordinate along the strip,
 * column the one across it), select items, drag them to a new place and press the buttons.
 * Subclasses lay out the parts (setItems, setButton, lockMap, pinMap, dragMap) and paint them.
 */
public abstract class GridView extends ViewComponent
{
  /** Areas of the view; a point tests true when one of them holds it. */
  public static class AreaMap
  {
    private final ArrayList<Box> areas = new ArrayList<Box>();

    public void add(Box area)
    {
      areas.add(area);
    }

    public void clear()
    {
      areas.clear();
    }

    public boolean test(int row, int column)
    {
      for(Box b : areas)
        if(b.containsPoint(row, column))
          return true;
      return false;
    }
  }

  /** The slider: its area and where along the strip it starts. */
  public static class DragMap
  {
    public int origin;
    public final Box area = new Box();

    public boolean contains(int row, int column)
    {
      return area.containsPoint(row, column);
    }
  }

  /** Sizes the slider works with: span is the width the scale 1 stands for. */
  public static class Metrics
  {
    public int span;
  }

  /** What the split-box drag asks of the view's owner. */
  public interface Tools
  {
    /** True when the owner takes a new split. */
    boolean isReady();

    /** Ends a split drag at the pixel column, row. */
    void selectCell(int column, int row);
  }

  /** Split boxes: a press in lockMap drags rows, in pinMap columns (in both, both). */
  public final AreaMap lockMap = new AreaMap();
  public final AreaMap pinMap = new AreaMap();
  public final DragMap dragMap = new DragMap();
  public final Metrics metrics = new Metrics();
  /** The pointer's last position in a split drag. */
  public final Point2 cursor = new Point2();

  private final GridListModel listModel = new GridListModel();
  private final ArrayList<Box> items = new ArrayList<Box>();
  private final Box[] buttons = new Box[4];
  private final boolean[] buttonPressed = new boolean[4];
  private final boolean[] buttonHighlight = new boolean[4];
  private boolean pressed;
  private boolean lockHighlight;
  private boolean pinHighlight;
  private int firstVisible;
  private int activeIndex = -1;
  private int dropIndex = -1;

  public GridView(EditorView editor, ComponentHost host)
  {
    super(editor, host);
  }

  public GridListModel getSheetModel()
  {
    return listModel;
  }

  /** The owner of the split boxes. */
  public abstract Tools getTools();

  /** Number of items. */
  public int getSize()
  {
    return listModel.getCount();
  }

  /** The view's bounds. */
  public Box getBounds()
  {
    Box b = new Box();
    getBounds(b);
    return b;
  }

  public boolean containsCell(int row, int column)
  {
    return getBounds().containsPoint(row, column);
  }

  /** Lays out the items from the first visible one on: item i (from it) takes areas[i]. */
  protected void setItems(Box[] areas)
  {
    items.clear();
    for(Box b : areas)
      items.add(b);
  }

  /** Places scroll button 0 (first), 1 (previous), 2 (next) or 3 (last). */
  protected void setButton(int direction, Box area)
  {
    buttons[direction] = area;
  }

  public int getFirstVisible()
  {
    return firstVisible;
  }

  // ------------------------------------------------------------ items

  /** The item under the point, or -1. */
  public int indexAt(int row, int column)
  {
    for(int i = 0; i < items.size(); i++)
      if(items.get(i).containsPoint(row, column) && firstVisible + i < getSize())
        return firstVisible + i;
    return -1;
  }

  /** Where a dragged item would go: before the first laid-out item whose middle is past row. */
  public int resolveIndex(int row, int column)
  {
    for(int i = 0; i < items.size() && firstVisible + i < getSize(); i++)
    {
      Box b = items.get(i);
      if(row < b.originX + b.width / 2)
        return firstVisible + i;
    }
    return Math.min(getSize(), firstVisible + items.size());
  }

  /** True while row is still over the strip of items, where a dragged item can be dropped. */
  public boolean isDragEdge(int row)
  {
    if(items.isEmpty())
      return false;
    Box first = items.get(0);
    Box last = items.get(items.size() - 1);
    return row >= first.originX && row < last.originX + last.width;
  }

  /** Ends an item drag that left the strip: the drop marker goes. */
  public void endDrag(int row)
  {
    dropIndex = -1;
    refresh();
  }

  /** Draws (inverts) the drop marker before the item at index. */
  public void applyRange(AbstractCanvas canvas, int index)
  {
    int slot = index - firstVisible;
    if(slot < 0 || slot > items.size() || items.isEmpty())
      return;
    Box ref = items.get(Math.min(slot, items.size() - 1));
    int x = slot < items.size() ? ref.originX : ref.originX + ref.width;
    canvas.fillRectGroup(x - 1, ref.originY, 3, ref.height);
    dropIndex = index;
  }

  /** The item that has the focus; it is scrolled into view. */
  public void setActiveIndex(int index)
  {
    activeIndex = index;
    if(index >= 0 && index < firstVisible)
      firstVisible = index;
    else if(!items.isEmpty() && index >= firstVisible + items.size())
      firstVisible = Math.max(0, index - items.size() + 1);
    refresh();
  }

  public int getActiveIndex()
  {
    return activeIndex;
  }

  public int getDropIndex()
  {
    return dropIndex;
  }

  public void toggleIndex(int index)
  {
    listModel.setSelected(index, !listModel.isSelected(index));
    refresh();
  }

  /** A canvas to draw drag feedback on. */
  public AbstractCanvas hasListeners()
  {
    return getCanvas();
  }

  // ------------------------------------------------------------ buttons

  public boolean hitTest(int row, int column, int direction)
  {
    Box b = buttons[direction];
    return b != null && b.containsPoint(row, column);
  }

  public void setPressed(int direction, boolean on)
  {
    if(buttonPressed[direction] != on)
    {
      buttonPressed[direction] = on;
      refresh();
    }
  }

  public boolean isPressed(int direction)
  {
    return buttonPressed[direction];
  }

  public void setHighlight(int direction, boolean on)
  {
    if(buttonHighlight[direction] != on)
    {
      buttonHighlight[direction] = on;
      refresh();
    }
  }

  public boolean isHighlighted(int direction)
  {
    return buttonHighlight[direction];
  }

  /** Scrolls the items: to the first (0), back one (1), on one (2), to the last (3). */
  public void fireTool(int direction)
  {
    int last = Math.max(0, getSize() - 1);
    switch(direction)
    {
    case 0:
      firstVisible = 0;
      break;
    case 1:
      firstVisible = Math.max(0, firstVisible - 1);
      break;
    case 2:
      firstVisible = Math.min(last, firstVisible + 1);
      break;
    case 3:
      firstVisible = last;
      break;
    }
    refresh();
  }

  /** The whole view is pressed (or released). */
  public void setPressed(boolean on)
  {
    if(pressed != on)
    {
      pressed = on;
      refresh();
    }
  }

  public boolean isPressed()
  {
    return pressed;
  }

  // ------------------------------------------------------------ split boxes

  /**
   * Highlights the split boxes under the pointer. Subclasses that keep the highlight in their
   * model may refuse it with RecordTypes.
   */
  public void highlight(boolean rows, boolean columns) throws RecordTypes
  {
    if(lockHighlight != rows || pinHighlight != columns)
    {
      lockHighlight = rows;
      pinHighlight = columns;
      refresh();
    }
  }

  public boolean isRowSplitHighlighted()
  {
    return lockHighlight;
  }

  public boolean isColumnSplitHighlighted()
  {
    return pinHighlight;
  }

  /** Records where the pointer is in a split drag. */
  public void setCurrentCell(Point2 point)
  {
    cursor.copyFrom(point);
  }

  /** Paints what changed while a drag drew straight on the canvas. */
  public void flushPending()
  {
    dirty = true;
    refresh();
  }
}
