/*
 * Keeps an append-only array of Version objects that grows by 16 slots when full, and offers
 * linear lookups by field values.
 */
package com.mirafen.core;

public class ReferenceList {

    private Version[] items;
    private int       size = 0;

    public ReferenceList(final int length) {
        items = new Version[length];
    }

    public Version findAt(final int location, final int minor, final int major) {
        // Scans backward from the newest entry, so when there are duplicates the latest matching
        // reference is returned.
        for (int i = size; i-- > 0;) {
            final Version ref = items[i];
            // Fields are matched as the code pairs them: location against major, minor against
            // minor, and major against patch.
            if (ref.major == location && ref.minor == minor && ref.patch == major) {
                return ref;
            }
        }
        return null;
    }

    public Version findByPosition(final int minor, final int major) {
        for (int i = size; i-- > 0;) {
            final Version ref = items[i];
            if (ref.minor == minor && ref.patch == major) {
                return ref;
            }
        }
        return null;
    }

    public void add(Version reference) {
        final int oldSize = size;
        if (oldSize == items.length) {
            // Growth is fixed at 16 slots: a full list of 4 moves to an array of 20, and a list
            // built with length 0 gets 16 slots on its first add.
            final Version[] array = new Version[oldSize + 16];
            for (int i = oldSize; i-- > 0;) {
                array[i] = items[i];
            }
            items = array;
        }
        items[size++] = reference;
    }

}
