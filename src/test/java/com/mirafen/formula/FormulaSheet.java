package com.mirafen.formula;

import com.mirafen.core.CellContext;
import com.mirafen.sheet.Cell;
import com.mirafen.sheet.Workbook;

/**
 * The workbook the formula tests calculate on, below the view: one sheet with A1:A6 = 3, 1, 4, 1,
 * 5, 9 and B1:B6 = 2, 7, 1, 8, 2, 8; a formula is entered in column J and read back after recalc.
 */
abstract class FormulaSheet {
    final Workbook book = new Workbook(new CellContext());
    final Cell sheet;

    FormulaSheet() {
        book.insertSheets(0, 1);
        sheet = book.getSheet(0);
        double[] a = {3, 1, 4, 1, 5, 9}, b = {2, 7, 1, 8, 2, 8};
        for (int i = 0; i < 6; i++) {
            sheet.setNumber(i, 0, a[i]);
            sheet.setNumber(i, 1, b[i]);
        }
    }

    /** The number the formula gives in the row's cell of column J. */
    double value(int row, String formula) throws Exception {
        sheet.setFormula(row, 9, formula);
        book.recalc();
        return sheet.getNumber(row, 9);
    }

    double value(String formula) throws Exception {
        return value(9, formula);
    }

    /** The text the formula gives in J10. */
    String text(String formula) throws Exception {
        value(formula);
        return sheet.getText(9, 9);
    }
}
