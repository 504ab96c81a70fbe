package com.mirafen.chart;

import com.mirafen.core.CellValue;

import java.util.ArrayList;

/**
 * Series data held in memory by an edit context: rows of values per slot (0 values,
 * 1 categories, ...), used while a chart is edited without a data sheet.
 */
public class SeriesDataSource implements DataSource {

    private final DefaultEditContext context;
    private final ArrayList<ArrayList<ArrayList<CellValue>>> rows = new ArrayList<ArrayList<ArrayList<CellValue>>>();

    SeriesDataSource(DefaultEditContext context) {
        this.context = context;
    }

    public DefaultEditContext getContext() {
        return context;
    }

    @Override
    public int getRowCount() {
        return rows.size();
    }

    /** The number of values of row (slot 0). */
    @Override
    public int kindAt(int row) {
        return row >= 0 && row < rows.size() ? slot(row, 0).size() : 0;
    }

    @Override
    public CellValue valueAtIndex(int row, int point, int slot) {
        if (row < 0 || row >= rows.size()) {
            return null;
        }
        ArrayList<CellValue> values = slot(row, slot);
        return point >= 0 && point < values.size() ? values.get(point) : null;
    }

    /** Sets a value, growing the rows and slots as needed. */
    public void setValue(int row, int point, int slot, CellValue value) {
        while (rows.size() <= row) {
            rows.add(new ArrayList<ArrayList<CellValue>>());
        }
        ArrayList<CellValue> values = slot(row, slot);
        while (values.size() <= point) {
            values.add(null);
        }
        values.set(point, value);
    }

    public void setNumber(int row, int point, int slot, double number) {
        CellValue value = new CellValue();
        value.setNumber(number);
        setValue(row, point, slot, value);
    }

    private ArrayList<CellValue> slot(int row, int slot) {
        ArrayList<ArrayList<CellValue>> slots = rows.get(row);
        while (slots.size() <= slot) {
            slots.add(new ArrayList<CellValue>());
        }
        return slots.get(slot);
    }
}
