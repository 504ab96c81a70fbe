/*
 * Walks the objects of a Cell source in three phases, resuming where the last call stopped. reset
 * must run first, because it sets the source and primes every index. advance then returns active
 * sheet items, sheet by sheet up to lastSheet. Unless skipFloating is set, it next returns the
 * non-null first and second references of each drawing record. Last come the non-null items of
 * each cell model's format object. getCurrent holds the last object found. getCurrentItem is set
 * only during the sheet phase.
 */
package com.mirafen.sheet;

import com.mirafen.core2.CellModel;

/**
 * Advances over the items of a source: the items of its sheets, the records of its drawings and the objects of its
 * cell models.
 */
public final class ObjectIterator {

  private Cell source;

  private boolean skipFloating;

  // worksheet cells in sheet items

  private int lastSheet = -1;

  private int lastItem = -1;

  private int sheet;

  private int item;

  private SheetItemList sheetItems;

  // drawings

  private int drawingCount = -1;

  private int objectCount = -1;

  private int drawingIndex;

  private int objectIndex;

  private int slotIndex;

  private DrawingLayer drawing;

  private ConditionFormatRecord condition;

  // cell format objects

  private int cellSheetCount = -1;

  private int cellCount = -1;

  private int cellSheet;

  private int cellIndex;

  private EmbeddedObject cells;

  // whichever item we most recently found

  private RefHolder current;

  private CellData currentItem;

  public RefHolder getCurrent() {
    return current;
  }

  public CellData getCurrentItem() {
    return currentItem;
  }

  public int getSheetIndex() {
    return sheet;
  }

  public int getItemIndex() {
    return item;
  }

  /**
   * Index -1 makes the first step of each phase load its first container. slotIndex 2 makes the
   * first record step move straight to a record. Returns whether any object was found at all.
   */
  public boolean reset(Cell source, boolean skipFloating) {

    this.source = source;

    this.skipFloating = skipFloating;

    item = -1;
    lastItem = -1;
    sheet = -1;
    lastSheet = this.source.getLastSheet();

    drawingIndex = -1;
    drawingCount = this.source.getDrawingCount();
    objectIndex = -1;
    objectCount = -1;
    slotIndex = 2;

    cellSheet = -1;
    cellSheetCount = source.hasCellModels() ? source.getCellModels().getCount() : 0;
    cellIndex = -1;
    cellCount = -1;

    return advance();
  }

  public boolean advance() {

    // Once sheet passes lastSheet this phase is skipped on later calls. If a sheet's list is null,
    // item stays above the old lastItem, so the next pass moves on to the following sheet.
    if (sheet <= lastSheet) {
      for (;;) {
        item++;
        if (item > lastItem) {
          sheet++;
          if (sheet > lastSheet) {
            break;
          }
          sheetItems = source.getSheetItems(sheet);
          if (sheetItems != null) {
            lastItem = (sheetItems.getItemCount() - 1);
            item = -1;
          }
          continue;
        }
        CellData currentItem = sheetItems.getItem(item);
        if (currentItem != null && currentItem.isActive()) {
          this.currentItem = currentItem;
          // The cast requires every active sheet item to also be a RefHolder, or it throws
          // ClassCastException.
          this.current = (RefHolder) currentItem;
          return true;
        }
      }
    }
    // From here on getCurrentItem returns null, since only the sheet phase sets it.
    this.currentItem = null;

    if (!skipFloating) {

      if (drawingIndex < drawingCount) {
        for (;;) {

          if (objectIndex < objectCount) {

            // A loaded record sets slotIndex to 0. Steps then give 1, which yields first, then 2,
            // which yields second, then 3, which moves to the next record. A null record leaves
            // slotIndex above 2, so it is skipped. Null references are passed over.
            for (;;) {
              slotIndex++;
              if (slotIndex > 2) {
                objectIndex++;
                if (objectIndex < objectCount) {
                  condition = drawing.getRecord(objectIndex);
                  if (condition != null) {
                    slotIndex = 0;
                  }
                  continue;
                }
                break;
              }
              RefHolder select = slotIndex != 1 ? condition.second : condition.first;
              if (select != null) {
                current = select;
                return true;
              }
            }
          }

          drawingIndex++;
          if (drawingIndex < drawingCount) {
            drawing = source.getDrawing(drawingIndex);
            if (drawing != null) {
              objectCount = drawing.getRecordCount();
              objectIndex = -1;
              slotIndex = 2;
            }
            continue;
          }
          break;
        }
      }

      // Once cellSheet reaches cellSheetCount, this phase and the method return false on every
      // later call.
      if (cellSheet < cellSheetCount) {
        for (;;) {
          cellIndex++;
          if (cellIndex < cellCount) {
            RefHolder next = cells.getItem(cellIndex);
            if (next != null) {
              current = next;
              return true;
            }
            continue;
          }
          cellSheet++;
          if (cellSheet >= cellSheetCount) {
            break;
          }
          CellModel cellModel = source.getCellModels().getModel(cellSheet);
          if (cellModel != null) {
            cells = cellModel.format;
            if (cells != null) {
              cellCount = cells.getItemCount();
              cellIndex = -1;
            }
          }
        }
      }

    }

    return false;
  }

}
