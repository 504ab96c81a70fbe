/*
 * Builds and shows a scrolling dropdown list for a drawing control, placed just below the
 * control's anchor and right-aligned with it.
 */
package com.mirafen.ui;

import com.mirafen.GridScrollPanel;
import com.mirafen.sheet.PopupList;
import com.mirafen.sheet.ShapeDrawing;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;

public class DropdownPopup extends PopupMenuBase
{
  protected transient DropdownController controller;

  public DropdownPopup(ShapeDrawing.Control control)
  {
    super(new DropdownController());
    controller = (DropdownController) baseController;
    controller.setOwner(this);
    setup(control);
  }

  protected void setup(ShapeDrawing.Control control)
  {
    PopupList.State state;
    // State, handler and controller refer to one another, so the handler is linked back into the
    // state and the controller is attached before any size is read from it.
    popupState = state = new PopupList.State(control, controller);
    PopupList.Handler controlHandler = new PopupList.Handler(popupState);
    popupState.setHandler(controlHandler);
    controller.attach(this, state, controlHandler);
    popupModel = new PopupList(state, controlHandler);
    // The top overlaps the anchor's bottom edge by one pixel.
    int coordY = control.owner.getAnchor().bottom - 1;
    int height = Math.max(controller.getContentHeight(), 13);
    int popupWidth = Math.max(control.getRange().getWidth(),
      control.owner.getAnchor().right - control.owner.getAnchor().left);
    // The popup is right-aligned: an anchor from 100 to 180 with a range width of 120 gives
    // popupWidth 120 and coordX 60. The 2 pixels then removed match the one-pixel line border on
    // each side.
    int coordX = control.owner.getAnchor().right - popupWidth;
    popupWidth -= 2;

    GridScrollPanel gridScrollPanel = new GridScrollPanel(controller, controller.getItemCount());
    gridScrollPanel.setPreferredSize(new Dimension(popupWidth, height));
    scrollPane =  new JScrollPane(gridScrollPanel, 
                                  JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, 
                                  JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    
    // The panel is sized to the whole content while the scroll pane takes the scroll height, so
    // the vertical bar appears when the content is taller.
    scrollPane.setPreferredSize(new Dimension(popupWidth, controller.getScrollHeight()));
    scrollPane.setBorder(BorderFactory.createEmptyBorder());
    scrollPane.getViewport().setViewPosition(controller.getViewPosition());
    
    add(scrollPane);
    this.addPopupMenuListener(controller);
    Container container = (Container) control.owner.getView();
    setBorder(BorderFactory.createLineBorder(new Color(controller.getPalette().getColor(4))));
    DropdownController.getComponentRegistry().register(this, false);
    JRootPane rootPane = ((JComponent) container).getRootPane();
    DropdownController.getComponentRegistry().register(rootPane, false);
    this.show(container, coordX, coordY);
  }

  public void scrollToRow(int row)
  {
    // rows are 13 pixels high
    Point point = new Point(0, (row - 1) * 13);
    scrollPane.getViewport().setViewPosition(point);
  }

  public PopupList popupModel;
  private JScrollPane scrollPane;
}
