/*
 * Compares two rows of sheet cells column by column over this comparator's column span, returning
 * the first non-zero cell comparison.
 */
package com.mirafen.formula;

import com.mirafen.core.Composite;
import com.mirafen.core.Evaluation;
import com.mirafen.core.CellSink;
import com.mirafen.sheet.CellData;

public class RangeComparator extends Composite
{
    com.mirafen.sheet.Cell sheet;
    int row;
    int startColumn;
    int endColumn;

    public RangeComparator(final com.mirafen.sheet.Cell sheet, final int row, final int startColumn, final int endColumn)
    {
        this.sheet = sheet;
        this.row = row;
        this.startColumn = startColumn;
        this.endColumn = endColumn;
    }

    @Override
    public int compare(final CellSink value, final Evaluation collateinfo)
    {
        final int n = this.endColumn - this.startColumn + 1;
        // The other value must be a RangeComparator; its own column bounds are ignored and only
        // its sheet and row are read.
        final RangeComparator rangeComparator = (RangeComparator) value;
        for (int i = this.startColumn; i < this.startColumn + n; ++i) {
            final CellData data = this.sheet.getCell(this.row, i);
            final CellData otherData = rangeComparator.sheet.getCell(rangeComparator.row, i);
            // The same object on both sides, including two absent cells, counts as equal and moves
            // on.
            if (data != otherData) {
                // An absent cell on either side returns -1.
                if (data == null || otherData == null) {
                    return -1;
                }

                final int compare = data.compare(otherData, collateinfo);
                if (compare != 0) {
                    return compare;
                }
            }
        }
        return 0;
    }
}
