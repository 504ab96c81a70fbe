/*
 * A press-and-hold button tool for one direction of the sheet. commit shows the button pressed and
 * fires once, and each later isEditable call re-tests the hit, updates the pressed look and fires
 * again after the delay. canLeave releases the button, and attach and detach toggle the
 * direction's highlight.
 */
package com.mirafen.tool;

class RepeatTool extends Tool
{
  final GridView sheet;
  final int direction;

  /**
   * Set only by commit and never on a repeat, so once 250 ms have passed every isEditable call
   * fires while the pointer stays on the button.
   */
  long lastRepeat;

  RepeatTool(final ToolSet tools, final int direction)
  {
    super(tools, (short) 0, false);

    this.sheet = (GridView) tools.getSheet();
    this.direction = direction;
  }

  @Override
  public boolean isSelectable()
  {
    return sheet.hitTest(getRow(), getColumn(), direction);
  }

  @Override
  public void onAttach(final Tool tool)
  {
    sheet.setHighlight(direction, true);
  }

  @Override
  public void onDetach(final Tool tool)
  {
    sheet.setHighlight(direction, false);
  }

  @Override
  public boolean isReentrant()
  {
    return false;
  }

  @Override
  public boolean commit()
  {
    sheet.setPressed(direction, true);
    sheet.fireTool(direction);

    lastRepeat = System.currentTimeMillis();
    return true;
  }

  @Override
  public boolean canLeave()
  {
    sheet.setPressed(direction, false);
    return true;
  }

  // keeps firing while held over the button, starting 250 ms after the press
  @Override
  public boolean isEditable()
  {
    final boolean pressed = isSelectable();
    sheet.setPressed(direction, pressed);

    if(pressed && System.currentTimeMillis() > (lastRepeat + (long)(250)))
    {
      sheet.fireTool(direction);
    }

    return true;
  }
}
