/*
 * Holds a growable list of Box rectangles that a VarianceAccumulator parent fills through addItem,
 * and acts as a single Drawable for all of them. writeTo either hit-tests or paints the boxes,
 * depending on whether a canvas is given; attach binds a new parent and empties the list. The kind
 * picks both the style format and the label: kind 17 uses format 1 and the first label, and any
 * other kind uses format 0 and the second.
 */
package com.mirafen.chart;

import com.mirafen.border.AbstractCanvas;
import com.mirafen.border.Box;
import com.mirafen.border.Region;
import com.mirafen.core.ObjectStore;

class ElementList implements Drawable {

	private VarianceAccumulator parent;

	private ObjectStore items;

	private BandOwner context;

	private short kind;

	ElementList(BandOwner context, short kind) {
		this.context = context;
		this.kind = kind;
		items = new ObjectStore(Box.class);
	}

	Box addItem(int x, int y, int width, int height) {
		int index = size();
		resize(index + 1);

		Box item = itemAt(index);
		item.setBounds(x, y, width, height);
		return item;
	}

	public void clear() {
		items.clear();
	}

	/**
	 * Without a canvas, a state that is not drawing accepts this list on the first box that holds
	 * the point, and a drawing state renders the list. Painting needs a parent from attach, which
	 * supplies the origin and the style.
	 */
	void writeTo(AbstractCanvas p, BandVisitor state) {
		if (p == null) {
			if (!state.isDrawing()) {
				int n = size();

				for (int i = 0; i < n; i++) {
					if (itemAt(i).containsPoint(state.x, state.y)) {
						state.accept(this);
						break;
					}
				}
			} else {
				state.render(this);
			}

		} else {
			p.toLogicalX(parent.getOrigin());
			boolean primary = isFirstKind();
			p.setSurface(parent.getStyle().getFormat(primary ? 1 : 0));

			int n = size();
			for (int i = 0; i < n; i++) {
				GridSheet.paintItem(p, itemAt(i), true);
			}
		}
	}

	public void getSizeInto(int[] size) {
	}

	int size() {
		return items.count();
	}

	Box itemAt(int index) {
		return (Box) items.get(index);
	}

	public void fillRegion(Region result) {
		int n = size();
		while (n-- > 0) {
			BandVisitor.collect(result, itemAt(n));
		}
	}

	public Object getSource() {
		return parent;
	}

	void attach(VarianceAccumulator parent) {
		this.parent = parent;
		resize(0);
	}

	public String getLabel() {
		return getSheet().getString(isFirstKind() ? 1073741851 : 1073741852);
	}

	public short getKind() {
		return kind;
	}

	public boolean isFixed() {
		return false;
	}

	public DragListener createDragListener(DelayedTask controller) {
		return null;
	}

	public boolean isEnabled() {
		return context.getBook().isPrimary();
	}

	private GridSheet getSheet() {
		return context.getSheet();
	}

	void reset() {
		resize(0);
	}

	/**
	 * Only slots that come back null after resizeTo get a fresh Box, so boxes already stored are
	 * reused by addItem.
	 */
	private void resize(int size) {
		int n = size();

		if (n != size) {
			items.resizeTo(size, false);

			for (int i = n; i < size; i++) {
				if (items.get(i) == null) {
					items.put(i, new Box());
				}
			}
		}
	}

	private boolean isFirstKind() {
		return kind == 17;
	}
}
