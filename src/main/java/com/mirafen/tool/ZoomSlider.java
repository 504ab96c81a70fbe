/*
 * A drag handle that maps the pointer row along the sheet's slider span to a model scale from 0 to
 * 1, while canCopy resets the scale to 0.6. commit stores the press offset from the slider origin,
 * and each isEditable derives the scale from that offset.
 */
package com.mirafen.tool;

class ZoomSlider extends Tool
{
  final GridView sheet;

  int dragOrigin; // press position relative to the slider origin

  ZoomSlider(final ToolSet tools)
  {
    super(tools, (short) 31, false);

    this.sheet = (GridView) tools.getSheet();
  }

  @Override
  public boolean canCopy()
  {
    if(sheet.getSheetModel().getScale() != 0.6)
    {
      sheet.getSheetModel().setScale(0.6);
      sheet.refresh();
    }

    return true;
  }

  @Override
  public boolean commit()
  {
    dragOrigin = getRow() - sheet.dragMap.origin;
    return true;
  }

  @Override
  public boolean isSelectable()
  {
    final int row = getRow();
    final int col = getColumn();
    return sheet.getSize() != 0 && sheet.dragMap.contains(row, col);
  }

  @Override
  public boolean isEditable()
  {
    // For example, row 150, offset 10 and span 200 give 0.7; rows outside the span clamp to 0 or
    // 1, and the sheet refreshes only on a change.
    double scale = (getRow() - dragOrigin) / (double) sheet.metrics.span;

    if(scale < 0)
    {
      scale = 0;
    }
    else if(scale > 1)
    {
      scale = 1;
    }

    if(sheet.getSheetModel().getScale() != scale)
    {
      sheet.getSheetModel().setScale(scale);
      sheet.refresh();
    }

    return true;
  }
}
