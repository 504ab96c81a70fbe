/*
 * A grid tool that drags a row or column marker within the view's bounds when the pointer starts
 * on a cell flagged in the view's pin map or lock map. commit records the start cell and which
 * axes move; updateSelection then clamps the pointer to the bounds and redraws the marker only
 * when a moving axis changes. isEditable drives this while the pointer moves, and canLeave ends it
 * by selecting a cell once the pointer is more than one cell from the start. commit must run
 * before updateSelection, because bounds is only assigned there.
 */
package com.mirafen.tool;

import com.mirafen.border.AbstractCanvas;
import com.mirafen.border.Box;
import com.mirafen.border.Point2;
import com.mirafen.core.RecordTypes;

class SelectionDragTool extends Tool {
  Box bounds;
  Point2 currentPoint;
  Point2 startPoint;
  /**
   * Despite their names, startColumn holds getRow() and startRow holds getColumn() from commit;
   * canLeave compares them the same way.
   */
  int startColumn;
  int startRow;
  boolean dragColumns;
  boolean dragRows;

  /**
   * Method canCopy
   *
   */
  @Override
  public boolean canCopy() {
    // Highlights according to the lock and pin maps at the pointer, ignores a RecordTypes
    // exception and always returns true.
    GridView view = (GridView)this.getSheet();
    int row = this.getRow();
    int column = this.getColumn();
    try {
      view.highlight(
    view.lockMap.test(row, column),
    view.pinMap.test(row, column));
    } catch (RecordTypes ignored) {
    }
    return true;
  }

  protected void updateSelection(boolean force) {
    this.currentPoint.set(this.getRow(), this.getColumn());
    ((GridView)this.getSheet()).setCurrentCell(this.currentPoint);
    // Clamps the column between bounds.originX and getRight() and the row between originY and
    // getBottom().
    if (this.currentPoint.column < this.bounds.originX) {
      this.currentPoint.column = this.bounds.originX;
    } else if (this.currentPoint.column > this.bounds.getRight()) {
      this.currentPoint.column = this.bounds.getRight();
    }

    if (this.currentPoint.row < this.bounds.originY) {
      this.currentPoint.row = this.bounds.originY;
    } else if (this.currentPoint.row > this.bounds.getBottom()) {
      this.currentPoint.row = this.bounds.getBottom();
    }

    // && binds tighter than ||, so this reads (columns move and the column changed) or (rows move
    // and the row changed) or force.
    if (this.dragColumns && this.currentPoint.column != this.startPoint.column ||
    this.dragRows && this.currentPoint.row != this.startPoint.row
    || force) {
      // On a forced call from commit, redrawSelection runs only once, at the new position;
      // otherwise it also runs once at the old start point before the copy.
      if (!force) {
        this.redrawSelection();
      }
      this.startPoint.copyFrom(this.currentPoint);
      this.redrawSelection();
    }
  }

  /**
   * Method commit
   *
   */
  @Override
  public boolean commit() {
    GridView view = (GridView)this.getSheet();
    this.bounds = view.getBounds();
    int row = this.startColumn = this.getRow();
    int column = this.startRow = this.getColumn();
    // A pin-map cell makes the column marker move and a lock-map cell the row marker; both may be
    // set.
    this.dragColumns = view.pinMap.test(row, column);
    this.dragRows = view.lockMap.test(row, column);
    this.updateSelection(true);
    return true;
  }

  /**
   * Method isSelectable
   *
   */
  @Override
  public boolean isSelectable() {
    GridView view = (GridView)this.getSheet();

    // Offers the tool only while the tool set is ready. Kind 14 means both maps are set, 30 lock
    // only and 31 pin only; isEditable uses the same codes.
    if (view.getTools().isReady()) {
      int row = this.getRow();
      int column = this.getColumn();
      if (view.lockMap.test(row, column)) {
        if (view.pinMap.test(row, column)) {
          this.setKind((short)14);
        } else {
          this.setKind((short)30);
        }
        return true;
      }

      if (view.pinMap.test(row, column)) {
        this.setKind((short)31);
        return true;
      }
    }

    return false;
  }

  /**
   * Method redrawSelection
   *
   */
  public void redrawSelection() {
    // Draws nothing when the sheet is not showing, so updateSelection and canLeave have no visible
    // effect then.
    if (this.getSheet().isShowing()) {
      AbstractCanvas canvas = this.getSheet().getCanvas();
      if (this.dragColumns) {
        canvas.fillRectGroup(
          this.startPoint.column, 0,
          7, 32000);
      }

      if (this.dragRows) {
        canvas.fillRectGroup(
          0, this.startPoint.row,
          32000, 7);
      }

      this.getSheet().draw(canvas);
    }
  }

  /**
   * Method isEditable
   *
   */
  @Override
  public boolean isEditable() {
    // Acts only when not locked and the pointer differs from the start point. getRow() is compared
    // with startPoint.column, the same pairing updateSelection uses.
    if (!this.isLocked() &&
    (this.getRow() != this.startPoint.column ||
    this.getColumn() != this.startPoint.row)) {
      this.updateSelection(false);
      this.setKind(this.dragColumns
        ? (this.dragRows ? ((short)14) : ((short)31))
        : ((short)30));
      // With the sheet hidden, the drag ends at once through canLeave.
      if (!this.getSheet().isShowing()) {
        this.canLeave();
      }
    }
    return true;
  }

  /**
   * Method canLeave
   *
   */
  @Override
  public boolean canLeave() {
    GridView view = (GridView)this.getSheet();
    this.redrawSelection();
    view.flushPending();
    int row = this.getRow();
    int column = this.getColumn();
    // The pointer must leave the 3-by-3 window around the commit cell: committing at 5,5 and
    // leaving at 5,6 selects nothing, while 5,7 does.
    if (row < this.startColumn - 1
      || row > this.startColumn + 1
      || column < this.startRow - 1
      || column > this.startRow + 1) {
      // Each moving axis takes the dragged position and each fixed axis keeps the view cursor's.
      view.getTools().selectCell(
      this.dragColumns ? this.startPoint.column : view.cursor.column,
      this.dragRows ? this.startPoint.row : view.cursor.row);
    }
    return true;
  }

  /**
   * Constructors for class SelectionDragTool
   */
  SelectionDragTool(ToolSet toolSet) {
      // Starts as kind 14 with both points allocated; bounds stays null until commit.
      super(toolSet, (short)14, false);
      this.currentPoint = new Point2();
      this.startPoint = new Point2();
    }
}
