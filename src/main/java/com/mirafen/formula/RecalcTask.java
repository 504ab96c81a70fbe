/*
 * Runs a recalculation as a pair of engine snapshots. init flushes the workbook's engine and
 * copies it into a scratch engine, then runs the subclass's finish hook on the engine itself and
 * records every linked cell with its formula. Each step prepares a fresh snapshot and record the
 * same way; commitNext then copies the previous snapshot back into the engine and reassigns the
 * recorded formulas before keeping the fresh pair. Both recalculate and execute run a step under
 * the host's lock.
 */
package com.mirafen.formula;

import com.mirafen.model.CellIterator;
import com.mirafen.model.Recalculable;
import com.mirafen.sheet.RefHolder;
import com.mirafen.model.RefTarget;
import com.mirafen.sheet.Spreadsheet;
import com.mirafen.sheet.Workbook;

public abstract class RecalcTask implements Recalculable {
    Workbook sheet;
    SheetEngine context;
    Spreadsheet ranges;
    SheetEngine scratch;
    Link undoChain;
    SheetEngine nextScratch;
    Link nextUndoChain;

    public static RecalcTask create(Workbook sheet) {
        return new PlainRecalcTask(sheet);
    }

    public static RecalcTask create(Workbook sheet, Spreadsheet ranges) {
        return new ConditionalRecalcTask(sheet, ranges);
    }

    protected RecalcTask(Workbook sheet, Spreadsheet ranges) {
        this.init(sheet, ranges);
    }

    protected RecalcTask(Workbook sheet) {
        Spreadsheet ranges = new Spreadsheet(sheet.getContext());

        // The loop body is empty: the update clause hands each of the workbook's expressions, last
        // index first, to the new spreadsheet.
        for (int i = sheet.getExpressionCount(); i-- > 0; ranges.setActiveExpression(sheet.getExpression(i))) {
        }

        this.init(sheet, ranges);
    }

    private void init(Workbook sheet, Spreadsheet ranges) {
        this.sheet = sheet;
        this.ranges = ranges;
        this.context = (SheetEngine)sheet.getEngine();
        this.context.flushAll();
        this.scratch = new SheetEngine();
        this.scratch.initTypeTables();
        this.undoChain = this.buildUndoChain(this.scratch, this.context);
    }

    protected void resetItems(SheetEngine engine) {
        int i = engine.getItemCount();

        while(i-- > 0) {
            engine.getItem(i).reset();
        }

    }

    @Override
    public void begin() {
    }

    @Override
    public String label() {
        return null;
    }

    @Override
    public void recalculate() {
        // The lock is released in finally, also when step throws.
        this.context.host.lockCurrent();

        try {
            this.step();
            return;
        } finally {
            this.context.host.unlockCurrent();
        }

    }

    @Override
    public void prepareNext() {
        this.nextScratch = new SheetEngine();
        this.nextScratch.initTypeTables();
        this.context.flushAll();
        this.nextUndoChain = this.buildUndoChain(this.nextScratch, this.context);
    }

    @Override
    public void commitNext() {
        // The engine is overwritten with the older snapshot, so prepareNext must run first;
        // otherwise the current pair becomes null afterwards.
        restoreUndo(this.context, this.scratch, this.undoChain);
        this.scratch = this.nextScratch;
        this.undoChain = this.nextUndoChain;
        this.nextScratch = null;
        this.nextUndoChain = null;
    }

    @Override
    public void discardNext() {
        // Drops the prepared pair without touching the engine or the current pair.
        this.nextScratch = null;
        this.nextUndoChain = null;
    }

    protected void step() {
        this.prepareNext();
        this.commitNext();
    }

    @Override
    public void execute() {
        this.context.host.lockCurrent();

        try {
            this.step();
            return;
        } finally {
            this.context.host.unlockCurrent();
        }

    }

    protected void finish(SheetEngine engine) {
        engine.flushAll();
    }

    protected Link buildUndoChain(SheetEngine target, SheetEngine source) {
        // The copy is taken before finish runs, so the snapshot holds the engine as it was before
        // the subclass hook.
        target.copy(source, new FlagState(false));
        this.finish(source);
        Link chain = null;
        CellIterator cells = source.getCells();
        if (cells.start(false)) {
            do {
                RefHolder h = cells.current();
                if (h != null) {
                    RefTarget t = h.getValue();
                    if (t != null && t.isLinked()) {
                        // Links are prepended, so the chain lists cells in reverse walk order;
                        // each linked target must be a Formula, since the link casts it.
                        chain = new Link(h, chain);
                    }
                }
            } while(cells.advance());
        }

        return chain;
    }

    protected void restoreUndo(SheetEngine target, SheetEngine source, Link chain) {
        // Restoring uses the sealed flag state, and taking snapshots uses the frozen one.
        target.copy(source, new FlagState(true));

        for(Link link = chain; link != null; link = link.next) {
            link.apply();
        }

    }

    @Override
    public void handleEvent(boolean release, boolean first, boolean last, short code) throws InterruptedException {
        // On release, every formula recorded in the current chain is disposed; the prepared chain
        // is not touched.
        if (release) {
            Link l = this.undoChain;

            while(l != null) {
                l.release();
                l = l.next;
            }
        }

    }

    /**
     * isFrozen and isSealed always return opposite values, chosen by the constructor flag.
     */
    protected static class FlagState extends com.mirafen.core.EvalContext {
        private boolean flag;

        @Override
        public boolean isFrozen() {
            return !this.flag;
        }

        @Override
        public boolean isSealed() {
            return this.flag;
        }

        protected FlagState(boolean flag) {
            this.flag = flag;
        }
    }

    protected final class Link {
        RefHolder cell;
        Formula value;
        Link next;

        public void apply() {
            this.cell.setValue(this.value);
        }

        public void release() {
            if (this.value != null) {
                this.value.dispose();
            }

        }

        public Link(RefHolder cell, Link next) {
            this.cell = cell;
            this.value = (Formula)cell.getValue();
            this.next = next;
        }
    }
}
