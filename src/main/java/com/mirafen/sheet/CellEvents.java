package com.mirafen.sheet;

import com.mirafen.chart.CalcContext;
import com.mirafen.chart.CellListener;

import java.util.ArrayList;

/**
 * The cell listeners of an edit context; a change is passed to every listener.
 */
public class CellEvents {

    private final ArrayList<CellListener> listeners = new ArrayList<CellListener>();

    public void addListener(CellListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(CellListener listener) {
        listeners.remove(listener);
    }

    public int getListenerCount() {
        return listeners.size();
    }

    /** Reports a cell change to every listener, then ends the batch. */
    public void fireCellChanged(CalcContext change) {
        for (CellListener listener : new ArrayList<CellListener>(listeners)) {
            listener.onCellChanged(change);
        }
        for (CellListener listener : new ArrayList<CellListener>(listeners)) {
            listener.onBatchEnd();
        }
    }

    public void fireRangeChanged(CalcContext change) {
        for (CellListener listener : new ArrayList<CellListener>(listeners)) {
            listener.onRangeChanged(change);
        }
        for (CellListener listener : new ArrayList<CellListener>(listeners)) {
            listener.onBatchEnd();
        }
    }
}
