/*
 * Keeps the cell models of each of the four group kinds in a NodeArray of their own, plus one
 * CellGroupDrawing that all group views use as their drawing object. clear replaces each list with
 * a new empty one rather than emptying it, so a list obtained earlier still holds its old items.
 * The drawing object survives clear.
 */
package com.mirafen.chart;

import com.mirafen.core.NodeArray;
import com.mirafen.core.ObjectStore;
import com.mirafen.core2.CellModel;

public class CellGroupStore {

    private ObjectStore lists;

    private CellEnvironment environment;

    private DrawingObject drawing;

    CellGroupStore(CellEnvironment environment) {
        this.environment = environment;
        drawing = new CellGroupDrawing(this.environment);
        // The drawing object is created and initialized once per store.
        drawing.initialize(true, false);

        lists = new ObjectStore(NodeArray.class);
        lists.setSize(4, true);

        for (int i = 0; i < 4; i++) {
            // Slot kind holds the models of group kind kind.
            lists.set(i, new NodeArray(CellModel.class));
        }
    }

    public void clear() {
        for (int i = 0; i < 4; i++) {
            lists.set(i, new NodeArray(CellModel.class));
        }
    }

    public CellModel getItem(int kind, int index) {
        // kind selects one of the four lists, from 0 to 3.
        return (CellModel) getList(kind).get(index);
    }

    public NodeArray getList(int kind) {
        return (NodeArray) lists.get(kind);
    }

    public int getItemCount(int kind) {
        return getList(kind).size();
    }

    public DrawingObject getDrawing() {
        return drawing;
    }
}
