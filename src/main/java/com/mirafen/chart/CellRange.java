/*
 * Ordered collection of one plot range's CellItem objects, each found or created by its short
 * type, together with the axis cells of the range. A format cell always exists, while a text cell
 * and a border cell exist only on the root range (flags zero); a non-root range reads them from
 * the owner's cells at index 0. Most maintenance calls (reset, lock, invalidate, rebuild, unlock,
 * sort) are applied to the format cell and, on the root, to the text and border cells as well.
 * Value extremes are folded over items and ranges. Axis objects for the chart XML reader are made
 * lazily and cached.
 */
package com.mirafen.chart;

import com.mirafen.core.Copyable;
import com.mirafen.core.EvalContext;
import com.mirafen.core.NodeArray;
import com.mirafen.core.Owner;
import com.mirafen.core.ReferenceObject;
import com.mirafen.core.TrialSortedList;
import com.mirafen.core.CellSink;
import java.util.ArrayList;

/**
 * Ordered collection of items, looked up or created by type.
 *
 */
public class CellRange extends ReferenceObject {

  /**
   * Zero marks the root range; setRoot only writes 0 or 1. The same value is compared with each
   * row's range index in changeType and passed to every new Axis.
   */
  private int flags;

  /**
   * Root only: null on a non-root range, where getTextCell goes to the owner instead.
   */
  private NumberCell textCell;

  private TextCell cellFormat;

  /**
   * Root only, like textCell; getBorderCell falls back to the owner on a non-root range.
   */
  private EmptyCell borders;

  private BoundedShape options;

  private ChartPlot owner;

  /**
   * Holds CellItem objects; getItemByType sorts after each add, while addItem and addChartGroup
   * only append.
   */
  private NodeArray items;

  /** The cells of the range and the chart they belong to. */
  private CellStore store;

  /** Chart Range. */
  CellRange(ChartPlot sheet, int flags) {
    // flags is assigned before the cells are made because isRoot reads it, and the cells exist
    // before resetItems runs, since it resets each of them.
    this.owner = sheet;
    this.flags = flags;
    this.options = new BoundedShape();
    this.items = new NodeArray(CellItem.class);
    this.store = new CellStore(sheet.environment);
    this.cellFormat = new TextCell(this);
    if (isRoot()) {
      this.textCell = new NumberCell(this);
      this.borders = new EmptyCell(this);
    }
    // a new axis group's axis cells start shown, with their defaults
    resetItems();
  }

  protected CellRange(CellRange obj, EvalContext u) {
    // Fields stay unset here; copyBase fills them from the source through the same evaluation
    // context.
    super(obj, u);
  }

  @Override
  public Copyable createCopy(EvalContext u) {
    return new CellRange(this, u);
  }

  @Override
  protected void copyBase(CellSink o, EvalContext u) {
    // owner is resolved after super.copyBase and store is rebuilt from getSheet() only afterwards,
    // because getSheet reads the resolved owner; the store itself is never copied.
    CellRange b = (CellRange) o;
    this.items = (NodeArray) ChartValidator.copyOf(b.items, u);
    this.cellFormat = (TextCell) ChartValidator.copyOf((CellSink) b.cellFormat, u);
    this.textCell = (NumberCell) ChartValidator.copyOf((CellSink) b.textCell, u);
    this.borders = (EmptyCell) ChartValidator.copyOf((CellSink) b.borders, u);
    this.options = (BoundedShape) ChartValidator.copyOf(b.options, u);
    this.flags = b.flags;
    super.copyBase(o, u);
    this.owner = (ChartPlot) ChartValidator.resolve((Owner) b.owner, u);
    this.store = new CellStore(getSheet());
  }

  public void applyItem(CellRows row, short type) {
    // getItemByType maps type 5 to 0 and creates the item if absent, so the row always ends up in
    // some item.
    CellItem bind = getItemByType(type);
    bind.addRow(row);
  }

  public boolean hasAnyLocked() {
    // Stops at the first locked item; an empty range gives false.
    int c = this.size();
    for (int i = 0; i < c; i++) {
      CellItem item = this.getItem(i);
      if (item.isLocked()) {
        return true;
      }
    }
    return false;
  }

  public boolean hasAnyHidden() {
    // Stops at the first hidden item; an empty range gives false.
    int c = this.size();
    for (int i = 0; i < c; i++) {
      CellItem item = this.getItem(i);
      if (item.isHidden()) {
        return true;
      }
    }
    return false;
  }

  public boolean hasNoItems() {
    return this.items.isEmpty();
  }

  public int getFlags() {
    return flags;
  }

  public BoundedShape getOptions() {
    return options;
  }

