/*
 * Abstract base for writers that put HTML for a cell model and drawing state into a StringWriter.
 * writeHeader does nothing unless it is overridden. A static helper turns a cell model's anchor
 * into a comma-separated position string.
 */
package com.mirafen.sheet;

import com.mirafen.border.Rectangle2;
import com.mirafen.core2.CellModel;

import java.io.StringWriter;

public abstract class PageSetupExporter {
  public PageSetupExporter() {
  }

  public abstract void write(StringWriter html, CellModel controlModel,
      DrawingState drawingState);

  public void writeHeader(StringWriter html) {

  }

  public static String formatPageSetup(CellModel cellModel) {

    // getContentRef must hold an ObjectAnchor and workbook must hold an ObjectModel, or these
    // casts throw ClassCastException.
    ObjectAnchor anchor = ((ObjectAnchor) cellModel.getContentRef());

    int anchorRow1 = anchor.getRow1();
    int anchorRow2 = anchor.getRow2();
    int anchorColumn1 = anchor.getColumn1();
    int anchorColumn2 = anchor.getColumn2();
    Rectangle2 pageSetupRect = new Rectangle2();
    ObjectModel objModel = (ObjectModel) cellModel.workbook;
    objModel.getAnchorBounds(anchor, pageSetupRect);
    // Each bound is divided by 1440, times 96, and truncated. It is then scaled by the offset over
    // 1024 for columns or over 256 for rows. For example, left 2880 gives 192, and an offset of
    // 512 gives 96.
    int pageSetupX1 = (int) ((anchor.firstColumnOffset / 1024.0) * ((int) (((double) pageSetupRect.left / 1440.0) * 96)));
    int pageSetupX2 = (int) ((anchor.lastColumnOffset / 1024.0) * ((int) (((double) pageSetupRect.right / 1440.0) * 96)));

    int pageSetupY1 = (int) ((anchor.firstRowOffset / 256.0) * ((int) (((double) pageSetupRect.top / 1440.0) * 96)));
    int pageSetupY2 = (int) ((anchor.lastRowOffset / 256.0) * ((int) (((double) pageSetupRect.bottom / 1440.0) * 96)));

    // Order is column1, x1, row1, y1, column2, x2, row2, y2.
    return anchorColumn1 + ", " + pageSetupX1 + ", " + anchorRow1 + ", " + pageSetupY1 + ", " + anchorColumn2 + ", "
        + pageSetupX2 + ", " + anchorRow2 + ", " + pageSetupY2;
  }
}
