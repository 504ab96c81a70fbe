/*
 * Controller for a DropdownPopup that exposes the list state's sizes and scroll position to the
 * popup, and closes the state under the context lock when the popup hides.
 */
package com.mirafen.ui;

import com.mirafen.core.CellContext;
import com.mirafen.sheet.PopupList;

import java.awt.Point;

import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class DropdownController extends ComponentBase
  implements PopupMenuListener
{
  @Override
  public void release()
  {
    // popup is cleared first, so release runs its teardown only once and does nothing before
    // attach.
    if (popup != null)
    {
      DropdownPopup killPop = popup;
      popup = null;
      killPop.removePopupMenuListener(this);
      killPop.removeAll();
      killPop.popupModel = null;

      state = null;
      handler = null;

      super.release();
    }
  }

  public void attach(DropdownPopup popup, PopupList.State state,
    PopupList.Handler handler)
  {
    // State and handler go both to the base model and to these fields; the getters below read
    // state and need attach to have run first.
    super.setModel(state, handler);
    this.popup = popup;
    this.state = state;
    this.handler = handler;
  }

  @Override
  public int getContentHeight()
  {
    return this.state.getContentHeight();
  }

  public int getItemCount()
  {
    return this.state.getItemCount();
  }

  public Point getViewPosition()
  {
    return this.state.getViewPosition();
  }

  public int getScrollHeight()
  {
    return this.state.getScrollHeight();
  }

  @Override
  public void popupMenuCanceled(PopupMenuEvent e)
  {
  }

  @Override
  public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
  {
    // The unlock sits in finally so the context is released even if close throws; state is null
    // after release.
    CellContext context = getContext();
    context.lockCurrent();
    try
    {
      if (state != null)
      {
        state.close();
      }
    }
    finally
    {
      context.unlockCurrent();
    }
  }

  @Override
  public void popupMenuWillBecomeVisible(PopupMenuEvent e)
  {
  }

  @Override
  public void setPopupVisible(boolean show)
  {
    popup.setVisible(show);
  }

  public void scrollToRow(int row)
  {
    popup.scrollToRow(row);
  }

  DropdownPopup popup;
  PopupList.State state;
  PopupList.Handler handler;
}
