/*
 * A pointer dispatcher for a GridView that owns one instance of each sheet tool and passes their
 * outcomes to subclasses through the abstract onPress, onRelease and onDrag callbacks. handleBatch
 * first lets the parent dispatcher choose. If the parent does not, the tools are probed in a fixed
 * priority order, and the first whose isSelectable accepts the pointer is placed in tools[0].
 * getTitle and getModel return null unless overridden, and SelectionTool reads getModel.
 */
package com.mirafen.tool;

import com.mirafen.ui2.ModelEvent.EventSource;

public abstract class ToolSet extends EventDispatcher2
{
  final Tool selectTool;
  final Tool dragTool;
  final Tool cellTool;
  final Tool zoomSlider;

  final Tool repeatTool0;
  final Tool repeatTool1;
  final Tool repeatTool2;
  final Tool repeatTool3;

  public ToolSet(final GridView sheet)
  {
    super(sheet);

    zoomSlider = new ZoomSlider(this);
    selectTool = new SelectionTool(this);
    dragTool = new SelectionDragTool(this);
    cellTool = new CellTool(this);

    // One repeat tool per direction from 0 to 3, each testing its own button through the sheet's
    // hitTest.
    repeatTool0 = new RepeatTool(this, 0);
    repeatTool1 = new RepeatTool(this, 1);
    repeatTool2 = new RepeatTool(this, 2);
    repeatTool3 = new RepeatTool(this, 3);
  }

  protected abstract void onPress(int index);
  protected abstract void onRelease(int index);
  protected abstract void onDrag(int index);
  protected abstract void onReset();

  protected String getTitle()
  {
    return null;
  }

  protected EventSource getModel()
  {
    return null;
  }

  // falls back to the first of this set's tools that accepts the pointer
  @Override
  protected boolean handleBatch(final Tool[] tools)
  {
    boolean handled = super.handleBatch(tools);

    if (!handled)
    {
      handled = true;

      // The order matters because probing stops at the first hit and isSelectable has side
      // effects: SelectionTool records its anchor and resets its kind, while tools further down
      // are never probed.
      if(zoomSlider.isSelectable())
      {
        tools[0] = zoomSlider;
      }
      else if(selectTool.isSelectable())
      {
        tools[0] = selectTool;
      }
      else if(dragTool.isSelectable())
      {
        tools[0] = dragTool;
      }
      else if(cellTool.isSelectable())
      {
        tools[0] = cellTool;
      }
      else if(repeatTool0.isSelectable())
      {
        tools[0] = repeatTool0;
      }
      else if(repeatTool1.isSelectable())
      {
        tools[0] = repeatTool1;
      }
      else if(repeatTool2.isSelectable())
      {
        tools[0] = repeatTool2;
      }
      else if(repeatTool3.isSelectable())
      {
        tools[0] = repeatTool3;
      }
      else
      {
        handled = false;
      }
    }

    return handled;
  }
}
