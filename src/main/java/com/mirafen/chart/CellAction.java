package com.mirafen.chart;

/**
 * An action bound to a chart element through an anchor; it follows cell changes by marking
 * itself stale. Subclasses apply the state (on/off) and the amount type of their element.
 */
public abstract class CellAction implements CellListener {

    private final CellAnchor anchor;
    private boolean stale;
    private int changes;

    protected CellAction(CellAnchor anchor) {
        this.anchor = anchor;
    }

    public CellAnchor getAnchor() {
        return anchor;
    }

    public abstract void setState(boolean state);

    public abstract void setAmountType(short type);

    /**
     * True once a change was reported since the last {@link #clearStale()}.
     */
    public boolean isStale() {
        return stale;
    }

    public int getChangeCount() {
        return changes;
    }

    public void clearStale() {
        stale = false;
    }

    private void changed(CalcContext context) {
        changes++;
        stale = true;
    }

    @Override
    public void onCellInserted(CalcContext context) {
        changed(context);
    }

    @Override
    public void onCellRemoved(CalcContext context) {
        changed(context);
    }

    @Override
    public void onCellChanged(CalcContext context) {
        changed(context);
    }

    @Override
    public void onCellFormatted(CalcContext context) {
        changed(context);
    }

    @Override
    public void onCellMoved(CalcContext context) {
        changed(context);
    }

    @Override
    public void onBatchEnd() {
        if (stale) {
            changes = 0;
        }
    }

    @Override
    public void onRangeChanged(CalcContext context) {
        changed(context);
    }

    @Override
    public void onRangeFormatted(CalcContext context) {
        changed(context);
    }

    @Override
    public void onRangeCleared(CalcContext context) {
        changed(context);
    }
}
