package com.mirafen.data;

import java.util.ArrayList;

/**
 * A set of entries that change together, owned by the workbook whose key the owner holds.
 */
public class CellGroup {
    /**
     * The owner of a group, known by the key under which its workbook is registered.
     */
    public static final class Owner {
        public final Object key;

        public Owner(Object key) {
            this.key = key;
        }
    }

    private final Owner owner;
    private final ArrayList<GroupEntry> entries = new ArrayList<GroupEntry>();

    public CellGroup(Owner owner) {
        this.owner = owner;
    }

    public Owner getOwner() {
        return owner;
    }

    public int size() {
        return entries.size();
    }

    public GroupEntry getEntry(int index) {
        return entries.get(index);
    }

    public GroupEntry addEntry() {
        GroupEntry entry = new GroupEntry();
        entries.add(entry);
        return entry;
    }
}
