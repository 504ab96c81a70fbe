/*
 * Keeps a growable list of CellPosition points in an ObjectStore, adding one slot per addVertex or
 * addPoint call. resize changes the store only when the count differs and, when asked to fill,
 * puts a new point of the stored dimension in each empty slot it added, so getVertex on the new
 * index returns a usable point.
 */
package com.mirafen.chart;

import com.mirafen.core.ObjectStore;

public class CellPositions {

    private int dimension;
    private ObjectStore storage = new ObjectStore(CellPosition.class);

    CellPositions(int dimension) {
        this.dimension = dimension;
    }

    public ObjectStore getStorage() {
        return storage;
    }

    public CellPosition getVertex(int index) {
        return (CellPosition) storage.get(index);
    }

    public int size() {
        return storage.size();
    }

 	/**
 	 * Writes x into the Y slot and y into the Z slot, the slots that getUpper, getLower and getEnd
 	 * read.
 	 */
 	void addVertex(double x, double y) {
        int count = size();
		resize(count + 1, true, false);
		CellPosition vertex = getVertex(count);
		vertex.setY(x);
        vertex.setZ(y);
	}

	/** Adds a point with x in the X slot and y in the Y slot, as getPrimary and getSecondary read them. */
	void addPoint(double x, double y) {
		int count = size();
		resize(count + 1, true, false);
		CellPosition vertex = getVertex(count);
		vertex.setX(x);
		vertex.setY(y);
	}

	public CellPosition get(int index) {
		return getVertex(index);
	}

	void resize(int count, boolean fill, boolean wantCopy) {
		int oldCount = size();
		if (oldCount != count) {
			storage.resize(count, wantCopy);
			if (fill)
				for (int i = oldCount; i < count; i++) {
					if (storage.get(i) == null)
						storage.set(i, new CellPosition(dimension));
				}

		}
	}

	@Override
	public String toString() {
		return super.toString();
	}

}