  public void setRoot(boolean root) {
    // A non-root range drops its text and border cells. Making it root again creates and resets
    // only the cells that are missing, so existing ones keep their state.
    this.flags = root ? 0 : 1;
    if (!root) {
      this.textCell = null;
      this.borders = null;
      return;
    }
    if (this.textCell == null) {
      this.textCell = new NumberCell(this);
      this.textCell.reset();
    }
    if (this.borders == null) {
      this.borders = new EmptyCell(this);
      this.borders.reset();
    }
  }

  public int size() {
    return this.items.size();
  }

  public CellItem getFirstItem() {
    return getItem(0);
  }

  public NumberCell getTextCell() {
    // A non-root range has no text cell of its own and uses the owner's text cell at index 0.
    return isRoot() ? textCell : owner.getTextCell(0);
  }

  public TextCell getFormatCell() {
    return cellFormat;
  }

  public EmptyCell getBorderCell() {
    return isRoot() ? borders : owner.getBorderCell(0);
  }

  void clearLocks() {
    this.cellFormat.clearLocks();
    if (isRoot()) {
      this.textCell.clearLocks();
      this.borders.clearLocks();
    }
  }

  void refreshItems() {
    // Walks from the last index down: with three items it visits 2, 1, 0, then the post-decrement
    // from 0 ends the loop.
    int i = this.size();
    for (;;) {
      if (i-- <= 0) {
        break;
      }
      CellItem item = this.getItem(i);
      item.refresh();
    }
  }

  void refreshAllItems() {
    int i = this.size();
    for (;;) {
      if (i-- <= 0) {
        break;
      }
      CellItem item = this.getItem(i);
      item.refreshAll();
    }
  }

  void rebuild() {
    this.cellFormat.rebuild();
    if (isRoot()) {
      this.textCell.rebuild();
      this.borders.rebuild();
    }
  }

  final CellEnvironment getSheet() {
    return owner.environment;
  }

  public CellStore getStore() {
    return store;
  }

  /** The range is enabled while its chart is. */
  public boolean isEnabled() {
    return getSheet().enabled;
  }

  final ChartPlot getOwnerSheet() {
    return owner;
  }

  final BandMetrics getTextRange() {
    return getTextCell().content;
  }

  final BandMetrics getFormatRange() {
    return getFormatCell().content;
  }

  final BandMetrics getBorderRange() {
    return getBorderCell().content;
  }

  /** Extreme item value over all ranges of the owning plot. */
  double plotValueExtreme(boolean min, boolean text) {
    // Folds every range of the owning plot, starting from ChartValidator.infinity(min); only this
    // plot-wide result is clamped, not each range's value. With min false and range maxima 4 and
    // 9, the result is clampInfinite(max(9, max(4, seed))).
    int c = owner.getRangeCount();
    double value = ChartValidator.infinity(min);
    for (int i = 0; i < c; i++) {
      double judge = owner.getRange(i).valueExtreme(min, text);
      value = min ? Math.min(judge, value) : Math.max(judge, value);
    }
    return ChartValidator.clampInfinite(value);
  }

  private double valueExtreme(boolean min, boolean text) {
    // Returns the raw fold without clamping, so plotValueExtreme can combine ranges before
    // clamping once.
    double value = ChartValidator.infinity(min);
    int c = this.size();
    for (int i = 0; i < c; i++) {
      CellItem item = this.getItem(i);
      double judge = item.valueExtreme(min, text);
      value = min ? Math.min(judge, value) : Math.max(judge, value);
    }
    return value;
  }

  double categoryExtreme(boolean min, boolean text) {
    double value = ChartValidator.infinity(min);
    int c = this.size();
    for (int i = 0; i < c; i++) {
      CellItem item = this.getItem(i);
      double judge = item.categoryExtreme(min, text);
      value = min ? Math.min(judge, value) : Math.max(judge, value);
    }
    return ChartValidator.clampInfinite(value);
  }

  double areaExtreme(boolean area) {
    // The one flag picks both the seed and the fold: true folds with Math.min, false with
    // Math.max.
    double value = ChartValidator.infinity(area);
    int c = this.size();
    for (int i = 0; i < c; i++) {
      CellItem item = this.getItem(i);
      double judge = item.areaExtreme(area);
      value = area ? Math.min(judge, value) : Math.max(judge, value);
    }
    return ChartValidator.clampInfinite(value);
  }

  void setDeleteZero(boolean deleteZero) {
    int c = this.size();
    for (int i = 0; i < c; i++) {
      CellItem item = this.getItem(i);
      item.setDeleteZero(deleteZero);
    }
  }

  void resetItems() {
    // Cells are reset first, then every item is dropped.
    this.cellFormat.reset();
    if (isRoot()) {
      this.textCell.reset();
      this.borders.reset();
    }
    this.items.clear();
  }

