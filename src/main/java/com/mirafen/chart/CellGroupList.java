/*
 * Holds the four CellGroupView bands of one GridSheet in a NodeArray, where each band's index is
 * its group kind. Callers measure every band and then paint. Paint lays out all bands first, but
 * only when a canvas is given and the sheet's groupsDirty flag is set, and it clears the flag so
 * layout runs once per change. getActiveView picks the band that counts as primary from the
 * placement of the sheet's group drawing.
 */
package com.mirafen.chart;

import com.mirafen.border.AbstractCanvas;
import com.mirafen.core.NodeArray;
import com.mirafen.core.ObjectStore;

public class CellGroupList {

    private GridSheet sheet;

    private ObjectStore views;

    CellGroupList(GridSheet sheet) {
        this.sheet = sheet;

        views = new NodeArray(CellGroupView.class);
        // The size is fixed at four slots, one per group kind from 0 to 3. CellGroupView finds its
        // own kind by its index in this array, so the order must not change.
        views.setSize(4, true);

        for (int i = 0; i < 4; i++) {
            views.set(i, new CellGroupView(sheet));
        }
    }

    void measureAll(AbstractCanvas g) {
        for (int i = 0, in = getCount(); i < in; i++) {
            getView(i).measure(g);
        }
    }

    void refreshIfDirty(AbstractCanvas g) {
        if (sheet.groupsDirty) {
            layoutEach(g);
            // The flag is cleared only after layout, so later paints reuse the positions until the
            // sheet marks the groups dirty again.
            sheet.groupsDirty = false;
        }
    }

    void paint(AbstractCanvas g, BandVisitor view) {
        // A null canvas means a hit-test pass: layout is skipped and each view only reports hits.
        if (g != null) {

            refreshIfDirty(g);
        }

        for (int i = 0, in = getCount(); i < in; i++) {
            getView(i).paint(g, view);
        }
    }

    private void layoutEach(AbstractCanvas g) {
        for (int i = 0, in = getCount(); i < in; i++) {
            getView(i).layoutLevel(g);
        }
    }

    ObjectStore getLists() {
        return views;
    }

    int getCount() {
        return views.size();
    }

    CellGroupView getView(int i) {
        return (CellGroupView) views.get(i);
    }

    CellGroupView getActiveView() {
        GroupDrawingObject g = sheet.getGroupDrawing();
        // Updated first so that the placement reflects the current settings.
        g.update();
        // Placement 1 makes band 0 primary; any other placement makes band 3 primary. Only bands 0
        // and 3 can therefore be primary.
        switch (g.getPlacement()) {
            case 1:
                return getView(0);
            default:
                return getView(3);
        }
    }
}
