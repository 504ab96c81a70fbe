package com.mirafen.formula;

/**
 * A formula that belongs to one engine: it shares the tokens of the formula it wraps and
 * compares equal only to formulas of the same engine.
 */
public class EntryWrapper extends Formula {
    final SheetEngine owner;
    final Formula wrapped;

    public EntryWrapper(SheetEngine owner, Formula wrapped) {
        this.owner = owner;
        this.wrapped = wrapped;
        this.head = wrapped.head;
        this.flags = wrapped.flags;
        this.slotIndex = wrapped.slotIndex;
        finish();
        addHash(System.identityHashCode(owner));
    }

    @Override
    public boolean matches(Formula other) {
        return other instanceof EntryWrapper && ((EntryWrapper) other).owner == owner && super.matches(other);
    }
}
