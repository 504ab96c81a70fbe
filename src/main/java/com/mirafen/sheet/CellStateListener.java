/*
 * Invalidates the embedded objects of the shape records in a cell group whenever the owning
 * workbook reports a state change with clearOnChange set. The constructor registers this listener
 * with the workbook found by the owner's key, and detach removes it from the same workbook.
 */
package com.mirafen.sheet;

import com.mirafen.data.CellGroup;
import com.mirafen.data.GroupEntry;
import com.mirafen.data.ShapeRecord;

public class CellStateListener implements StateChangeListener {

    CellGroup changeSet;

    public CellStateListener(CellGroup group) {
        changeSet = group;
        Workbook.lookup(changeSet.getOwner().key).addStateListener(this);
    }

    @Override
    public void applyState(boolean clearOnChange, boolean userInitiated, boolean notifyFormatting, short cellState) throws InterruptedException {
        if (clearOnChange) {
            int slotCount = changeSet.size();
            while (slotCount-- > 0) {
                GroupEntry entry = changeSet.getEntry(slotCount);
                int recordCount = entry.getContent().records.count();
                while (recordCount-- > 0) {
                    Object s0 = entry.getContent().records.get(recordCount);
                    if (s0 != null) {
                        EmbeddedObject cs = ((ShapeRecord) s0).embeddedObject;
                        if (cs != null) {
                            cs.invalidate(cellState);
                        }
                    }
                }
            }
        }
    }

    public void detach() {
        Workbook.lookup(changeSet.getOwner().key).removeStateListener(this);
    }
}
