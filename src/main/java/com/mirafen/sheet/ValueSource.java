package com.mirafen.sheet;

import com.mirafen.core.CellNode;

/**
 * The content a pivot cache sheet is filled from: a formula source (type 0) or a cell range
 * (type 3). Merge policies copy, share or link it like any node value.
 */
public interface ValueSource extends CellNode {
}