  boolean isAllLocked() {
    // Starts from the format cell's lock; a root range also needs the text and border locks, and a
    // false result skips those checks.
    boolean result = this.cellFormat.model.lock.isLocked();
    if (result && isRoot()) {
      result = this.textCell.model.lock.isLocked();
      result = result && this.borders.model.lock.isLocked();
    }
    return result;
  }

  public boolean isRoot() {
    return flags == 0;
  }

  boolean isTextAligned() {
    return getTextCell().isAligned();
  }

  void compactItems() {
    // Walks backwards so removing index i shifts only items already visited; shrink then releases
    // spare capacity.
    int i = this.size();
    for (;;) {
      if (i-- <= 0) {
        break;
      }
      CellItem item = this.getItem(i);
      if (item.isUnused()) {
        items.remove(i, 1);
      }
    }
    this.items.shrink();
  }

  void removeRow(CellRows type) {
    // size() is read on each pass, and the loop stops at the first item that reports it held the
    // row.
    for (int i = 0; i < size(); i++) {
      CellItem item = getItem(i);
      if (item.removeRow(type)) {
        return;
      }
    }
  }

  void setLocked(boolean delta) {
    this.cellFormat.model.lock.setLocked(delta);
    if (isRoot()) {
      this.textCell.model.lock.setLocked(delta);
      this.borders.model.lock.setLocked(delta);
    }
  }

  void invalidateCaches() {
    this.cellFormat.invalidate();
    if (isRoot()) {
      this.textCell.invalidate();
      this.borders.invalidate();
    }
  }

  void unlockRange() {
    // Metrics are updated while the models are still locked, and only then is each model unlocked.
    this.updateRanges();
    this.cellFormat.model.unlock();
    if (isRoot()) {
      this.textCell.model.unlock();
      this.borders.model.unlock();
    }
  }

  private void updateRanges() {
    // The text range is updated first only when not aligned; when aligned, updateFormatRange
    // updates it right after the format range.
    this.updateTextRange();
    this.updateBorderRange();
    this.updateFormatRange();
  }

  private void updateTextRange() {
    if (isRoot()) {
      if (!isTextAligned()) {
        getTextRange().update();
      }
    }
  }

  private void updateBorderRange() {
    // Runs only under auto layout, and only on a root range of a bordered plot.
    if (getSheet().isAutoLayout()) {
      if (this.owner.isBordered() && isRoot()) {
        getBorderRange().update();
      }
    }
  }

  void updateFormatRange() {
    // Called by updateRanges and also directly from within the package; skipped entirely unless
    // the sheet uses auto layout.
    if (getSheet().isAutoLayout()) {
      getFormatRange().update();
      if (isRoot() && isTextAligned()) {
        getTextRange().update();
      }
    }
  }

  void applyDelta(boolean delta) {
    // Cell borders are refreshed before the items are, in the same order changeType uses.
    if (isRoot()) {
      this.textCell.refreshBorders(delta);
      this.borders.refreshBorders(delta);
    }
    cellFormat.refreshBorders(delta);
    refreshItems();
    refreshAllItems();
  }

  void changeType(short oldType, short newType, boolean create, boolean remove) {
    // After the cells and items are told about the type change, each active row whose range index
    // equals flags is moved. When newType is 5, a non-tracker row goes to the type-0 item;
    // otherwise a row whose type differs goes to the newType item. For example, with newType 3 a
    // row of type 1 leaves its item and joins the item of type 3, created if needed. When remove
    // is set, items left unused are dropped afterwards.
    if (isRoot()) {
      this.textCell.onTypeChanged(oldType, newType, create);
      this.borders.onTypeChanged(oldType, newType, create);
    }
    cellFormat.onTypeChanged(oldType, newType, create);
    refreshItems();
    refreshAllItems();
    int c = owner.getRowCount();
    for (int i = 0; i < c; i++) {
      CellRows row = owner.getRow(i);
      if (row.isActive()) {
        if (row.getRangeIndex() == this.flags) {
          if (newType == 5) {
            if (!ChartValidator.isTrackerType(row.getType())) {
              this.removeRow(row);
              applyItem(row, (short) 0);
            }
          }
          else if (row.getType() != newType) {
            this.removeRow(row);
            applyItem(row, newType);
          }
        }
      }
    }
    if (remove) {
      this.compactItems();
    }
  }

  boolean hasAnyModified() {
    // Stops at the first modified item; an empty range gives false.
    int c = this.size();
    for (int i = 0; i < c; i++) {
      CellItem item = this.getItem(i);
      if (item.isModified()) {
        return true;
      }
    }
    return false;
  }

  public boolean isBordered() {
    return getOwnerSheet().isBordered();
  }

  /** Adds an item to this range. */
  public void addItem(CellItem item) {
    // Appends without sorting or checking for duplicates, unlike getItemByType.
    items.add((Object) item);
  }

