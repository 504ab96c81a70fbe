package com.mirafen.sheet;

import java.util.EventListener;

/**
 * Listens to a cell editor pane of the sheet (the edit bar's text area).
 */
public interface EditListener extends EventListener {
}
