/*
 * Applies each engine node, last to first, with whether its owner is this task's workbook and with
 * the task's ranges, then resets all items before the base flush.
 */
package com.mirafen.formula;

import com.mirafen.sheet.Spreadsheet;
import com.mirafen.sheet.Workbook;

public class ConditionalRecalcTask extends RecalcTask {
    public ConditionalRecalcTask(Workbook sheet, Spreadsheet ranges) {
        super(sheet, ranges);
    }

    @Override
    protected void finish(SheetEngine engine) {
        int i = engine.getItemCount();

        CellNode node;
        while(i-- > 0) {
            node = engine.getNode(i);
            node.apply(node.owner == this.sheet, this.ranges);
        }

        this.resetItems(engine);
        super.finish(engine);
    }
}
