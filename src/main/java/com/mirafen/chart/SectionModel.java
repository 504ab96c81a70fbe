package com.mirafen.chart;

import com.mirafen.core.ObjectStore;

/**
 * Model of a radar sheet. Each series keeps a SectionSet of spokes; the first set owns the shared
 * value scale, and the plot square it lays out is kept here for every set to draw in.
 */
class SectionModel extends SheetModel {

	/** The plot square of the radar, taken from the owning set's cache. */
	int left;
	int top;
	int width;
	int height;

	private final GridSheet sheet;
	private final ObjectStore sets = new ObjectStore(SectionSet.class);

	SectionModel(GridSheet sheet, CellEnvironment environment, SheetState view,
			VarianceAccumulator accumulator, CellAnchor... anchors) {
		super(environment, view, accumulator, anchors);
		this.sheet = sheet;
	}

	/** The set of the series, created when first asked for. */
	SectionSet getSectionSet(int seriesIndex) {
		if (seriesIndex >= sets.size()) {
			sets.setSize(seriesIndex + 1, true);
		}
		SectionSet set = (SectionSet) sets.get(seriesIndex);
		if (set == null) {
			set = new SectionSet(sheet);
			sets.set(seriesIndex, set);
		}
		return set;
	}

	/** The first series' set owns the layout that the other sets reuse. */
	boolean owns(SectionSet set) {
		return sets.size() > 0 && sets.get(0) == set;
	}

	/** Takes the plot square the cache laid out. */
	void applyTo(SectionCache cache) {
		left = cache.plot.originX;
		top = cache.plot.originY;
		width = cache.plot.width;
		height = cache.plot.height;
	}
}
