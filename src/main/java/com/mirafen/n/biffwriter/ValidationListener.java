/*
 * Callback that approves a change between two strings and reports whether undo is possible and the
 * target is read-only.
 */
package com.mirafen.n.biffwriter;

import java.util.EventListener;

public interface ValidationListener extends EventListener {
    boolean confirmChange(String original, String source);

    boolean canUndo();

    boolean isReadOnly();
}
