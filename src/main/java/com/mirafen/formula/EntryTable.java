package com.mirafen.formula;

/**
 * Hash table storing interned entries keyed by a cached hash.
 */
public class EntryTable
{
    /** Bucket array for the hash table. */
    Formula[] buckets;

    /** Number of interned formulas stored in the table. */
    int size;

    /** Resize threshold for shrinking the table. */
    int lowWater;

    /** Resize threshold for growing the table. */
    int highWater;

    /** Current bucket count. */
    int capacity = 16;

    EntryTable()
    {
        buckets = new Formula[capacity];
        lowWater = lowThreshold(capacity);
        highWater = highThreshold(capacity);
    }

    static final int lowThreshold(int tableSize)
    {
        // For the initial 16 buckets this gives 9 - 9 = 0, so a 16-bucket table never shrinks.
        return (tableSize * 60) / 100 - 9;
    }

    static final int highThreshold(int tableSize)
    {
        return (tableSize * 90) / 100;
    }

    /**
     * Removes entries that are marked as dead and shrinks the table
     * when it falls below the low threshold.
     */
    void removeDead()
    {
        // remove elements marked as dead
        for (int i = capacity; i-- > 0; )
        {
            Formula prev = null;
            Formula e = buckets[i];
            while (e != null)
            {
                if (e.isMarked())
                {
                    size--;
                    if (prev == null)
                        buckets[i] = e.next;
                    else
                        prev.next = e.next;
                }
                else
                    prev = e;
                e = e.next;
            }
        }
        if (size < lowWater)
            resize();
    }

    /**
     * Returns the canonical instance for the provided entry.
     *
     * @param entry Candidate entry to intern.
     * @return Canonical interned entry.
     */
    Formula intern(Formula entry)
    {
        // Masking the sign bit keeps the bucket index non-negative for negative hash codes.
        int i = ((entry.hashCode() & 0x7FFFFFFF) % capacity);
        Formula head = buckets[i];
        Formula interned = head;
        while (interned != null)
        {
            // Lookup uses matches, while remove compares by identity.
            if (interned.matches(entry))
                return interned;
            interned = interned.next;
        }
        buckets[i] = entry;
        entry.next = head;
        // Growth is checked only when the new entry lands in an occupied bucket, so size can pass
        // highWater.
        if (++size >= highWater
            && head != null)
            resize();
        return entry;
    }

    /**
     * Returns the number of interned formulas in the table.
     */
    int size()
    {
        return size;
    }

    /**
     * Resizes the table to maintain reasonable bucket density.
     */
    void resize()
    {
        int newSize = capacity;
        // Growing aims at 60% load, shrinking at 90%, and OR 1 makes the count odd. For example,
        // 15 entries at 16 buckets (highWater 14) give 1500 / 60 | 1 = 25 buckets. At exactly
        // highWater nothing changes.
        if (size < lowWater)
            newSize = (size * 100) / 90 | 1;
        else if (size > highWater)
            newSize = (size * 100) / 60 | 1;
        // The table never drops below 16 buckets.
        if (newSize < 16)
            newSize = 16;
        if (newSize != capacity)
        {
            Formula[] newBuckets = new Formula[newSize];
            for (int i = capacity; i-- > 0; )
            {
                Formula e = buckets[i];
                while (e != null)
                {
                    Formula next = e.next;
                    int i2 = ((e.hashCode() & 0x7FFFFFFF) % newSize);
                    e.next = newBuckets[i2];
                    newBuckets[i2] = e;
                    e = next;
                }
            }
            buckets = newBuckets;
            capacity = newSize;
            lowWater = lowThreshold(capacity);
            highWater = highThreshold(capacity);
        }
    }

    /**
     * Removes the provided entry from the table.
     *
     * @param entry Entry to remove.
     * @return {@code true} when removed.
     */
    boolean remove(Formula entry)
    {
        int i = ((entry.hashCode() & 0x7FFFFFFF) % capacity);
        Formula e = buckets[i];
        Formula prev = null;
        while (e != null)
        {
            if (e == entry)
            {
                size--;
                if (prev == null)
                    buckets[i] = entry.next;
                else
                    prev.next = entry.next;
                return true;
            }
            prev = e;
            e = e.next;
        }
        return false;
    }

    /**
     * Visits every interned formula and lets it mark itself.
     */
    void forEachNotify()
    {
        for (int i = buckets.length; i-- > 0; )
        {
            Formula e = buckets[i];
            while (e != null)
            {
                e.mark();
                e = e.next;
            }
        }
    }

    /**
     * Assigns slot indices to live entries.
     *
     * @return Number of assigned slots.
     */
    int assignIndices()
    {
        // assign index to live entries
        int result = 0;
        for (int i = 0, n = capacity; i < n; i++)
        {
            Formula e = buckets[i];
            while (e != null)
            {
                // Marked entries count as dead, matching removeDead. They get no new slot and keep
                // their old one.
                if (!e.isMarked())
                    e.setSlot(result++);
                e = e.next;
            }
        }
        return result;
    }

    /**
     * Visits every interned formula and allows it to release resources.
     */
    protected void forEachRelease()
    {
        for (int i = buckets.length; i-- > 0; )
        {
            Formula formula = buckets[i];
            while (formula != null)
            {
                formula.release();
                formula = formula.next;
            }
        }
    }
}
