/*
 * Joins SharedObjectOps and Resettable into one type, adding no members of its own.
 */
package com.mirafen.core;

public interface ExtendedListener extends SharedObjectOps, Resettable {}
