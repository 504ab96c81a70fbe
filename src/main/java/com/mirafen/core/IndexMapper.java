/*
 * Declares one mapping from an int index to another int.
 */
package com.mirafen.core;

public abstract interface IndexMapper {
     public abstract int mapIndex(int index);
}
