package com.mirafen.format;

import java.util.ArrayList;
import java.util.List;

/**
 * The preset formats of a book, in the order their pattern kinds have (CellFormatImpl.KINDS).
 */
public class FormatTable implements FormatContext {
    private final List<FormatInfo> entries = new ArrayList<FormatInfo>();

    public void add(FormatInfo entry) {
        entries.add(entry);
    }

    @Override
    public FormatInfo get(int index) {
        return entries.get(index);
    }

    @Override
    public int size() {
        return entries.size();
    }
}
