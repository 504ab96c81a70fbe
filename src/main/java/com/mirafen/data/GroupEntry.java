package com.mirafen.data;

import java.util.ArrayList;

/**
 * One entry of a CellGroup: the records (such as shape records) that a change to the group's
 * cells affects.
 */
public class GroupEntry {
    /**
     * The records of an entry, in the order they were added.
     */
    public static final class Records {
        private final ArrayList<Object> items = new ArrayList<Object>();

        public int count() {
            return items.size();
        }

        public Object get(int index) {
            return items.get(index);
        }

        public void add(Object record) {
            items.add(record);
        }
    }

    /**
     * What an entry holds.
     */
    public static final class Content {
        public final Records records = new Records();
    }

    private final Content content = new Content();

    public Content getContent() {
        return content;
    }
}
