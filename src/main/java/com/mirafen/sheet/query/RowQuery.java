package com.mirafen.sheet.query;

import com.mirafen.CellException;
import com.mirafen.core.TextBuffer;
import com.mirafen.formula.CriteriaMatcher;
import com.mirafen.sheet.Cell;
import com.mirafen.sheet.CellData;
import com.mirafen.sheet.CellRange;
import com.mirafen.sheet.FormulaRenderer;

/**
 * A query over the rows of a database range: the first row of the target range holds the field
 * labels, the rows below it are the records. The source range holds the criteria: a label row
 * and one or more rows of values or comparisons (">=2", read as COUNTIF reads its criteria); a
 * record matches when, for some criteria row, its value in the column of the same label meets
 * every non-empty criteria cell of that row. The matched rows are
 * handed to {@link #applyRows}. Ranges keep rows in left/right and columns in top/bottom.
 */
public class RowQuery
{
    private final FormulaRenderer sourceCells = new FormulaRenderer();
    private final FormulaRenderer targetCells = new FormulaRenderer();
    private String label = "";
    private String formula = "";
    private int labelIndex = -1;
    private int[] matchedRows = new int[0];
    private int matchedCount;

    /** The criteria range. */
    public FormulaRenderer getSourceCells()
    {
        return sourceCells;
    }

    /** The database range. */
    public FormulaRenderer getTargetCells()
    {
        return targetCells;
    }

    public void setLabel(String label)
    {
        this.label = label;
    }

    public String getLabel()
    {
        return label;
    }

    public void setFormula(String formula)
    {
        this.formula = formula;
    }

    public String getFormula()
    {
        return formula;
    }

    /** Sets the column of the field the query reads; returns it (-1 for none). */
    public int setLabelIndex(int index)
    {
        labelIndex = index;
        return index;
    }

    public int getColumnIndex()
    {
        return labelIndex;
    }

    /**
     * The column of the range whose label (in the range's first row) equals text, ignoring case,
     * or -1.
     */
    public int matchIndex(TextBuffer text, Cell sheet, CellRange range)
    {
        String wanted = text != null ? text.toString() : "";
        for (int col = range.getTop(); col <= range.getBottom(); col++) {
            CellData data = sheet.getCell(range.getLeft(), col);
            if (data != null && data.isText() && data.text.toString().equalsIgnoreCase(wanted))
                return col;
        }
        return -1;
    }

    /**
     * Finds the records of the database range that match the criteria and passes them to
     * applyRows. Without criteria every record matches.
     */
    public void run() throws CellException
    {
        Cell sheet = targetCells.sheet;
        CellRange data = targetCells.getRange(0);
        int[] rows = new int[Math.max(0, data.getRight() - data.getLeft())];
        int n = 0;
        CriteriaMatcher matcher = new CriteriaMatcher(sheet.getWorkbook().getContext());
        for (int row = data.getLeft() + 1; row <= data.getRight(); row++) {
            if (matches(sheet, data, row, matcher))
                rows[n++] = row;
        }
        applyRows(n, rows);
    }

    private boolean matches(Cell sheet, CellRange data, int row, CriteriaMatcher matcher)
    {
        if (sourceCells.size() == 0)
            return true;
        Cell criteriaSheet = sourceCells.sheet != null ? sourceCells.sheet : sheet;
        CellRange criteria = sourceCells.getRange(0);
        for (int c = criteria.getLeft() + 1; c <= criteria.getRight(); c++) {
            boolean all = true;
            for (int col = criteria.getTop(); col <= criteria.getBottom() && all; col++) {
                CellData wanted = criteriaSheet.getCell(c, col);
                if (wanted == null || wanted.isEmpty())
                    continue;
                CellData name = criteriaSheet.getCell(criteria.getLeft(), col);
                int field = name != null && name.isText() ? matchIndex(name.text, sheet, data) : -1;
                CellData value = field >= 0 ? sheet.getCell(row, field) : null;
                if (wanted.isError()) {
                    all = value != null && value.equalsValue(wanted);
                } else {
                    matcher.setCriteria(wanted);
                    all = matcher.matches(value, sheet.strictTypeMatch);
                }
            }
            if (all)
                return true;
        }
        return false;
    }

    /**
     * Receives the n matched rows (in rows[0..n-1]); this keeps them for
     * {@link #getMatchedRow}. Subclasses compute their results from them.
     */
    public void applyRows(int n, int[] rows) throws CellException
    {
        matchedRows = rows.clone();
        matchedCount = n;
    }

    public int getMatchedCount()
    {
        return matchedCount;
    }

    public int getMatchedRow(int i)
    {
        return matchedRows[i];
    }
}
