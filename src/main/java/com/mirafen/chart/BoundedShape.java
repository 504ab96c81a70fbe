/*
 * Rectangle that records whether its pixel position and pixel size are still valid. It can also
 * carry an optional offset point and an optional State, which holds a manual layout as left, top,
 * width and height numbers. Changing the origin or size, or changing layout numbers through
 * StateAccessor, clears the matching flag. A later caller can then recompute and set the flags
 * back with setValid or the setters. StateAccessor is an inner view that can only be made for a
 * shape that already has a State (see createState). It exposes that State through the
 * ManualLayout.StateAccessor interface and updates the outer shape's flags. copy takes the flags
 * and offset from the source and copies its State into a fresh object.
 */
package com.mirafen.chart;

import com.mirafen.core.CopyUtil;
import com.mirafen.border.Box;
import com.mirafen.border.Point2;
import com.mirafen.core.Copyable;
import com.mirafen.core.EvalContext;
import com.mirafen.core.CellSink;

public class BoundedShape extends Box {

    /**
     * The two flags are independent: false means the value changed after the last validation.
     */
    private boolean sizeValid;
    private boolean positionValid;
    /**
     * Null means no offset is in use, and hasOffset reports false.
     */
    private Point2 offset;
    /**
     * Null means no manual layout. getState, getRatios and StateAccessor all need it to be
     * non-null.
     */
    private BoundedShape.State state;

    public BoundedShape() {
        // A new shape starts with no offset, zero bounds and both flags valid.
        this.resetOffset(false);
    }

    protected BoundedShape(BoundedShape copy, EvalContext context) {
        super(copy, context);
    }

    @Override
    public Copyable newInstance(EvalContext context) {
        return new BoundedShape(this, context);
    }

    @Override
    public void copy(CellSink source, EvalContext context) {

        // source must be a BoundedShape, or the cast throws ClassCastException.
        BoundedShape chart = (BoundedShape) source;
        this.sizeValid = chart.sizeValid;
        this.positionValid = chart.positionValid;
        this.offset = (Point2) CopyUtil.copyValue(chart.offset, context);
        super.copy(source, context);
        // The State is only replaced when the source has one. If the source has none, this shape
        // keeps whatever State it already had.
        if (chart.hasState()) {
            this.state = new BoundedShape.State();
            this.state.copyFrom(chart.state);
        }
    }

    public boolean isSizeValid() {
        return this.sizeValid;
    }

    public boolean isPositionValid() {
        return this.positionValid;
    }

    public void setSizeValid(boolean valid) {
        this.sizeValid = valid;
    }

    public void setPositionValid(boolean valid) {
        this.positionValid = valid;
    }

    @Override
    public void setOrigin(int x2, int y2) {

        super.setOrigin(x2, y2);
        // Cleared after the superclass has moved the box, so callers see that the position needs
        // recomputing.
        this.positionValid = false;
    }

    @Override
    public void setSize(int width, int height) {

        super.setSize(width, height);
        this.sizeValid = false;
    }

    public Point2 getOffset() {
        return this.offset;
    }

    public void resetOffset(boolean usingOffset) {

        // true keeps or creates an offset at (0,0). false drops it, so hasOffset becomes false.
        if (usingOffset) this.setOffset(0, 0);
        else this.offset = null;


        // The flags are set after setBounds, so the shape ends up valid whatever setBounds does to
        // them.
        this.setBounds(0, 0, 0, 0);
        this.positionValid = true;
        this.sizeValid = true;
    }

    public void copyFrom(BoundedShape chart) {
        this.copy(chart, null);
    }

    public boolean hasOffset() {
        return this.offset != null;
    }

    public void setOffset(int x2, int y2) {

        // The point is created on first use, and from then on hasOffset is true.
        if (this.offset == null) this.offset = new Point2();

        this.offset.set(x2, y2);
    }

    @Override
    public String toString() {
        return super.toString();
    }

    boolean isValid() {
        return this.sizeValid && this.positionValid;
    }

    void setValid(boolean valid) {
        this.positionValid = valid;
        this.sizeValid = valid;
    }

    boolean hasState() {
        return this.state != null;
    }

    BoundedShape.State getState() {
        // Callers must check hasState or call createState first. Otherwise this throws
        // AssertionError.
        if (!this.hasState()) throw new AssertionError();
        else return this.state;
    }

    /**
     * True when the shape has a manual layout: its position and size are then fractions of the
     * container, which getRatios gives.
     */
    public boolean isRelative() {
        return this.hasState();
    }

    BoundedShape.State getRatios() {
        return this.getState();
    }

    BoundedShape.State createState() {
        // Replaces any existing State with a fresh one: all four numbers are zero and no width or
        // height is marked as set.
        return this.state = new BoundedShape.State();
    }

    void clearState() {
        this.state = null;
    }

    public BoundedShape.StateAccessor createAccessor() {
        return new BoundedShape.StateAccessor();
    }

    public class StateAccessor implements ManualLayout.StateAccessor {
        /**
         * When true, both validity queries report valid whatever the shape's flags say.
         */
        private boolean overridden = false;

        public boolean isSizeValid() {
            boolean valid = this.overridden || BoundedShape.this.isSizeValid();

            // With a width recorded, size also counts as valid when the recorded width and height
            // are both 0. For example, with sizeValid false, putWidth(0) and putHeight(0) make
            // this return true.
            if (this.hasWidth()) {
                return valid || this.requireWidth() == 0.0D && this.requireHeight() == 0.0D;
            }
            return valid;
        }

