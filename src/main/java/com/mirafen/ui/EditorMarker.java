package com.mirafen.ui;

// marks the text area that CellEditorScrollPane wraps
public interface EditorMarker {
}
