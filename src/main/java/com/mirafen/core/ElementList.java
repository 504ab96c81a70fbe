package com.mirafen.core;

/**
 * A node array whose items are <code>Element2</code> instances. Each item
 * keeps track of its own slot in the array, and items can be marked as
 * removed before the array is compacted.
 *
 * @see com.mirafen.core.NodeArray
 * @see com.mirafen.core.Element2
 */
public class ElementList extends NodeArray implements ExtendedListener {

    private static Accessor deepAccessor = new Accessor( true );
    private static Accessor shallowAccessor = new Accessor( false );
    private int version;

    private Dispatcher dispatcher = new Dispatcher();

    /**
     * The items contained by this array. Only the range [0, size()) is
     * in use, and it can contain null items.
     */
    protected Element2[] items;

    /**
     * Filter type used by an <code>ElementList</code>.
     */
    public static interface ElementFilter extends NodeArray.ArrayCopyHandler {
    }

    /**
     * Routes dispatcher callbacks to the matching ElementList methods. The shared flag only
     * reaches onCopyInto and copyIntoBase. copyFrom(CellSink, ...) picks the deep accessor when
     * optional is true.
     */
    private static class Accessor extends Dispatcher.BaseAccessor {

        private boolean shared;

        Accessor( boolean shared ) {
            this.shared = shared;
        }

        public Dispatcher getDispatcher( Resettable state ) {
            return ( (ElementList) state ).dispatcher;
        }

        /**
         * Uses the shared argument, not this accessor's own flag.
         */
        public void assignFrom( Owner owner, Resettable state, EvalContext context, boolean shared ) {
            ( (ElementList) owner ).onCopyFrom( state, context, shared );
        }

        public Copyable copyOf( Owner owner, EvalContext context ) {
            return ( (ElementList) owner ).createCopy( context );
        }

        public void copyIntoTarget( CellSink sink, Resettable state, EvalContext context ) {
            ( (ElementList) state ).onCopyInto( sink, context, shared );
        }

        public void copyFromSource( CellSink sink, Resettable state, EvalContext context ) {
            ( (ElementList) state ).copyIntoBase( sink, context, shared );
        }

        public void disposeOwner( Owner owner ) {
            ( (ElementList) owner ).disposeBase();
        }

        public boolean canDisposeOf( Owner owner, EvalContext context ) {
            return ( (ElementList) owner ).canDispose( context );
        }

        public Resettable createStateOf( Owner owner, EvalContext context ) {
            return ( (ElementList) owner ).createState( context );
        }
    }

    /**
     * Creates a copy of another <code>ElementList</code> for the given context.
     *
     * @param source The list to copy.
     * @param context The context of the copy.
     */
    protected ElementList( ElementList source, EvalContext context ) {
        super( source, context );
        // Runs the source's version check and dispatcher copy with the new list as owner, not
        // optional.
        source.copyFromChecked( this, context, false );
    }

    protected void assertValidImpl() {

    }

    public final boolean needsUpdate( EvalContext context ) {
        return dispatcher.isOwnedBy( this, context, deepAccessor );
    }

    public Owner beginCopy( EvalContext context ) {
        return dispatcher.beginCopy( this, context, deepAccessor );
    }

    /**
     * Owner view of the list: its copy in a context is the one beginCopy makes.
     */
    public final boolean hasValue( EvalContext context ) {
        return needsUpdate( context );
    }

    public final Owner copyFor( EvalContext context ) {
        return beginCopy( context );
    }

    public final void assignFrom( Owner copy, EvalContext context ) {
        copyFrom( copy, context );
    }

    public final void copyFrom( Owner source, EvalContext context ) {
        copyFromChecked( source, context, true );
    }

    public final void copyFromChecked( Owner source, EvalContext context, boolean optional ) {
        ElementList list = (ElementList) source;
        // A null context skips the version check and goes straight to the dispatcher.
        if ( context != null ) {
            // Items are broadcast at most once per context id. The version is stamped even when no
            // broadcast happens, so later calls with the same id skip this block.
            if ( version != context.getId() ) {
                // Copying a list onto itself, a list already owned in this context, or a shared
                // context leaves item marks untouched.
                if ( source != this && //
                        !needsUpdate( context ) && //
                        !context.isShared() ) {
                    broadcast( context );
                }
                version = context.getId();
            }
        }
        this.dispatcher.copyFrom( this, list, context, optional, deepAccessor );
    }

    protected void onCopyFrom( Owner source, EvalContext context, boolean optional ) {
        // no-op by default; subclasses may override
    }

    protected boolean skipsCopy( EvalContext context ) {
        return false;
    }

    public final Copyable newInstance( EvalContext context ) {
        // When skipping, the same instance is returned, so callers share it instead of getting a
        // copy.
        return skipsCopy( context ) ? this //
                : dispatcher.createCopy( this, context, deepAccessor );
    }

    protected final CellSink _clone( EvalContext context ) {
        return super._clone( context );
    }

