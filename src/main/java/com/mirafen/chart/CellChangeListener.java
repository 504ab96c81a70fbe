/*
 * Funnels the eight insert, remove, edit, format, move and clear callbacks overridden here into
 * one handler, so an implementation needs to write only cellChanged.
 */
package com.mirafen.chart;

/**
 * A cell listener that treats every cell and range change alike: each one goes to
 * {@link #cellChanged(CalcContext)}.
 */
interface CellChangeListener extends CellListener {

    /**
     * Gets the context exactly as passed to whichever callback fired. Which kind of change it was
     * is not passed on, so an implementation that needs it must override that callback itself.
     */
    void cellChanged(CalcContext context);

    @Override
    default void onCellInserted(CalcContext context) {
        cellChanged(context);
    }

    @Override
    default void onCellRemoved(CalcContext context) {
        cellChanged(context);
    }

    @Override
    default void onCellChanged(CalcContext context) {
        cellChanged(context);
    }

    @Override
    default void onCellFormatted(CalcContext context) {
        cellChanged(context);
    }

    @Override
    default void onCellMoved(CalcContext context) {
        cellChanged(context);
    }

    @Override
    default void onRangeChanged(CalcContext context) {
        cellChanged(context);
    }

    @Override
    default void onRangeFormatted(CalcContext context) {
        cellChanged(context);
    }

    /**
     * A cleared range arrives here just like an edited one.
     */
    @Override
    default void onRangeCleared(CalcContext context) {
        cellChanged(context);
    }
}
