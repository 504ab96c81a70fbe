package com.mirafen.chart;

import com.mirafen.core.EvalContext;

import java.util.ArrayList;

/**
 * The text of a legend: its entries (one per series) and its position (0 bottom, 1 top right,
 * 2 top, 3 right, 4 left).
 */
public class LegendText extends LabelText {

    private final ArrayList<LegendEntryList.PageListener> entries = new ArrayList<LegendEntryList.PageListener>();
    private short position = 3;

    LegendText(Legend legend) {
        super(legend);
    }

    /**
     * The entries, one per series of the plot; entries are added or dropped to match.
     */
    public ArrayList getEntries() {
        PlotArea plot = owner.getPlotArea();
        int count = plot != null ? plot.getSeriesCount() : entries.size();
        while (entries.size() < count) {
            entries.add(new LegendEntryList.PageListener(owner, entries.size()));
        }
        while (entries.size() > count) {
            entries.remove(entries.size() - 1);
        }
        return entries;
    }

    /** Takes over the text, position and entries (shown or deleted, own format) of another legend's text. */
    void copyFrom(LegendText source, EvalContext context) {
        super.copyFrom(source, context);
        position = source.position;
        for (LegendEntryList.PageListener entry : source.entries) {
            LegendEntryList.PageListener copy = new LegendEntryList.PageListener(owner, entries.size());
            copy.setEnabled(entry.isActive());
            copy.setOverlay(entry.hasOverlay());
            entries.add(copy);
        }
    }

    public short getPosition() {
        return position;
    }

    public void setPosition(short position) {
        if (position < 0 || position > 4) {
            throw new IllegalArgumentException("legend position " + position);
        }
        this.position = position;
    }

    @Override
    public void reset() {
        super.reset();
        position = 3;
    }
}
