/*
 * Gathers the totals for the database statistics: applyRows receives the supplied rows, picks a
 * column from the field, and folds each row's cell into counts, sums, extremes and a product,
 * recording the first error in the result cell. configure must be called before a run for this
 * gathering, and the range setters define which cells are read. Without a configured context,
 * applyRows keeps the RowQuery behaviour.
 */
package com.mirafen.formula;

import com.mirafen.CellException;
import com.mirafen.core.CellValue;
import com.mirafen.sheet.CellData;
import com.mirafen.sheet.CellRange;
import com.mirafen.sheet.FormulaRenderer;
import com.mirafen.sheet.query.RowQuery;

public class StatisticsAccumulator extends RowQuery
{
    /**
     * countAll counts numbers only; countNumeric adds booleans and text under alternate;
     * countValues counts every present cell, errors included.
     */
    double countAll;
    double countNumeric;
    double countValues;
    double maxValue;
    double minValue;
    /**
     * sum adds booleans as 1 or 0, sumNumeric numbers only.
     */
    double sum;
    double sumNumeric;
    double sumSquares;
    double product;
    /**
     * Number of rows passed to the last applyRows.
     */
    double argumentCount;
    EvalContext context;
    /**
     * Copy of the first row's cell in the chosen column, cleared when that cell is absent.
     */
    CellValue values;
    EvalContext evalContext;
    Cell resultCell;
    Cell criteriaCell;

    public StatisticsAccumulator()
    {
        this.context = null;
        this.values = new CellValue();
    }

    StatisticsAccumulator(final EvalContext context)
    {
        this();
        this.context = context;
    }

    void configure(final EvalContext evalContext, final Cell resultCell, final Cell criteriaCell)
    {
        this.evalContext = evalContext;
        this.resultCell = resultCell;
        this.criteriaCell = criteriaCell;
    }

    @Override
    public void applyRows(final int n, final int[] rows)
            throws CellException
    {
        if (this.evalContext == null) {
            super.applyRows(n, rows);
            return;
        }

        this.argumentCount = n;
        this.resultCell.setNumber(0.0);
        this.countAll = 0.0;
        this.countNumeric = 0.0;
        this.countValues = 0.0;
        // Extremes start at the widest double values so the first value seen replaces both.
        this.maxValue = -1.7976931348623157E308;
        this.minValue = Double.MAX_VALUE;
        this.sum = 0.0;
        this.sumNumeric = 0.0;
        this.sumSquares = 0.0;
        this.product = 1.0;
        final CellRange range = this.getTargetCells().getRange(0);
        final com.mirafen.sheet.Cell sheet = this.getTargetCells().sheet;
        final int top = range.getTop();
        final int bottom = range.getBottom();
        // Without a field no column is read: every row counts for countNumeric and countValues.
        if (this.criteriaCell == null) {
            this.countNumeric = n;
            this.countValues = n;
            return;
        }

        // A numeric field k is a 1-based position from top: with top 3 and bottom 7, field 2
        // selects index 4 and field 6 gives error 3. A text field is matched against the range,
        // and no match or any other type gives error 3.
        if (this.criteriaCell.isNumber()) {
            final int n2 = (int) this.criteriaCell.number;
            if (n2 < 1 || n2 > bottom - top + 1) {
                this.resultCell.setError((short) 3);
                return;
            }

            this.setLabelIndex(n2 + top - 1);
        } else if (!this.criteriaCell.isText() || this.setLabelIndex(this.matchIndex(this.criteriaCell.text, sheet, range)) == -1) {
            this.resultCell.setError((short) 3);
            return;
        }

        final int columnIndex = this.getColumnIndex();
        for (int i = 0; i < n; ++i) {
            final CellData data = sheet.getCell(rows[i], columnIndex);
            if (data == null) {
                // Absent cells add nothing to any total.
                if (i == 0) {
                    this.values.clear();
                }
            } else {
                if (i == 0) {
                    this.values.assign(data);
                }

                if (data.isNumber()) {
                    final double number = data.number;
                    ++this.countAll;
                    ++this.countNumeric;
                    ++this.countValues;
                    if (number > this.maxValue) {
                        this.maxValue = number;
                    }

                    if (number < this.minValue) {
                        this.minValue = number;
                    }

                    this.sum += number;
                    this.sumNumeric += number;
                    this.sumSquares += number * number;
                    this.product *= number;
                } else if (data.isBool()) {
                    ++this.countValues;
                    final double n3 = data.isTrue(this.evalContext.engine.host) ? 1.0 : 0.0;
                    if (n3 > this.maxValue) {
                        this.maxValue = n3;
                    }

                    if (n3 < this.minValue) {
                        this.minValue = n3;
                    }

                    if (this.evalContext.settings.alternate) {
                        ++this.countNumeric;
                    }

                    this.sum += n3;
                    this.product *= n3;
                } else if (data.isText()) {
                    ++this.countValues;
                    double n4 = 0.0;
                    if (n4 > this.maxValue) {
                        this.maxValue = n4;
                    }

                    if (n4 < this.minValue) {
                        this.minValue = n4;
                    }

                    if (this.evalContext.settings.alternate) {
                        ++this.countNumeric;
                    }

                    this.product = 0.0;
                } else if (data.isError()) {
                    ++this.countValues;
                    if (!this.resultCell.isError()) {
                        this.resultCell.setError(data.errorCode());
                    }
                }
            }
        }
    }

    public void setSourceRange(final FormulaRenderer l)
    {
        this.setLabel("");
        this.getSourceCells().assign(l);
    }

    public void setTargetRange(final FormulaRenderer l)
    {
        this.setFormula("");
        this.getTargetCells().assign(l);
    }
}
