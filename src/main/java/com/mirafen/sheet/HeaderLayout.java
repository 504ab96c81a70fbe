package com.mirafen.sheet;

/**
 * The layout of a pane along one axis: the heading band (headerSize pixels), the pixel span of the
 * cells (start to end) and the rows or columns shown in it, in order.
 */
public class HeaderLayout {

	/** A row or column shown: its index, its start pixel and its size. */
	public static class Item {
		public final int index;
		public final int position;
		private final int size;

		public Item(int index, int position, int size) {
			this.index = index;
			this.position = position;
			this.size = size;
		}

		public int getSize() {
			return size;
		}
	}

	public int headerSize;
	public int start;
	public int end;
	public int count;
	public int firstIndex;
	public Item[] items = new Item[0];

	/** Whether the row or column with this index is among the items. */
	public boolean isShown(int index) {
		for (int i = 0; i < count; i++)
			if (items[i].index == index)
				return items[i].getSize() > 0;
		return false;
	}

	/** The item under a pixel, or -1. */
	public int itemAt(int pixel) {
		for (int i = 0; i < count; i++)
			if (pixel >= items[i].position && pixel < items[i].position + items[i].getSize())
				return i;
		return -1;
	}
}
