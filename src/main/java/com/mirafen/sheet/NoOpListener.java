/*
 * Implements the cell-view, selection and shape callback interfaces with bodies that do nothing,
 * so it can stand in wherever a listener is required. Methods that must return something give null
 * or false, except fireStartEdit, fireEndEdit and fireValidationFailed, which hand back one of
 * their own arguments unchanged. scrollTo is the only method that calls another one.
 */
package com.mirafen.sheet;

import com.mirafen.CellException;
import com.mirafen.CellModifyEvent;
import com.mirafen.GRObject;
import com.mirafen.border.LayoutContext;
import com.mirafen.border.Palette;
import com.mirafen.core.TextBuffer;

/**
 * Listener whose callbacks do nothing.
 */
public class NoOpListener implements CellViewListener, SelectionListener, ShapeCallback {
    @Override
    public void refresh() {

    }

    @Override
    public void reset() {

    }

    /**
     * No palette is supplied; a caller has to cope with null.
     */
    @Override
    public Palette getPalette() {
        return null;
    }

    @Override
    public LayoutContext getLayoutContext() {
        return null;
    }

    @Override
    public void repaint() {

    }

    /**
     * Returns the shift argument as given, so the caller's own flag decides the outcome.
     */
    @Override
    public boolean fireStartEdit(TextBuffer n, boolean shift) {
        return shift;
    }

    @Override
    public void fireEndRecalc(boolean vis) {

    }

    @Override
    public void onAttach() {

    }

    /**
     * Forwards to scrollToRange with fixed values: 16384 and 1048576 for the far column and row,
     * 16384 again, then -2 for each remaining pane value. A subclass that overrides only
     * scrollToRange therefore also receives these scrollTo calls.
     */
    @Override
    public void scrollTo(int w, int h) {

        this.scrollToRange(w, h, 16384, 1048576, 16384, -2, -2, -2);
    }

    @Override
    public void scrollToRange(int column, int row, int column2, int row2,
				  int paneLeft, int paneTop, int paneWidth, int paneHeight) {
    }

    @Override
    public boolean onHyperlink(String rel, int screenPortY) {
        return false;
    }

    @Override
    public boolean fireStartCellModify(CellModifyEvent.ModifyAction e, int start_col, int start_Row, int end_col, int end_Row, int pane_top, int pane_left, int pane_width, int pane_height, int keycode, int ctrlMask) {
        return false;
    }

    @Override
    public void fireEndCellModify(CellModifyEvent.ModifyAction e, int start_col, int start_Row, int end_col, int end_Row, int pane_top, int pane_left, int pane_width, int pane_height, int keycode, int ctrlMask) {

    }

    @Override
    public void onDetach() {

    }

    @Override
    public boolean fireEndEdit(TextBuffer n, boolean shift) {
        return shift;
    }

    @Override
    public void fireObjectClicked(GRObject shape) {

    }

    @Override
    public void invalidate() {

    }

    /**
     * Returns the rotate value it was given, leaving that value unchanged.
     */
    @Override
    public short fireValidationFailed(Cell dc, int w, int h, short rotate, TextBuffer n, TextBuffer b) {
        return rotate;
    }

    @Override
    public void fireCancelEdit() {

    }

    @Override
    public void fireStartRecalc() {

    }

    @Override
    public void onCellRecalc() {

    }

    @Override
    public void onResize() {

    }

    @Override
    public void onMove() {

    }

    /**
     * Reports that nothing was copied and never throws, though the signature allows a
     * CellException.
     */
    @Override
    public boolean copyRange(Cell dc, int w, int h, int d, int g, boolean trans) throws CellException {
        return false;
    }

    /**
     * Reports that nothing was moved; none of the arguments are read.
     */
    @Override
    public boolean moveRange(Cell dc, int x, int y, int d, int g, boolean trans) throws CellException {
        return false;
    }

    @Override
    public Object getBookModelObject() {
        return null;
    }

}//end of NoOpListener
