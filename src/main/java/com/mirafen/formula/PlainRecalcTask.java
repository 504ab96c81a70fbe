/*
 * Marks each engine node, last to first, as owned when its owner is this task's workbook, then
 * resets all items before the base flush.
 */
package com.mirafen.formula;

import com.mirafen.sheet.Workbook;

public class PlainRecalcTask extends RecalcTask {
    public PlainRecalcTask(Workbook sheet) {
        super(sheet);
    }

    @Override
    protected void finish(SheetEngine engine) {
        int i = engine.getItemCount();

        CellNode node;
        while(i-- > 0) {
            node = engine.getNode(i);
            node.setOwned(node.owner == this.sheet);
        }

        this.resetItems(engine);
        super.finish(engine);
    }
}
