package com.mirafen.sheet;

/** A link between books (a chain) that the engine reports once it is made. */
public interface ChainEvent {
    /** Is told about every new chain. */
    interface Listener {
        void onEvent(ChainEvent event);
    }
}