    protected final void copyFrom( CellSink source, EvalContext context, boolean optional ) {
        ElementList list = (ElementList) source;
        // The source list, not this one, decides whether the copy is skipped.
        if ( !list.skipsCopy( context ) ) {
            dispatcher.copyFrom( list, this, list.dispatcher, context, optional ? deepAccessor : shallowAccessor );
        }
    }

    /**
     * Disposes of this list through its dispatcher.
     */
    public final void dispose() {
        dispatcher.dispose( this, deepAccessor );
    }

    protected boolean passesFilter( Copyable element ) {
        // The filter must be an ElementFilter, or this cast throws ClassCastException.
        return ( (ElementFilter) getFilter() ).shouldDispose( element, indexOf( element ) );
    }

    public void copyInto( CellSink target, EvalContext context ) {
        ( (ElementList) target ).copyFrom( this, context );
        // Runs only after the target, which must be an ElementList, has copied from this list.
        super.copyInto( target, context );
    }

    protected void setItems( Object[] items ) {
        super.setItems( items );
        // The array's runtime type must be Element2[] or the cast fails. This keeps the typed view
        // in step with the base array.
        this.items = (Element2[]) items;
    }

    protected Copyable createCopy( EvalContext context ) {
        return new ElementList( this, context );
    }

    protected void onCopyInto( CellSink target, EvalContext context, boolean optional ) {
        // no-op by default; subclasses may override
    }

    protected void copyIntoBase( CellSink target, EvalContext context, boolean optional ) {
        super.copyFrom( target, context, optional );
    }

    protected void disposeBase() {
        super.dispose();
    }

    /**
     * Called for an item that is removed; marks it as removed.
     */
    protected void onRemove( CellSink item ) {
        ( (Element2) item ).markBy( null, null );
    }

    /**
     * Returns false by default; subclasses may override.
     */
    protected boolean canDispose( EvalContext context ) {
        return false;
    }

    /**
     * Returns no extra state by default; subclasses may override.
     */
    protected Resettable createState( EvalContext context ) {
        return null;
    }

    /**
     * Removes instances of <code>Element2</code> that are marked as removed,
     * starting with the specified index. Remaining items are moved up to fill
     * in the gaps, then the array is shrunk.
     *
     * @param indexToInsert The first index to compact from.
     */
    public void removeMarkedFrom( int indexToInsert ) {
        // m is the write index and never passes i, so each item is either moved down or dropped,
        // and order is kept. Example from 0: [A, marked, null, B] becomes [A, B, null, null]
        // before shrinking.
        int m = indexToInsert;
        for ( int i = indexToInsert, q = size(); i < q; i++ ) {
            Element2 item = items[ i ];
            // Cleared before the write, so the vacated tail is left null.
            items[ i ] = null;
            if ( item != null && !item.isMarked() ) {
                items[ m++ ] = item;
            }
        }
        shrink();
    }

    /**
     * Returns the item referenced by an indirect element's index, or
     * otherwise finds or inserts an equal element.
     *
     * @param source Not used.
     * @param indexedElement The element to resolve.
     * @param context A context for the new instance to be created.
     * @return An equivalent <code>Copyable</code>.
     */
    public Copyable findOrCopy( ElementList source, Element2 indexedElement,
            EvalContext context ) {
        // For an indirect element the stored index is used directly, with no bounds or equality
        // check.
        return indexedElement.isIndirect() ? items[ indexedElement.getIndex() ]
                : findOrInsert( indexedElement, context );
    }

    public ElementList( Class base, int dimension ) {
        super( base, dimension );
    }

    public ElementList( Class base, int dimension, ElementFilter filter ) {
        super( base, dimension, filter );
    }

    public ElementList( Class base, ElementFilter filter ) {
        super( base, filter );
    }

    public ElementList( Class base ) {
        super( base );
    }

    /**
     * Finds an element in this collection that equals
     * <code>element</code>. If no matching element
     * is found, a clone of <code>element</code> is added
     * to this collection.
     *
     * @param element The element to look up.
     * @param context A context for the new instance to be created.
     * @return An equivalent <code>Copyable</code>.
     */
    public Copyable findOrInsert( Element2 element, EvalContext context ) {
        Element2 item = element;
        int index = size();
        // find the element in the collection
        while ( index-- > 0 ) {
            Element2 g = items[ index ];
            if ( g != null ) {
                if ( g.equals( item, context ) ) {
                    item.setIndexFrom( index, g, context );
                    return g;
                }
            }
        }
        // none found create a new copy for the collection
        int slot = allocateSlot( null ); // get a slot
        // The element itself gets the new slot as its index, but the list stores a clone of it.
        item.setIndex( slot, context );
        return items[ slot ] = (Element2) item.clone( context );
    }

