package com.mirafen.sheet;

/**
 * What a style specification is applied to: an index and a style with its cell style and two
 * texts.
 */
public class StyleTarget {

	private int index;
	private final Style style = new Style();

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public Style getStyle() {
		return style;
	}

	public static class Style {
		private CellStyle cellStyle = CellStyle.DEFAULT;
		private String first;
		private String second;

		public CellStyle getCellStyle() {
			return cellStyle;
		}

		public void setCellStyle(CellStyle cellStyle) {
			this.cellStyle = cellStyle;
		}

		public String getFirst() {
			return first;
		}

		public void setFirst(String first) {
			this.first = first;
		}

		public String getSecond() {
			return second;
		}

		public void setSecond(String second) {
			this.second = second;
		}
	}
}
