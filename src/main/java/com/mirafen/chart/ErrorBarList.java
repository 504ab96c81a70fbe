/*
 * An item list for error bars that drives a second CellItemList alongside its own items. The
 * second list gets the same count only while the bars report an end cap, and zero otherwise, and
 * it is drawn right after the main items. bars starts null, so setBars must run before
 * setItemCount, getHost or getSizeInto.
 */
package com.mirafen.chart;

import com.mirafen.border.AbstractCanvas;
import com.mirafen.border.Region;

/**
 * Item list of an error bar, with a second item list kept alongside it.
 */

class ErrorBarList extends CellItemList {

    ErrorBars bars;

    private CellItemList list;

    private ChartSeries host;

    ErrorBarList(ChartSeries series) {
        super(series.sheet);
        this.host = series;
        list = new CellItemList(owner);
        // The second list delegates back to this one.
        list.setDelegate(this, false);
    }

    void setBars(ErrorBars bars) {
        this.bars = bars;
        // The second list's host follows the bars as well.
        list.setHost(bars);
    }

    @Override
    FormattedCell getHost() {
        return bars;
    }

    void updateItem(int i, int x, int y, int b, int h) {
        // Item updates go to the second list only.
        list.updateItem(i, x, y, b, h);
    }

    @Override
    void setItemCount(int count) {
        super.setItemCount(count);
        list.setItemCount(bars.hasEndCap() ? count : 0);
    }

    @Override
    void drawItems(AbstractCanvas g, BandVisitor view) {

        super.drawItems(g, view);
        list.drawItems(g, view);

    }

    @Override
    public void getSizeInto(int[] dims) {
        // dims needs at least two slots: [0] gets the point count and [1] the series index.
        dims[0] = bars.getPointCount();
        dims[1] = bars.getSeriesIndex();
    }

    @Override
    public void addToRegion(Region region) {
        int n = getItemCount();
        // Walks the items from last to first, adding each to the region.
        while (n-- > 0) {
            BandVisitor.addToRegion(region, getItem(n), false, true);
        }
    }

    @Override
    public String getDescription() {
        // The description is built from a fixed string id and the host series' label.
        return owner.formatString(1073741832, host.getLabel());
    }

    @Override
    public short getTypeCode() {
        return 23;
    }

}
