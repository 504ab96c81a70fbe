package com.mirafen.chart;

import java.util.ArrayList;

/**
 * The series of one chart type within an axis group (CellRange): it answers the value,
 * category and area extremes the axes are scaled to, and tracks whether it is still in use.
 */
public class CellItem {

    final CellRange range;
    final ArrayList<CellRows> series = new ArrayList<CellRows>();
    private short type;
    private boolean deleteZero;
    private boolean modified;
    private boolean locked;
    private boolean hidden;
    private int revision;

    public CellItem(CellRange range) {
        this.range = range;
    }

    public CellRange getRange() {
        return range;
    }

    public void init() {
        series.clear();
        deleteZero = false;
        modified = false;
        revision = 0;
    }

    public short getType() {
        return type;
    }

    public void setType(short type) {
        if (this.type != type) {
            this.type = type;
            modified = true;
        }
    }

    public void addRow(CellRows row) {
        if (!series.contains(row)) {
            series.add(row);
            modified = true;
        }
    }

    /**
     * Removes row; false when it was not in this item.
     */
    public boolean removeRow(CellRows row) {
        boolean removed = series.remove(row);
        if (removed) {
            modified = true;
        }
        return removed;
    }

    public int getSeriesCount() {
        return series.size();
    }

    public boolean isUnused() {
        return series.isEmpty();
    }

    public boolean isModified() {
        return modified;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public boolean isHidden() {
        if (hidden) {
            return true;
        }
        for (CellRows row : series) {
            if (row.isActive()) {
                return false;
            }
        }
        return !series.isEmpty();
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public void setDeleteZero(boolean deleteZero) {
        this.deleteZero = deleteZero;
    }

    public boolean isDeleteZero() {
        return deleteZero;
    }

    /** Rereads the data of the series. */
    public void refresh() {
        for (CellRows row : series) {
            row.invalidateData();
        }
        revision++;
    }

    public void refreshAll() {
        refresh();
        modified = false;
    }

    public int getRevision() {
        return revision;
    }

    /**
     * The smallest (min) or largest value of the active series; stacked groups use the sums of
     * the points (text: count text cells as zero). Infinity when there is none.
     */
    public double valueExtreme(boolean min, boolean text) {
        double result = min ? Double.POSITIVE_INFINITY : Double.NEGATIVE_INFINITY;
        if (isStackedGroup()) {
            int points = 0;
            for (CellRows row : series) {
                points = Math.max(points, row.getCount());
            }
            for (int p = 0; p < points; p++) {
                double pos = 0;
                double neg = 0;
                for (CellRows row : series) {
                    if (row.isActive() && p < row.getCount()) {
                        double v = row.getValue(p, text);
                        if (!Double.isNaN(v)) {
                            if (v >= 0) {
                                pos += v;
                            } else {
                                neg += v;
                            }
                        }
                    }
                }
                result = min ? Math.min(result, neg) : Math.max(result, pos);
            }
            return result;
        }
        for (CellRows row : series) {
            if (!row.isActive()) {
                continue;
            }
            for (int p = 0, n = row.getCount(); p < n; p++) {
                double v = row.getValue(p, text);
                if (Double.isNaN(v) || (deleteZero && v == 0)) {
                    continue;
                }
                result = min ? Math.min(result, v) : Math.max(result, v);
            }
        }
        return result;
    }

    /**
     * The smallest or largest category value (scatter and date axes); points without a numeric
     * category count by position from 1.
     */
    public double categoryExtreme(boolean min, boolean text) {
        double result = min ? Double.POSITIVE_INFINITY : Double.NEGATIVE_INFINITY;
        for (CellRows row : series) {
            if (!row.isActive()) {
                continue;
            }
            for (int p = 0, n = row.getCount(); p < n; p++) {
                double c = row.getCategory(p);
                if (Double.isNaN(c)) {
                    c = p + 1;
                }
                result = min ? Math.min(result, c) : Math.max(result, c);
            }
        }
        return result;
    }

    /**
     * The smallest or largest absolute value (bubble sizes, pie slices).
     */
    public double areaExtreme(boolean min) {
        double result = min ? Double.POSITIVE_INFINITY : Double.NEGATIVE_INFINITY;
        for (CellRows row : series) {
            for (int p = 0, n = row.getCount(); p < n; p++) {
                double v = row.getValue(p, false);
                if (!Double.isNaN(v)) {
                    result = min ? Math.min(result, Math.abs(v)) : Math.max(result, Math.abs(v));
                }
            }
        }
        return result;
    }

    boolean isStackedGroup() {
        return false;
    }
}