        public boolean isPositionValid() {
            return this.overridden || BoundedShape.this.isPositionValid();
        }

        public void setWidth(double width) {
            BoundedShape.this.getState().setWidth(width);
            // Every size setter clears sizeValid on the outer shape, and every position setter
            // clears positionValid.
            BoundedShape.this.sizeValid = false;
        }

        public double getWidth() {
            return BoundedShape.this.getState().getWidth();
        }

        public void setHeight(double height) {
            BoundedShape.this.getState().setHeight(height);
            BoundedShape.this.sizeValid = false;
        }

        public double getHeight() {
            return BoundedShape.this.getState().getHeight();
        }

        public void setTopY(double y) {
            BoundedShape.this.getState().setTopY(y);
            BoundedShape.this.positionValid = false;
        }

        public void setLeftX(double x) {
            BoundedShape.this.getState().setLeftX(x);
            BoundedShape.this.positionValid = false;
        }

        public double getTopY() {
            return BoundedShape.this.getState().getTopY();
        }

        public void setRightX(double x) {
            // Moves the left edge so the right edge lands on x, keeping the current width. Set the
            // width first.
            BoundedShape.this.getState().setRightX(x);
            BoundedShape.this.positionValid = false;
        }

        public double getLeftX() {
            return BoundedShape.this.getState().getLeftX();
        }

        public void setBottomY(double y) {
            BoundedShape.this.getState().setBottomY(y);
            BoundedShape.this.positionValid = false;
        }

        public double requireWidth() {
            return BoundedShape.this.getState().requireWidth();
        }

        public void setWidthKnown(double width) {
            // Unlike setWidth, stores the value unclamped and marks the width as set.
            BoundedShape.this.getState().putWidth(width);
            BoundedShape.this.sizeValid = false;
        }

        public double requireHeight() {
            return BoundedShape.this.getState().requireHeight();
        }

        public void setHeightKnown(double height) {
            BoundedShape.this.getState().putHeight(height);
            BoundedShape.this.sizeValid = false;
        }

        public boolean hasWidth() {
            return BoundedShape.this.getState().hasWidth();
        }

        public boolean hasHeight() {
            return BoundedShape.this.getState().hasHeight();
        }

        public void setHeightSet(boolean f) {
            // Changes only the flag: validity is not touched.
            BoundedShape.this.getState().setHeightSet(f);
        }

        private StateAccessor() {
            // Only reachable through createAccessor. It throws AssertionError if the shape has no
            // State.
            if (!BoundedShape.this.hasState()) throw new AssertionError();
        }
    }

    /**
     * Plain holder for four numbers. The ratio getters return the same fields as getLeftX,
     * getTopY, getWidth and getHeight.
     */
    static class State {
        private double leftX;
        private double topY;
        private double widthValue;
        private double heightValue;

        public void copyFrom(BoundedShape.State other) {
            this.leftX = other.leftX;
            this.topY = other.topY;
            this.widthValue = other.widthValue;
            this.heightValue = other.heightValue;
            this.widthSet = other.widthSet;
            this.heightSet = other.heightSet;
        }

        public double getLeftX() {
            return this.leftX;
        }

        /** The manual layout as fractions of the container: left, top, width and height. */
        public double getXRatio() {
            return this.leftX;
        }

        public double getYRatio() {
            return this.topY;
        }

        public double getWidthRatio() {
            return this.widthValue;
        }

        public double getHeightRatio() {
            return this.heightValue;
        }

        public void setLeftX(double x) {
            this.leftX = x;
        }

        public double getTopY() {
            return this.topY;
        }

        public void setTopY(double y) {
            this.topY = y;
        }

        public void setRightX(double x) {
            // For example, with width 0.3, setRightX(0.9) gives left 0.6.
            this.leftX = x - this.widthValue;
        }

        public void setBottomY(double y) {
            this.topY = y - this.heightValue;
        }

        public double getWidth() {
            return this.widthValue;
        }

        public void setWidth(double width) {
            // Negative input is stored as 0, so -0.2 becomes 0.
            this.widthValue = width >= 0.0D ? width : 0.0D;
        }

        public double getHeight() {
            return this.heightValue;
        }

        public void setHeight(double height) {
            this.heightValue = height >= 0.0D ? height : 0.0D;
        }

        public double requireWidth() {
            // Throws AssertionError until putWidth or putHeight has run.
            if (!this.widthSet) throw new AssertionError();
            else return this.widthValue;
        }

        public void putWidth(double width) {
            this.widthValue = width;
            this.widthSet = true;
        }

        public double requireHeight() {
            // Gated on widthSet, which putWidth and putHeight both set.
            if (!this.widthSet) throw new AssertionError();
            else return this.heightValue;
        }

        public void putHeight(double height) {
            this.heightValue = height;
            this.widthSet = true;
        }

        public boolean hasWidth() {
            return this.widthSet;
        }

        public boolean hasHeight() {
            return this.heightSet;
        }

        public void setHeightSet(boolean f) {
            this.heightSet = f;
        }

        /**
         * Both start false. heightSet changes only through setHeightSet.
         */
        private boolean widthSet = false;
        private boolean heightSet = false;
    }
}
