/*
 * Chooses which rows of the active series are marked, using each row's dirty field as the mark.
 * applyMode applies one rule according to mode: 0 marks the last cutoffCount rows, 1 marks rows
 * scoring below the average value, 2 marks rows scoring below percentile percent of the series
 * total, and 3 keeps marks set by hand. After any rule, the last row ends up marked only when no
 * row, itself included, was marked. setRowSelected clears valid, which stops cutoffCount and
 * average from being recomputed.
 */
package com.mirafen.chart;

import com.mirafen.core.Composite;
import com.mirafen.core.Copyable;
import com.mirafen.core.EvalContext;
import com.mirafen.core.Owner;
import com.mirafen.core.CellSink;
import com.mirafen.distribution.DoubleCodec;

public class FilterSettings extends Composite {

	public int percent;

	public int ceiling;

	public int percentile;

	public double average;

	public int cutoffCount;

	public short mode;

	public boolean valid;

	public boolean tracking;

	private ChartHost sheet;

	FilterSettings(ChartHost context) {
		this.sheet = context;
	}

	protected FilterSettings(FilterSettings c, EvalContext p2) {
		super(c, p2);
	}

	public Copyable newInstance(EvalContext c) {
		return new FilterSettings(this, c);
	}

	public void copy(CellSink baseObject, EvalContext c) {
		FilterSettings cell = (FilterSettings) baseObject;

		tracking = cell.tracking;
		valid = cell.valid;
		mode = cell.mode;
		cutoffCount = cell.cutoffCount;
		average = cell.average;
		percentile = cell.percentile;
		ceiling = cell.ceiling;
		percent = cell.percent;

		super.copy(baseObject, c);
		// The host reference is resolved through the copy context instead of being taken over
		// directly.
		sheet = (ChartHost) ChartValidator.resolveRef((Owner) cell.sheet, c);
	}

	public int getPercent() {
		return percent;
	}

	public int getCeiling() {
		return ceiling;
	}

	public int getPercentile() {
		return percentile;
	}

	public int getCutoffCount() {
		updateCutoffCount();
		return cutoffCount;
	}

	public short getMode() {
		return mode;
	}

	public double getAverage() {
		updateAverage();
		return average;
	}

	public boolean isValid() {
		return valid;
	}

	public boolean isTracking() {
		return tracking;
	}

	public boolean isRowSelected(int index) {
		return findActiveSeries().get(index).dirty;
	}

	public void setPercent(int newPercent) {
		if (percent != newPercent) {
			percent = newPercent;
			// A new percent only marks the host dirty; the marks are not recomputed.
			apply(true, false);
		}
	}

	public void setRowSelected(int index, boolean rowSelected) {
		ChartSeries row = findActiveSeries().get(index);

		if (row.dirty != rowSelected) {
			row.dirty = rowSelected;

			// The marks are re-applied only in mode 3, which here just updates the last row.
			if (mode == 3) {
				apply(true, true);
			}

			valid = false;
		}
	}

	void reset() {
		tracking = false;
		valid = true;
		mode = 0;
		cutoffCount = 2;
		percentile = 33;
		average = 0;
		ceiling = 75;
		percent = 100;
	}

	void apply(boolean dirty, boolean apply) {
		sheet.setDirty(dirty);

		if (apply) {
			applyMode();
		}
	}

	void applyMode() {
		switch (mode) {
		case 0:
			selectTopCount();
			break;

		case 1:
			selectAboveAverage();
			break;

		case 2:
			selectByPercentOfMax();
			break;

		case 3:
			keepSelection();
			break;
		}

		ChartSeries last = findActiveSeries().last();
		last.getValueRange = true;
		// hasSelection is read before this assignment, so a mark the last row got from the rule
		// also counts.
		last.dirty = !hasSelection();
		findActiveSeries().setFlag(false);
	}

	private void updateCutoffCount() {
		if (valid) {
			// A third of the row count, so 9 rows give 3 and selectTopCount marks rows 6 to 8.
			cutoffCount = DoubleCodec.round(findActiveSeries().size() * 1. / 3);
		}
	}

	private void updateAverage() {
		if (valid) {
			CellRows items = findActiveSeries();
			int n = items.size();
			int count = 0;
			double sum = 0d;

			while (count < n) {
				sum += items.get(count).value();
				count++;
			}

			// With no rows, count is 0 and 0.0 / 0 gives NaN.
			average = sum / count;
		}
	}

	private boolean hasSelection() {
		CellRows series = findActiveSeries();
		int n = series.size();

		for (int i = 0; i < n; i++) {
			if (series.get(i).dirty) {
				return true;
			}
		}

		return false;
	}

	private void keepSelection() {
	}

	private void selectByPercentOfMax() {
		CellRows series = findActiveSeries();
		int n = series.size();

		// A total of 600 and percentile 33 give 198; rows scoring below that are marked.
		double value = series.total(true) * percentile / 100.0;

		for (int i = 0; i < n; i++) {
			ChartSeries row = series.get(i);
			row.dirty = row.getScore() < value;
		}
	}

	private void selectTopCount() {
		CellRows series = findActiveSeries();
		int n = series.size();

		updateCutoffCount();
		int start = n - cutoffCount;

		for (int i = 0; i < n; i++) {
			series.get(i).dirty = (i >= start);
		}
	}

	private void selectAboveAverage() {
		CellRows series = findActiveSeries();
		int n = series.size();

		updateAverage();

		for (int i = 0; i < n; i++) {
			ChartSeries row = series.get(i);
			row.dirty = row.getScore() < average;
		}
	}

	/**
	 * Returns the first series flagged active, or series 0 when none is.
	 */
	private CellRows findActiveSeries() {
		for (int i = 0; i < sheet.size(); i++) {
			CellRows series = sheet.getSeriesAt(i);
			if (series.active) {
				return series;
			}
		}

		return sheet.getSeriesAt(0);
	}
}
