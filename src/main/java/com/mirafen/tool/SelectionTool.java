/*
 * Handles pointer selection of the sheet's indexed items and dragging of a selected group.
 * isSelectable records the index under the pointer as anchor, and commit applies a range, toggle
 * or cursor selection from it and arms the drag state. isEditable runs while the pointer moves: it
 * starts a drag after a small move and tracks the target index and edge. canLeave reports the drop
 * to the ToolSet and clears the state, and refreshSelection and setStartIndex redraw the drop
 * marker through the sheet.
 */
package com.mirafen.tool;

import com.mirafen.border.AbstractCanvas;

class SelectionTool extends Tool
{
  final GridView sheet;

  int anchor; // index under the pointer

  int startX; // pointer position at press
  int startY;

  boolean active2 = false; // the selection is being dragged

  /**
   * Set by commit, then tracks whether the row is on the sheet's drag edge during a drag; canLeave
   * reports a drop only while it is true.
   */
  boolean pending = false;
  int startIndex; // index the dragged selection currently points at
  boolean selecting = false; // set between press and release

  /**
   * Taken from isHidden while dragging; it picks onDrag over onRelease at the drop, and kind 38
   * over 37.
   */
  boolean extend = false;


  SelectionTool(final ToolSet tools)
  {
    super(tools, (short) 0, false);

    this.sheet = (GridView) tools.getSheet();
  }

  @Override
  public boolean canCopy()
  {
    // mode is refreshed from the owner on each call; commit reads it the same way.
    mode = ((ToolSet)owner).getModel();

    if(mode == null || !super.canCopy())
    {
      // If there is no model or the base refuses, a type-1 selection commits, unless the anchor
      // equals the model maximum, in which case the owner gets onPress instead.
      if (getSelectionType() == 1)
      {
        if (anchor != sheet.getSheetModel().getMax())
        {
          return commit();
        }

        ((ToolSet)owner).onPress(anchor);
      }
    }
    return true;
  }

  @Override
  public boolean commit()
  {
    sheet.setActiveIndex(anchor);

    if(isAutoFit())
    {
      sheet.getSheetModel().setCursor(anchor);

      mode = ((ToolSet)owner).getModel();
      if(mode != null)
      {
        super.commit();
      }
    }
    else
    {
      if (getSelectionType() == 1)
      {
        if(isEmpty())
        {
          // select every index between the anchor and the model's maximum
          int max = sheet.getSheetModel().getMax();

          // The ends are swapped so anchor holds the smaller one: anchor 7 and max 3 become 3 and
          // 7, selecting indices 3 to 7 and clearing all others. The anchor field itself changes.
          if (anchor > max)
          {
            int delta = anchor;

            anchor = max;
            max = delta;
          }

          for(int i=0; i<sheet.getSheetModel().getCount(); i++)
          {
            sheet.getSheetModel().setSelected(i, i >= anchor && i <= max);
          }
        }
        else if(isHidden())
        {
          sheet.toggleIndex(anchor);
        }
        else
        {
          sheet.getSheetModel().setCursor(anchor);
        }

        // Arms the press: selecting lets isEditable track movement, and the press row and column
        // are kept for the two-pixel drag threshold.
        selecting = true;
        pending = true;
        startX = getRow();
        startY = getColumn();
      }
    }

    return true;
  }

  @Override
  public boolean isSelectable()
  {
    int row = getRow();
    int col = getColumn();

    int index = sheet.indexAt(row, col);

    // A miss keeps the previous anchor.
    if(index != -1)
    {
      this.anchor = index;
    }

    if(!active2)
    {
      // Outside a drag, the kind goes back to 0, dropping any drag kind set by isEditable.
      setKind((short) 0);
    }

    return index != -1;
  }

  @Override
  public boolean isEditable()
  {
    if(selecting)
    {
      int row = getRow();
      int col = getColumn();

      if(active2)
      {
        boolean dragResize0 = pending;

        // A change of edge state redraws the marker, and leaving the edge ends the drag at this
        // row without tracking the index.
        pending = sheet.isDragEdge(row);

        if (pending != dragResize0)
        {
          refreshSelection();
        }

        if(!pending)
        {
          sheet.endDrag(row);
          return true;
        }
      }

      // setStartIndex gets the previous target: it applies that range and then the new one, and
      // redraws only when the target changed.
      int lastIndex = startIndex;

      startIndex = sheet.resolveIndex(row, col);

      if(active2)
      {
        setStartIndex(lastIndex);
      }
      else if(sheet.getSheetModel().isMultiSelect() && sheet.getSheetModel().isSelected(anchor))
      {
        // a drag starts once the pointer moves more than two pixels from the press
        if(Math.abs(row - startX) > 2 || Math.abs(col - startY) > 2)
        {
          active2 = true;
          refreshSelection();
        }
      }

      if(active2)
      {
        extend = isHidden();

        setKind(extend ? (short) 38 : (short) 37);
      }
    }

    return true;
  }

  @Override
  public boolean canLeave()
  {
    // A drop is reported only for an active drag still on its edge. active2 and selecting are
    // cleared in every case.
    if(pending && active2)
    {
      refreshSelection();
      setKind((short) 0);

      // The drop goes to the owner with the last resolved startIndex.
      if(extend)
      {
        ((ToolSet)owner).onDrag(startIndex);
      }
      else
      {
        ((ToolSet)owner).onRelease(startIndex);
      }
    }

    active2 = false;
    selecting = false;
    return true;
  }

  public void refreshSelection()
  {
    // hasListeners supplies the canvas; the range at startIndex is applied to it and then drawn.
    final AbstractCanvas gc = sheet.hasListeners();

    handleInput(gc);

    sheet.draw(gc);
  }

  // redraws the marker at the previous index and at the current one
  public void setStartIndex(final int startIndex)
  {
    if(startIndex != this.startIndex)
    {
      final AbstractCanvas gc = sheet.hasListeners();

      applyRange(gc, startIndex);
      handleInput(gc);

      sheet.draw(gc);
    }
  }

  public void applyRange(final AbstractCanvas gc, final int startIndex)
  {
    sheet.applyRange(gc, startIndex);
  }

  @Override
  public void handleInput(final AbstractCanvas gc)
  {
    applyRange(gc, startIndex);
  }

  @Override
  public boolean isVisible()
  {
    return false;
  }

  @Override
  public boolean isBusy()
  {
    return true;
  }
}
