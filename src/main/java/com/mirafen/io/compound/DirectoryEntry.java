/*
 * Open child of a directory: written back on flush, chained to its siblings, and able to report
 * its start sector.
 */
package com.mirafen.io.compound;

import com.mirafen.h.RefCounted;

import java.io.IOException;

interface DirectoryEntry extends RefCounted {
    void writeBack() throws IOException;

    DirectoryEntry getNextSibling();

    DirectoryEntry setNextSibling(DirectoryEntry next);

    int getStartSector();
}
