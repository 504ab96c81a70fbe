package com.mirafen.chart;

/**
 * An action bound to a chart element through an anchor. Subclasses apply the state (on/off) and
 * the amount type of their element.
 */
public abstract class CellAction implements CellChangeListener {

    protected CellAction(CellAnchor anchor) {
    }

    public abstract void setState(boolean state);

    public abstract void setAmountType(short type);

    @Override
    public void cellChanged(CalcContext context) {
    }

    @Override
    public void onBatchEnd() {
    }
}
