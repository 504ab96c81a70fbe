package com.mirafen.core;

import java.util.Arrays;

/**
 * An element of an <code>ElementList</code> that keeps track of its own
 * slot index and of whether it is marked as removed.
 */
public interface Element2 extends Copyable {

    /**
     * Turns a marked state into the removed state.
     */
    void resetMark();

    /**
     * Clears the element's transient state (AbstractTask: the mark).
     */
    void resetState();

    /**
     * Returns true if this element is marked.
     */
    boolean isMarked();

    /**
     * Marks this element.
     */
    void mark();

    /**
     * Checks whether this element holds an index.
     */
    boolean isIndirect();

    /**
     * Gets a previously stored index.
     */
    int getIndex();

    /**
     * Stores an index of this element.
     *
     * @param index
     *            The slot index of this instance.
     * @param context
     *            The context of the operation.
     */
    void setIndex( int index, EvalContext context );

    void setIndexFrom( int index, CellSink source, EvalContext context );

    /**
     * Marks this element.
     */
    void markBy( ElementList sink, EvalContext context );

    /**
     * Stores an index of this element in the given list.
     *
     * @param sink
     *            The list holding this element.
     * @param index
     *            The slot index of this instance.
     * @param context
     *            The context of the operation.
     */
    void setIndexBy( ElementList sink, int index, EvalContext context );

    /**
     * Gets a previously stored slot index of this element.
     */
    int getSlot();

    /**
     * Stores a slot index of this element.
     *
     * @param slot
     *            The slot index of this instance.
     */
    void setSlot( int slot );

    /**
     * Shared instance; interface fields are implicitly public, static and final.
     */
    static final ArrayStrategy s_arrayStrategy = new ArrayStrategy();

    /**
     * The default copy behaviour for the items of an <code>ElementList</code>.
     * It creates new instances where needed and, in a frozen context, keeps a
     * snapshot of the original items.
     */
    public static class ArrayStrategy extends NodeArray.ArrayCopyAdapter implements ElementList.ElementFilter {

        /**
         * Filled once, by the first save in a frozen context, and kept afterwards.
         */
        protected Element2[] snapshot;

        public ObjectStore.ObjectFilter createFilter() {
            return new ArrayStrategy();
        }

        protected boolean isSnapshotEnabled() {
            return true;
        }

        public void allocateElements( Object[] from, Object[] to, int q, ObjectStore source,
                int start, EvalContext context ) {
            Element2[] originalItems = (Element2[]) from;
            Element2[] copiedItems = (Element2[]) to;
            ElementList sink = (ElementList) source;
            ArrayStrategy strategy = (ArrayStrategy) sink.getFilter();
            // A sealed context reuses the source list's snapshot, which must already exist from an
            // earlier frozen copy.
            boolean immutableTarget = context != null && context.isSealed();
            boolean reverse = context != null && context.isFrozen();
            // With the default isSnapshotEnabled returning true, the target is never cleared here.
            if ( !isSnapshotEnabled() && !immutableTarget && !reverse ) {
                clearTarget( originalItems, copiedItems, q, context );
            }

            for ( int index = 0; index < q; index++ ) {
                Element2 originalItem = originalItems[ index ];
                if ( originalItem == null ) {
                    copiedItems[ index ] = null;
                } else {
                    if ( immutableTarget ) {
                        // reuse the item kept in the source list's snapshot
                        copiedItems[ index ] = strategy.snapshot[ index ];
                    } else {
                        Element2 copiedItem = copiedItems[ index ];
                        if ( !reverse ) {
                            // Outside a frozen context, each original item gets its array position
                            // as its index.
                            originalItem.setIndexBy( sink, index, context );
                        }
                        // A copied item is reused only when its class matches exactly. Its
                        // contents are not copied here.
                        if ( copiedItem == null || copiedItem.getClass() != originalItem.getClass() ) {
                            copiedItems[ index ] = (Element2) originalItem.newInstance( context );
                        }
                    }
                }
            }

            saveSnapshot( from, to, q, source, context );
        }

        protected void clearTarget( Element2[] originalItems, Element2[] copiedItems, int q, EvalContext context ) {
            // by default, clears the copied items
            Arrays.fill( copiedItems, null );
        }

        public void copyElements( Object[] from, Object[] to, int q, ObjectStore source, int start,
                EvalContext context ) {
            Element2[] originalItems = (Element2[]) from;
            Element2[] copiedItems = (Element2[]) to;
            boolean reverse = context != null && context.isFrozen();

            // Ensures every non-null original has a matching instance before contents are copied
            // into it.
            allocateElements( from, to, q, source, start, context );

            for ( int index = 0; index < q; index++ ) {
                Element2 originalItem = originalItems[ index ];
                if ( originalItem != null ) {
                    Element2 copiedItem = copiedItems[ index ];
                    copiedItem.copy( originalItem, context );
                }
            }

            saveSnapshot( from, to, q, source, context );
        }

        protected void saveSnapshot( Object[] from, Object[] to, int q, ObjectStore source, EvalContext context ) {
            if ( context != null && context.isFrozen() ) {
                // holds references in place at snapshot moment
                if ( snapshot == null ) {
                    // Sized to the target array, but only the first q entries are filled.
                    this.snapshot = new Element2[ to.length ];
                    System.arraycopy( from, 0, snapshot, 0, q );
                }
            }
        }

        public boolean shouldDispose( CellSink item, int index ) {
            // A negative index throws AssertionError even with assertions disabled.
            if ( index < 0 )
                throw new AssertionError();
            // Compares by identity: only the exact instance held in the snapshot at that index is
            // kept. Without a snapshot, every item may be disposed.
            return snapshot == null
                    || index >= snapshot.length
                    || item != snapshot[ index ];
        }
    }
}