    /**
     * Returns the index of an element equal to <code>g</code>. If none is found,
     * <code>g</code> is stored in the last-found empty slot, or in a newly
     * allocated slot if there is none.
     *
     * @param g The element to look up.
     */
    public int indexOrInsert( Element2 g ) {
        int empty = -1, i;
        // Scanning downward leaves empty at the lowest free slot. An equal item at any index still
        // wins over a free slot.
        for ( i = size(); --i >= 0; ) {
            Element2 item = items[ i ];
            // Overrides of isEmptySlot must still report null as empty, since every other item is
            // dereferenced.
            if ( isEmptySlot( item ) ) {
                empty = i;
            } else if ( item.equals( g ) ) {
                return i;
            }
        }
        if ( empty == -1 ) {
            i = allocateSlot( g );
        } else {
            i = empty;
            // Unlike findOrInsert, g itself is stored, not a clone.
            items[ empty ] = (Element2) g; // add element at empty slot
        }
        return i;
    }

    /**
     * Returns the item stored at the index given by <code>indexOrInsert</code>.
     *
     * @param reference The element to look up.
     */
    public Copyable lookup( Element2 reference ) {
        return items[ indexOrInsert( reference ) ];
    }

    /**
     * Reindexes from <code>index</code> and returns true if the resulting
     * count of indexed items is less than the size of this array.
     */
    public boolean hasMoreFrom( int index ) {
        // True exactly when some item at or after index is null or marked. Example: size 5, index
        // 2, one marked item past it gives 4 < 5.
        return reindexFrom( index ) < size();
    }

    protected void broadcast( EvalContext context ) {
        broadcastRange( 0, size(), context );
    }

    private void broadcastRange( int m, int q, EvalContext context ) {
        for ( int i = m; i < q; i++ ) {
            Element2 item = items[ i ];
            if ( item != null ) {
                item.markBy( this, context );
            }
        }
    }

    /**
     * Sets the slot index of all elements before <code>numIndices</code>
     * to their position, and marks the elements in range [numIndices, size())
     * as removed.
     *
     * @param numIndices The end of the reindexed range.
     */
    public void resetBefore( int numIndices ) {
        reindexRange( 0, numIndices );
        markRangeRemoved( numIndices, size() );
    }

    /**
     * Sets the slot index of every element to its position.
     */
    public void resetAll() {
        reindexRange( 0, size() );
    }

    /**
     * Marks all elements as removed.
     */
    public void markAllRemoved() {
        markRangeRemoved( 0, size() );
    }

    /**
     * Marks every element unused (removed) before the holders mark what they still reference.
     */
    public void clearMarks() {
        markAllRemoved();
    }

    /**
     * Sets the slot index of the elements in range [0, begin) to their position,
     * then gives the following non-marked elements consecutive indices.
     *
     * @return The next unused index.
     */
    public int reindexFrom( int begin ) {
        int i = 0, q = begin;
        // Every item below begin must be non-null; no null check is made here.
        for ( ; i < q; i++ ) {
            Element2 item = items[ i ];
            item.setSlot( i );
        }

        q = size();
        // Live items get the slots they would have after removeMarkedFrom(begin). Example: begin
        // 2, items [B, marked, C] from slot 2 give B slot 2, C slot 3, and 4 is returned.
        for ( ; i < q; i++ ) {
            Element2 item = items[ i ];
            if ( item != null && !item.isMarked() ) {
                item.setSlot( begin++ );
            }
        }

        return begin;
    }

    /**
     * Tells whether a slot holding <code>item</code> is free.
     */
    protected boolean isEmptySlot( Copyable item ) {
        return item == null;
    }

    private void markRangeRemoved( int m, int q ) {
        for ( int i = m; i < q; i++ ) {
            Element2 g = items[ i ];
            if ( g != null ) {
                g.mark();
            }
        }
    }

    private void reindexRange( int m, int q ) {
        for ( int i = m; i < q; i++ ) {
            Element2 g = items[ i ];
            if ( g != null ) {
                g.setSlot( i );
            }
        }
    }

    /**
     * Sets the slot index of the first 82 elements to their position, and gives
     * the following elements that are not enabled consecutive indices,
     * starting 82 past that range.
     */
    public void reindexAll() {
        int i = 0, q = size();
        for ( int builtInIndex = 0; builtInIndex < 82 && i < q; ) {
            Element2 item = items[ i ];
            if ( item != null ) {
                item.setSlot( i );
            }
            builtInIndex++;
            i++;
        }
        // Items past the first 82 slots must be Criteria, or the cast fails. Enabled ones keep
        // their old slot, and the first disabled one gets slot 164.
        for ( int customSlot = i + 82; i < q; ) {
            Element2 item = items[ i ];
            if ( item != null ) {
                Criteria g = (Criteria) item;
                if ( !g.isEnabled() ) {
                    item.setSlot( customSlot++ );
                }
            }
            i++;
        }
    }

    public void resize( int requiredDimension, boolean optimize ) {
        super.resize( requiredDimension, optimize );
    }

    public String toString() {
        return super.toString();
    }
}