  /** The axes of this axis group as the chart XML reader fills them; made on first use. */
  private Axis categoryAxis;
  private Axis valueAxis;
  private Axis seriesAxis;
  /**
   * Starts true for every range and is not tied to flags.
   */
  private boolean primary = true;

  private Axis newAxis(short axisType) {
    // Passes flags as the group index and 1 for the root range, 2 otherwise; owner must be a
    // PlotArea or the cast fails.
    return new Axis((PlotArea) owner, flags, (short) (flags == 0 ? 1 : 2), axisType);
  }

  public Axis getCategoryAxis() {
    // Made on first call and cached, as are the value and series axes.
    if (categoryAxis == null) {
      categoryAxis = newAxis((short) 0);
    }
    return categoryAxis;
  }

  public Axis getValueAxis() {
    if (valueAxis == null) {
      valueAxis = newAxis((short) 1);
    }
    return valueAxis;
  }

  public Axis getSeriesAxis() {
    if (seriesAxis == null) {
      seriesAxis = newAxis((short) 3);
    }
    return seriesAxis;
  }

  /** A new chart group of type on this axis group. */
  public ChartGroup createChartGroup(short type) {
    // The plot area builds the group; owner must be a PlotArea.
    return ((PlotArea) owner).addChartGroup(this, type);
  }

  public void addChartGroup(ChartGroup group) {
    // Compares by identity, so a group already present is not appended a second time.
    for (int i = 0; i < size(); i++) {
      if (getItem(i) == group) {
        return;
      }
    }
    addItem(group);
  }

  public boolean isPrimary() {
    return primary;
  }

  public void setPrimary(boolean primary) {
    this.primary = primary;
  }

  void applySortOrder(SortOrder sortOrder) {
    // The border cell takes no part in sort order, only the text cell (on the root) and the format
    // cell.
    if (isRoot()) {
      textCell.applySortOrder(sortOrder);
    }
    cellFormat.applySortOrder(sortOrder);
  }

  void collectRows(ArrayList rows) {
    // Root text cells are collected before format cells, so rows arrive in that order.
    if (isRoot()) {
      textCell.collectCells(rows);
    }
    cellFormat.collectCells(rows);
  }

  void registerSort(TrialSortedList toSort) {
    // Copies state in format, text, border order, unlike collectRows, which puts text first.
    cellFormat.copyState(toSort);
    if (isRoot()) {
      textCell.copyState(toSort);
      borders.copyState(toSort);
    }
  }

  public CellItem getItem(int i) {
    // Throws ClassCastException if the stored node is not a CellItem.
    return (CellItem) items.get(i);
  }

  /** Get CellItem according to type, create if necessary. */
  public CellItem getItemByType(short type) {
    // Type 5 is stored under 0; a new item is initialised, typed, added and then sorted, so
    // indices of existing items may shift.
    if (type == 5) {
      type = 0;
    }
    CellItem found = null;
    int c = size();
    for (int i = 0; i < c; i++) {
      CellItem item = getItem(i);
      if (item.getType() == type) {
        found = item;
        break;
      }
    }
    if (found == null) {
      found = new CellItem(this);
      found.init();
      found.setType(type);
      items.add((Object) found);
      items.sort();
    }
    return found;
  }

  /**
   * The axes of this range as its cells: the text cell is the X (category) axis and the border
   * cell the Z (series) axis, both only on the root range (a secondary range gives the root's X
   * axis); the format cell is the Y (value) axis.
   */
  public boolean hasXAxis() {
    // Reads the field directly, so a non-root range reports no X axis even though getXAxis returns
    // the owner's cell.
    return textCell != null;
  }

  public boolean hasZAxis() {
    return borders != null;
  }

  public CellBase getXAxis() {
    return getTextCell();
  }

  public CellBase getYAxis() {
    return cellFormat;
  }

  public CellBase getZAxis() {
    return borders;
  }

  /**
   * Category extreme for the text (X) cell: max false gives the smallest value, true the largest.
   */
  double getValue(boolean max, boolean text) {
    // The flag is inverted: max true passes min false, so categoryExtreme folds with Math.max.
    return categoryExtreme(!max, text);
  }

  /** Value extreme over the whole plot for the format (Y) cell, read as getValue. */
  double getTextValue(boolean max, boolean text) {
    // Inverts the flag as getValue does, but folds over every range of the plot.
    return plotValueExtreme(!max, text);
  }

  /** True when the range holds no items. */
  boolean isBlank() {
    return hasNoItems();
  }

  /** The axis the chart XML reader fills for the given axis cell of this range. */
  Axis axisOf(CellBase cell) {
    // Matched by identity; the format cell, null and any other cell all map to the value axis.
    if (cell != null && cell == textCell) {
      return getCategoryAxis();
    }
    if (cell != null && cell == borders) {
      return getSeriesAxis();
    }
    return getValueAxis();
  }

}
