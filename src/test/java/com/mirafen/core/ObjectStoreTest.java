/*
 * Exercises the core containers: ObjectStore growing and shifting, NodeArray copied through an
 * EvalContext, SharedObject bound to a copy within a context, and sorting and searching in
 * ValueArray and TrialSortedList.
 */
package com.mirafen.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class ObjectStoreTest {

    @Test
    public void growsPastItsCapacityAndKeepsOrderOnRemoveAndInsert() {
        // Ten strings into a capacity of 2 make the store grow past its initial capacity.
        ObjectStore store = new ObjectStore(String.class, 2);
        for (int i = 0; i < 10; i++) {
            store.add("s" + i);
        }
        // remove(2, 3) drops three items from index 2, s2 to s4, and insert puts x in front,
        // leaving 10 - 3 + 1 = 8.
        store.remove(2, 3);
        store.insert("x", 0);
        assertEquals(8, store.size());
        assertEquals("[x, s0, s1, s5, s6, s7, s8, s9]", store.toString());

        // Shrinking to 2 and growing back to 4 leaves slot 3 null rather than the old s5.
        store.setSize(2, false);
        store.setSize(4, true);
        assertNull(store.get(3));
    }

    @Test
    public void copyThroughAContextClonesCopyableElementsAndSharesNothing() {
        NodeArray source = new NodeArray(CellValue.class);
        source.add(new CellValue((byte) 1, 1.5));
        source.add(null);
        source.add(new CellValue((byte) 1, -2));

        EvalContext context = EvalContext.acquire();
        // newCopy runs inside an acquired context, which is released once the copy is made.
        NodeArray copy = (NodeArray) source.newCopy(context);
        context.release();

        assertEquals(3, copy.size());
        // Each non-null element becomes a new object with the same number, and the null stays
        // null.
        assertNotSame(source.get(0), copy.get(0));
        assertEquals(1.5, ((CellValue) copy.get(0)).number, 0);
        assertNull(copy.get(1));
        ((CellValue) copy.get(2)).number = 7;
        assertEquals(-2, ((CellValue) source.get(2)).number, 0);
    }

    @Test
    public void anOwnerBoundInAContextResolvesToItsCopyUntilTheContextIsReset() {
        SharedObject original = new SharedObject();
        SharedObject copy = new SharedObject();
        EvalContext context = new EvalContext();

        // Binding records the copy as the original's counterpart in this context.
        original.bindTo(copy, context);
        assertSame(copy, original.copyFor(context));

        // reset drops the binding, so copyFor falls back to the original itself.
        context.reset();
        assertSame(original, original.copyFor(context));
    }

    @Test
    public void sortingAscendingPutsTheSmallestFirstDescendingTheLargestAndASortedListFindsItsItems() {
        ValueArray array = new ValueArray(CellValue.class);
        TrialSortedList list = new TrialSortedList(CellValue.class);
        for (double n : new double[] {3, 1, 2}) {
            array.add(new CellValue((byte) 1, n));
            list.add(new CellValue((byte) 1, n));
        }
        array.sort();
        // Descending puts 3 first and 1 last; sort(false) then leaves the list ascending like the
        // array.
        list.sortDescending();
        assertEquals(3, ((CellValue) list.get(0)).number, 0);
        assertEquals(1, ((CellValue) list.get(2)).number, 0);
        list.sort(false);
        for (int i = 0; i < 3; i++) {
            assertEquals(i + 1, ((CellValue) array.get(i)).number, 0);
            assertEquals(i + 1, ((CellValue) list.get(i)).number, 0);
            // In the sorted list, findIndex finds the value i + 1 at index i.
            assertEquals(i, list.findIndex(new CellValue((byte) 1, i + 1)));
        }
    }
}
