package com.mirafen.n.biffwriter;

import com.mirafen.core.CellSink;
import com.mirafen.core.Copyable;
import com.mirafen.core.EvalContext;
import com.mirafen.core.ObjectStore;

/**
 * Ordered list of the pivot area selections of a style; each selection carries its format record
 * as attachment. Autoformat rules ({@link FormatBase}) fill it in their constructors.
 */
public class StyleBase extends ObjectStore {

    public StyleBase() {
        super(Selection.class);
    }

    /**
     * A new, empty style of the same kind for copying; {@link #applyFormat} fills it.
     */
    protected Copyable createFormat(EvalContext evalContext) {
        return new StyleBase();
    }

    /**
     * Takes over the selections of the given style.
     */
    protected void applyFormat(CellSink value, EvalContext evalContext) {
        copyFrom(value, evalContext);
    }

    @Override
    public Copyable newInstance(EvalContext context) {
        return createFormat(context);
    }

    @Override
    public void copy(CellSink source, EvalContext context) {
        applyFormat(source, context);
    }

    @Override
    public Selection get(int index) {
        return (Selection) super.get(index);
    }

    protected void addSelection(Selection selection) {
        add(selection);
    }

    /**
     * A style is valid while the target of every targeted selection still resolves.
     */
    public boolean isValid() {
        for (int i = 0; i < size(); i++) {
            Selection selection = get(i);
            if (selection.getTarget() != null && selection.resolveTarget() == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * A style is complete when every selection has its format attached.
     */
    public boolean isComplete() {
        for (int i = 0; i < size(); i++) {
            if (get(i).getAttachment() == null) {
                return false;
            }
        }
        return true;
    }

    /** Where the style's formats go relative to the table; a plain list has no placement. */
    public FormatBase.Placement getPlacement() {
        return FormatBase.Placement.NONE;
    }

    /**
     * Slot of one sheet record in the range list: it adds a default selection of the record and
     * keeps it.
     */
    public class RangeSlot {
        private final Selection selection;

        public RangeSlot(SheetRecord record) {
            selection = Selection.createDefault(record);
            add(selection);
        }

        public Selection getSelection() {
            return selection;
        }
    }
}
