package com.mirafen.sheet.pivot;

import com.mirafen.n.biffwriter.SheetRecord;

/**
 * Pivot tables as the charts of a workbook see them.
 */
public final class PivotTable {

	private PivotTable() {
	}

	/** A pivot table seen as the source of a pivot chart. */
	public static class View implements PivotSource {

		private final SheetRecord source;

		public View(SheetRecord source) {
			this.source = source;
		}

		/** The definition of the pivot table. */
		public SheetRecord getSource() {
			return source;
		}

		@Override
		public String getName() {
			return source.getName() != null ? source.getName().toString() : "";
		}
	}
}
