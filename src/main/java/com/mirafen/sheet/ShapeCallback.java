package com.mirafen.sheet;

/**
 * Callback interface for shape operations.
 */
public interface ShapeCallback {
    void onAttach();
    void onDetach();
    void onMove();
    void onResize();
}
