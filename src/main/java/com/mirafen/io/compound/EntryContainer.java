/*
 * Reference-counted holder of DirectoryEntry children that can add and remove them.
 */
package com.mirafen.io.compound;

import com.mirafen.h.RefCounted;

interface EntryContainer extends RefCounted {
    void addChild(DirectoryEntry entry);

    void removeChild(DirectoryEntry entry);
}
