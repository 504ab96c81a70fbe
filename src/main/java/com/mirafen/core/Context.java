/*
 * Marks an Owner that can also return the CellContext at its root.
 */
package com.mirafen.core;

public interface Context extends Owner
{
    CellContext getRoot();
}
