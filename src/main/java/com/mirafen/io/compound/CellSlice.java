/*
 * In-memory copy of one 128-byte directory entry, which Directory reads and writes field by field.
 */
package com.mirafen.io.compound;

import com.mirafen.core.Composite;
import com.mirafen.core.Guid;
import com.mirafen.core.TextBuffer;

final class CellSlice extends Composite {
    TextBuffer name = new TextBuffer(32); // Up to 32 characters.
    byte type;
    byte color;
    int leftSibling;
    int rightSibling;
    int child;
    Guid clsid = new Guid();
    int stateBits;
    int startSector;
    long size;
}
