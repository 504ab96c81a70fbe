/*
 * Drags one point's outline in and out along the line from the shape data's center at that point's
 * angle, then stores the result as the series' explosion percentage. start loads the point list.
 * It computes the angle's end point on the radiusX/radiusY ellipse and recomputes the angle from
 * that rounded end point. moveBy projects the pointer's movement onto that line. tryMove then
 * translates the outline only if it stays inside the sheet margins and on the angle's side of the
 * center. resizeBy does nothing, so only the move path changes anything. finish, through
 * showFeedback, converts the final distance from the center into a percentage of the radius.
 */
package com.mirafen.chart;

import com.mirafen.border.AbstractCanvas;
import com.mirafen.border.Box;
import com.mirafen.border.PointList;
import com.mirafen.distribution.DoubleCodec;
import com.mirafen.distribution.Geometry;

public class RotateDragger extends AbstractDragger {

    protected int originX;
    protected int originY;
    private int radius;
    /**
     * Copy of current taken by preview. It is used by drawBase and hasChanged.
     */
    private PointList baseline;
    private PointList current;
    private double angle;
    protected int endX;
    protected int endY;
    private int startX;
    private int startY;
    private SeriesName frame;
    private ReferenceObject shapeData;

    public RotateDragger(DelayedTask host, SeriesName frame) {
        super(host);
        this.frame = frame;
        this.shapeData = getDataModel().getShapeData();
        // current is assigned only in start, so start must run before any drag step.
        baseline = new AnchoredPointList();
    }

    @Override
    public void preview() {
        baseline.setFrom(current);
    }

    @Override
    public boolean isApplicable() {
        return true;
    }

    @Override
    public Box adjust(Box old_size) {
        // The current outline's bounds, grown by marginX on all four sides.
        old_size.assign(getCurrentBounds());

        old_size.inflate(sheet.marginX, sheet.marginX);

        return old_size;
    }

    @Override
    public int getCursor() {
        return 1073741861;
    }

    @Override
    public void commit(boolean finished) {
        // The final commit re-lays out the sheet and refreshes the whole host. Intermediate steps
        // repaint only the dirty region.
        if (finished) {
            sheet.refreshLayout();

            refreshHost();
        } else
            commitBounds();
    }

    @Override
    public void drawCurrent(AbstractCanvas canvas) {
        canvas.drawShapeGroup(current);
    }

    @Override
    public void drawBase(AbstractCanvas canvas) {
        canvas.drawShapeGroup(baseline);
    }

    @Override
    public boolean hasChanged() {
        return !baseline.sameAs(current);
    }

    @Override
    public void moveBy(int x2, int y2) {

        double distance;

        // distance is the length of the pointer's movement from the start point, projected onto
        // the center-to-end direction. This equals the pointer's distance from the line through
        // the start point at right angles to that direction. A horizontal or vertical direction
        // reduces it to a plain x or y difference.
        if (endY == originY) distance = Math.abs(x2 - startX);
        else if (endX == originX) distance = Math.abs(y2 - startY);
        else {
            double slope = (double) (endX - originX) / (double) (endY - originY);
            double y_int = (double) (startX * (originX - endX)) / (double) (endY - originY) - (double) startY;
            distance = Math.abs(slope * (double) x2 + (double) y2 + y_int) / Math.sqrt(1.0D + slope * slope);
        }

        // Negated when isSameDirection reports false, giving a signed position along the line.
        if (!Geometry.isSameDirection(startX, startY, x2, y2, originX, originY, shapeData.radiusX, shapeData.radiusY, angle)) distance = -distance;


        // Converted back to an offset from the start along the angle. lastX and lastY hold the
        // last applied offset, so the outline moves by the difference. Example: at angle 0,
        // distance 30 and lastX 20 move it 10 to the right.
        x2 = (int) (distance * DoubleCodec.cosDegrees(angle) + 0.5D);
        y2 = (int) (distance * DoubleCodec.sinDegrees(angle) + 0.5D);
        // Offsets are recorded only for accepted moves, so a rejected delta is retried on the next
        // step.
        if (tryMove(angle, x2 - lastX, y2 - lastY)) {
            lastX = x2;
            lastY = y2;
        }
    }

    @Override
    public void resizeBy(int x2, int y2) {
    }

