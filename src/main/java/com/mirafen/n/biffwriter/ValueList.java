package com.mirafen.n.biffwriter;

import com.mirafen.core.Copyable;
import com.mirafen.core.EvalContext;
import com.mirafen.core.TextBuffer;

/**
 * Holds text through TextValue plus an ordered list of further values. Indexes passed to get are
 * positions in that list.
 */
public class ValueList extends TextValue {
    private final ValueArray values;

    protected Value get(int index) {
        return this.values.valueAt(index);
    }

    protected void add(Value value) {
        this.values.add(value);
    }

    protected int size() {
        return this.values.size();
    }

    protected ValueList(TextBuffer text) {
        super(text);
        this.values = new ValueArray();
    }

    @Override
    public Copyable createInstance(EvalContext context) {
        // The new instance gets only the text. The listed values are filled in later by copyState.
        return new ValueList(this.getText());
    }

    @Override
    public void copyState(com.mirafen.core.CellSink source, EvalContext context) {
        ValueList other = (ValueList) source;
        super.copyState(source, context);
        // Superclass state is copied before the values list is rebuilt from the source's list
        // under the same context.
        this.values.copyFrom(other.values, context);
    }
}
