/*
 * Gives each subclass instance a fixed slot index, then lazily creates and caches one value per
 * CellContext in that slot.
 */
package com.mirafen.core;

public abstract class ContextSlot {
    private int slotId = CellContext.nextSlotIndex();

    protected ContextSlot() {
    }

    public final Object valueFor(CellContext context) {
        Object value = context.getSlot(slotId);

        if (value == null) {
            value = context.setSlot(slotId, create(context));
        }

        return value;
    }

    protected abstract Object create(CellContext context);
}