    @Override
    public void start(int x2, int y2) {
        this.current = this.loadPoints();
        super.start(x2, y2);
        // Reset after super.start because here they hold offsets from the start point, not pointer
        // positions.
        this.lastY = 0;
        this.lastX = 0;
        this.startX = x2;
        this.startY = y2;
        this.angle = this.shapeData.getAngle(this.getTarget());
        this.originX = this.shapeData.centerX;
        this.originY = this.shapeData.centerY;
        // End point on the ellipse, rounded by adding 0.5 before truncation.
        this.endX = this.originX + (int) ((double) this.shapeData.radiusX * DoubleCodec.cosDegrees(this.angle) + 0.5D);
        this.endY = this.originY + (int) ((double) this.shapeData.radiusY * DoubleCodec.sinDegrees(this.angle) + 0.5D);
        // Recomputed from the rounded end point, in degrees. Example: 45° with radiusX 100 and
        // radiusY 50 gives end offset (71,35) and a new angle of about 26.2°.
        this.angle = Math.atan2(this.endY - this.originY, this.endX - this.originX) * 180.0D / 3.141592653589793D;
        this.radius = this.getSpan();
    }

    @Override
    public void showFeedback() {

        int x2 = this.currentX();
        int y2 = this.currentY();
        double d = Geometry.distanceBetweenPoints(this.originX, this.originY, x2, y2);
        // Explosion = d·100/(radius + 0.5), truncated. For example, d 20 and radius 100 give 19.
        this.frame.series.setExplosion((int) (d * 100.0D / ((double) this.radius + 0.5D)));
    }

    protected Box getCurrentBounds() {
        return this.current.getBounds();
    }

    protected PointList loadPoints() {
        return this.getSourceModel().getPoints(this.getTarget());
    }

    protected int getTarget() {
        return this.frame.getIndex();
    }

    protected int getSpan() {
        return this.shapeData.area.getHalfWidth();
    }

    protected DataModel getDataModel() {
        return this.frame.owner;
    }

    protected void moveCurrent(int deltaX, int deltaY) {

        this.current.translate(deltaX, deltaY);
        // Keeps the anchor of an AnchoredPointList in step with its points.
        if (this.current instanceof AnchoredPointList) {
            ((AnchoredPointList) this.current).anchor.offset(deltaX, deltaY);
        }
    }

    private double getDistance() {
        int percent = this.frame.series.getExplosion();
        // Subtracts the part of the radius that the current explosion accounts for. Example:
        // radius 100 and explosion 25 give 100 − 2500/125 = 80.
        double limit = this.radius - (double) (this.radius * percent) / (double) (percent + 100);
        // Uses the point a quarter of the way through the list as the reference point.
        int i = this.current.count / 4;
        return Geometry.distanceBetweenPoints(this.originX, this.originY, this.current.xs[i], this.current.ys[i]) - limit;
    }

    private SourceModel getSourceModel() {
        return (SourceModel) this.getDataModel();
    }

    private int currentX() {
        // Chart types 6 and 10 use the first outline point. Other types place the reference at
        // getDistance along the angle.
        return this.usesFixedEnd() ? this.current.xs[0] : (int) ((double) this.originX + this.getDistance() * DoubleCodec.cosDegrees(this.angle) + 0.5D);
    }

    private int currentY() {
        return this.usesFixedEnd() ? this.current.ys[0] : (int) ((double) this.originY + this.getDistance() * DoubleCodec.sinDegrees(this.angle) + 0.5D);
    }

    private boolean usesFixedEnd() {
        short type = this.frame.series.getChartType();
        return type == 6 || type == 10;
    }

    private boolean tryMove(double angle2, int deltaX, int deltaY) {

        Box old_bounds = this.getCurrentBounds();
        boolean flag = true;
        // Rejects any move that would push the outline's bounds outside the sheet's area inside
        // its margins, measured from the sheet's origin.
        if (old_bounds.originX + deltaX >= this.sheet.originX + this.sheet.marginX
                && old_bounds.originX + deltaX + old_bounds.width <= this.sheet.originX + this.sheet.width - this.sheet.marginX
                && old_bounds.originY + deltaY >= this.sheet.originY + this.sheet.marginY
                && old_bounds.originY + deltaY + old_bounds.height <= this.sheet.originY + this.sheet.height - this.sheet.marginY) {

            int currX = this.currentX();
            int currY = this.currentY();
            // Rejects a move that would carry the reference point across the center against the
            // angle's direction. For example, at angle 0 the new x may not fall below originX.
            if (DoubleCodec.cosDegrees(angle2) > 0.0D && (double) (currX + deltaX) < (double) this.originX) flag = false;
            else if (DoubleCodec.cosDegrees(angle2) < 0.0D && (double) (currX + deltaX) > (double) this.originX) flag = false;
            else if (DoubleCodec.sinDegrees(angle2) > 0.0D && (double) (currY + deltaY) < (double) this.originY) flag = false;
            else if (DoubleCodec.sinDegrees(angle2) < 0.0D && (double) (currY + deltaY) > (double) this.originY) flag = false;


            if (!flag) {
                // On that rejection, the outline is shifted so the reference point sits on the
                // center. The result stays false, so the offsets are not updated.
                this.moveCurrent(this.originX - currX, this.originY - currY);
            }
        } else flag = false;

        if (flag) this.moveCurrent(deltaX, deltaY);

        return flag;
    }

}
