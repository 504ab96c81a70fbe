/*
 * Joins the editing contract with index mapping and reset in one type.
 */
package com.mirafen.tool;

import com.mirafen.core.IndexMapper;
import com.mirafen.core.Resettable;

public interface EditorView
    extends EditorHost, IndexMapper, Resettable {
}
