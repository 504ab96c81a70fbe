/*
 * Keeps a growable list of doubles whose backing array may be longer than the logical size. add
 * grows it through resize, copy reserves room and then copies only the used part, and equals
 * compares element by element, treating two NaNs at the same place as equal.
 */
package com.mirafen.core;

public class DoubleArray extends Composite
{
    @Override
    public Copyable newInstance(EvalContext mergeContext) {
        return new DoubleArray();
    }

    @Override
    public void copy(CellSink source, EvalContext mergeContext) {
        DoubleArray other = (DoubleArray)source;
        // reserve grows the array to at least the other size but leaves size at 0, and the
        // assignment that follows sets the real size.
        this.reserve(other.size);
        if ((this.size = other.size) > 0) {
            System.arraycopy(other.data, 0, this.data, 0, this.size);
        }
    }

    @Override
    public boolean equals(CellSink source) {
        final DoubleArray other = (DoubleArray)source;
        if (this.size == other.size) {
            int index = this.size;
            while (index-- > 0) {
                if (this.data[index] != other.data[index]) {
                    // A mismatch passes only when both values are NaN, since NaN != NaN is always
                    // true.
                    if (!Double.isNaN(this.data[index]) || !Double.isNaN(other.data[index])) {
                        return false;
                    }
                    continue;
                }
            }
            return true;
        }
        return false;
    }

    public final int getSize() {
        return this.size;
    }

    public double get(int index) {
        return this.data[index];
    }

    public void reserve(int capacity) {
        this.resize(capacity, false);
        this.resize(0, false);
    }

    /**
     * Grows by a sixth of the current size, kept between 4 and 1024; for size 10 that is max(4, 1)
     * = 4.
     */
    public int growthIncrement() {
        return Math.min(1024, Math.max(4, this.size / 6));
    }

    /**
     * Without exact, capacity only grows, to capacity plus growthIncrement or to newSize if that
     * is larger: capacity 10, size 10 and newSize 11 give 14. With exact, the array is cut or
     * grown to exactly newSize, and set to null at 0.
     */
    public void resize(int newSize, boolean exact) {
        int capacity = (this.data != null) ? this.data.length : 0;
        if (capacity < newSize || (exact && capacity != newSize)) {
            int newCapacity = newSize;
            if (!exact) {
                if (newCapacity > capacity) {
                    newCapacity = capacity + this.growthIncrement();
                    if (newCapacity < newSize) {
                        newCapacity = newSize;
                    }
                }
                else {
                    newCapacity = capacity;
                }
            }
            if (newCapacity != capacity) {
                if (newCapacity > capacity) {
                    final double[] grown = new double[newCapacity];
                    if (capacity > 0) {
                        System.arraycopy(this.data, 0, grown, 0, capacity);
                    }
                    this.data = grown;
                }
                else if (newCapacity > 0) {
                    try {
                        final double[] shrunk = new double[newCapacity];
                        System.arraycopy(this.data, 0, shrunk, 0, newCapacity);
                        this.data = shrunk;
                    }
                    catch (OutOfMemoryError outOfMemoryError) {}
                }
                else {
                    this.data = null;
                }
            }
        }
        this.size = newSize;
    }

    public void set(int index, double value) {
        this.data[index] = value;
    }

    private int size;
    private double[] data;

    public int add(double value) {
        final int index = this.size;
        this.resize(index + 1, false);
        this.data[index] = value;
        return index;
    }
}
