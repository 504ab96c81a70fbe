package com.mirafen.chart;

import com.mirafen.border.Cell;
import com.mirafen.border.CellContent;
import com.mirafen.edit.EditTarget;

/**
 * State encasulated within a cell
 *
 *
 */
public class CellBinding implements EditTarget, com.mirafen.drawing.ShapeFormat {

  /**
   * The row state and the cell state may each be null; the has methods report which are present.
   */
  private final CellEnvironment owner;

  private final CellStyle rowState;
  private final CellAlignment cellState;

  public CellBinding(CellEnvironment owner, CellStyle rowState, CellAlignment cellState) {
    this.owner = owner;
    this.rowState = rowState;
    this.cellState = cellState;
  }

  @Override
  public boolean hasRowState() {
    return rowState != null;
  }

  @Override
  public boolean hasCellState() {
    return cellState != null;
  }

  /** The element's format, whose colour an action sets. */
  public CellAlignment getBackground() {
    return cellState;
  }

  @Override
  public Cell getCell() {
    // Requires a row state; call hasRowState first.
    return rowState.getCell();
  }

  @Override
  public CellContent getContent() {
    return cellState.getContent();
  }

  @Override
  public boolean isValid() {
    // A missing state counts as valid, so a binding with neither state is valid.
    boolean result = true;
    if (hasRowState()) {
      result &= rowState.isValid();
    }
    if (hasCellState()) {
      result &= cellState.isValid();
    }
    return result;
  }

  @Override
  public void editChanged() {
  }

  @Override
  public boolean hasEdits() {
    // Without a cell state there are never edits, and getEditText returns null.
    boolean result = false;
    if (hasCellState()) {
      result = cellState.hasEdits();
    }
    return result;
  }

  @Override
  public void setHasEdits(boolean hasEdits) {
    if (hasCellState()) {
      cellState.setHasEdits(hasEdits);
    }
  }

  @Override
  public String getEditText() {
    String result = null;
    if (hasCellState()) {
      result = cellState.getEditText();
    }
    return result;
  }

  @Override
  public void setEditText(String editText) {
    if (hasCellState()) {
      cellState.setEditText(editText);
    }
  }

  @Override
  public void finishEdit() {
    // Finishes the edit on whichever states are present, like the other methods.
    if (hasRowState()) {
      rowState.finishEdit();
    }

    if (hasCellState()) {
      cellState.finishEdit();
    }
  }

  // ----- the element's shape properties: the fill of the row state, the line and shadow of the cell state -----

  @Override
  public boolean hasFill() {
    return hasRowState();
  }

  @Override
  public com.mirafen.format.FillFormat getFill() {
    // Without a row state the element has no fill of its own: an automatic one is reported.
    return hasRowState() ? rowState.getShapeFill() : new com.mirafen.format.FillFormat();
  }

  @Override
  public boolean hasLine() {
    return hasCellState();
  }

  @Override
  public com.mirafen.format.LineFormat getLine() {
    // Without a cell state the element has no line of its own: an automatic one is reported.
    return hasCellState() ? cellState.getShapeLine() : new com.mirafen.format.LineFormat();
  }

  @Override
  public com.mirafen.format.LineFormat getLineStyle() {
    return getLine();
  }

  @Override
  public boolean hasShadow() {
    return hasCellState() && cellState.isRaised();
  }

  @Override
  public void setShadow(boolean shadow) {
    if (hasCellState()) {
      cellState.setRaised(shadow);
    }
  }

  @Override
  public String getEffectsXml() {
    return hasCellState() ? cellState.getEffectsXml() : null;
  }

  @Override
  public void setShadowXml(String effectsXml) {
    if (hasCellState()) {
      cellState.setEffectsXml(effectsXml);
    }
  }

  @Override
  public void initDefaults() {
    if (hasRowState()) {
      rowState.resetShapeFill();
    }
    if (hasCellState()) {
      cellState.resetShapeLine();
    }
  }

  @Override
  public boolean isDefault() {
    return (!hasFill() || getFill().isAutomatic()) && (!hasLine() || getLine().isAutomatic()) && !hasShadow();
  }
}
