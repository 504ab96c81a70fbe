package com.mirafen.formula;

import com.mirafen.sheet.CellData;
import com.mirafen.sheet.CellRange;
import com.mirafen.sheet.Grid;
import com.mirafen.sheet.Spreadsheet;
import com.mirafen.sheet.Workbook;

/** The values of a sheet's used range as a grid (the engine hands it out as a sheet.Grid). */
public class CellGrid extends com.mirafen.core.CellGrid implements Grid {

    /** The values of the used range of the book's first sheet. */
    public static Grid create(Workbook book) {
        return from(book.getSheetCount() == 0 ? null : book.getSheet(0));
    }

    /** The values of the used range of the first sheet of the selection. */
    public static Grid create(Workbook book, Spreadsheet selection) {
        com.mirafen.sheet.Cell sheet = selection.getCell(0);
        return from(sheet != null ? sheet : book.getSheetCount() == 0 ? null : book.getSheet(0));
    }

    static CellGrid from(com.mirafen.sheet.Cell sheet) {
        CellGrid grid = new CellGrid();
        if (sheet == null) {
            return grid;
        }
        CellRange used = new CellRange();
        sheet.getUsedRange(used);
        int rows = used.getBottom() - used.getTop() + 1;
        int cols = used.getRight() - used.getLeft() + 1;
        if (rows <= 0 || cols <= 0) {
            return grid;
        }
        grid.resize(rows, cols);
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                CellData data = sheet.getCell(used.getTop() + r, used.getLeft() + c);
                if (data == null) {
                    grid.getCell(r, c).setEmpty();
                } else {
                    grid.getCell(r, c).assign(data);
                }
            }
        }
        return grid;
    }
}
