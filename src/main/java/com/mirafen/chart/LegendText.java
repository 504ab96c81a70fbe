package com.mirafen.chart;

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
