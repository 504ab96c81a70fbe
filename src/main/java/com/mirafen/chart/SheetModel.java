package com.mirafen.chart;

import com.mirafen.border.Box;
import com.mirafen.core.NodeArray;

/**
 * The model behind a chart sheet: its series rows, anchors, scale, data labels and the element
 * whose line and fill the plot is drawn with. Changes to the label formats mark it modified.
 */
public class SheetModel {

	/** The chart environment the model belongs to. */
	CellEnvironment environment;

	private final SheetState view;
	private final VarianceAccumulator accumulator;
	private final BoundedShape shape = new BoundedShape();
	private final Box rect = new Box();
	private final NodeArray rows = new NodeArray(CellRows.class);
	private final CellAnchor[] anchors;
	private SheetView labels;
	private double scaleX = 1.0;
	private double scaleY = 1.0;
	private boolean selected;
	private boolean modified;

	SheetModel(CellEnvironment environment, SheetState view, VarianceAccumulator accumulator,
			CellAnchor... anchors) {
		this.environment = environment;
		this.view = view;
		this.accumulator = accumulator;
		this.anchors = anchors;
	}

	/** The anchor at the index (0 is the top-left one), or null when there is none. */
	CellAnchor getAnchor(int index) {
		return index < anchors.length ? anchors[index] : null;
	}

	/** The model's rectangle in virtual coordinates. */
	Box getRect() {
		return rect;
	}

	/** A model is ready once it has an environment and at least one series row. */
	boolean isReady() {
		if (environment != null) {
			syncRows();
		}
		return environment != null && rows.size() > 0;
	}

	SheetState getView() {
		return view;
	}

	boolean isSelected() {
		return selected;
	}

	VarianceAccumulator getAccumulator() {
		return accumulator;
	}

	BoundedShape getShape() {
		return shape;
	}

	/** The data labels; created on first use, and their changes mark this model modified. */
	SheetView getLabels() {
		if (labels == null) {
			labels = new SheetView(this);
		}
		return labels;
	}

	boolean hasLabels() {
		return labels != null;
	}

	/** The series rows: all of them, or only the active ones. */
	NodeArray getRowsList(boolean activeOnly) {
		syncRows();
		if (!activeOnly) {
			return rows;
		}
		NodeArray active = new NodeArray(CellRows.class);
		for (int i = 0; i < rows.size(); i++) {
			CellRows r = (CellRows) rows.get(i);
			if (r.isActive()) {
				active.add(r);
			}
		}
		return active;
	}

	/** The first series row of the given chart type, or null. */
	CellRows getRows(int type) {
		syncRows();
		for (int i = 0; i < rows.size(); i++) {
			CellRows r = (CellRows) rows.get(i);
			if (r.getType() == type) {
				return r;
			}
		}
		return null;
	}

	/** The series rows are the series of the chart's plot area, in plot order. */
	private void syncRows() {
		rows.clear();
		PlotArea plot = environment.getPlotArea();
		for (int i = 0; i < plot.getSeriesCount(); i++) {
			rows.add(plot.getSeriesAt(i));
		}
	}

	void setScale(double x, double y) {
		if (x != scaleX || y != scaleY) {
			scaleX = x;
			scaleY = y;
			modified = true;
		}
	}

	double getScaleX() {
		return scaleX;
	}

	double getScaleY() {
		return scaleY;
	}

	void setModified(boolean modified) {
		this.modified = modified;
	}
}
