/*
 * Keeps a 2D span's ends as 3D points. Intersection and parallelism are tested in the xy plane,
 * and draw projects both ends to integer screen corners. intersect, isParallel and containsPoint
 * ignore z; only draw passes it on to the projection.
 */
package com.mirafen.chart.outline.scene;

import com.mirafen.border.Span;
import com.mirafen.core.Copyable;
import com.mirafen.core.EvalContext;
import com.mirafen.core.CellSink;

public class LineSegment extends Span {

    private Vector3 start;
    private Vector3 end;

    public LineSegment() {
        this.start = new Vector3();
        this.end = new Vector3();
    }

    @Override
    public Copyable newInstance(EvalContext ctx) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void copy(CellSink from, EvalContext ctx) {
        throw new UnsupportedOperationException();
    }

    public Vector3 getStart() {
        return this.start;
    }

    public Vector3 getEnd() {
        return this.end;
    }

    /**
     * Intersects the line through this segment with the line through the given segment
     * and stores the intersection in point. When bounded, the point must also lie on both segments.
     */
    public boolean intersect(LineSegment segment, Vector3 point, boolean bounded) {

        Vector3 segmentStart = segment.getStart();
        Vector3 segmentEnd = segment.getEnd();

        float segment1X1 = this.start.x;
        float segment1X2 = this.end.x;
        float segment1Y1 = this.start.y;
        float segment1Y2 = this.end.y;

        float segment2X1 = segmentStart.x;
        float segment2X2 = segmentEnd.x;
        float segment2Y1 = segmentStart.y;
        float segment2Y2 = segmentEnd.y;

        // each line as d1 * x + d2 * y = dc1
        double d1 = (double) segment1Y1 - segment1Y2;
        double d2 = (double) segment1X2 - segment1X1;
        double dc1 = d1 * segment1X1 + d2 * segment1Y1;

        double d3 = (double) segment2Y1 - segment2Y2;
        double d4 = (double) segment2X2 - segment2X1;
        double dc2 = d3 * segmentStart.x + d4 * segmentStart.y;

        // div is zero when the lines are parallel or either segment has zero length. In that case
        // intersect returns false and leaves point unchanged.
        double div = (d1 * d4 - d3 * d2);
        if (div == 0) {
            // Parallels
            return false;
        }

        // Find intersection coords
        double X = (dc1 * d4 - dc2 * d2) / div;
        double Y = (d1 * dc2 - d3 * dc1) / div;

        // Example: (0,0)-(2,2) against (0,2)-(2,0) gives d1 = -2, d2 = 2, dc1 = 0, d3 = 2, d4 = 2,
        // dc2 = 4 and div = -8. So X = -8 / -8 = 1 and Y = -8 / -8 = 1, and the stored z is 0.
        point.set((float) X, (float) Y, 0);

        // Unbounded, the result is true for any pair of lines that are not parallel. Bounded, the
        // point is stored even when it falls outside a segment.
        return (bounded == false
                || this.containsPoint(X, Y) && segment.containsPoint(X, Y));
    }

    public boolean isParallel(LineSegment other) {

        Vector3 segmentStart = other.getStart();
        Vector3 segmentEnd = other.getEnd();

        float x1 = this.start.x, y1 = this.start.y;
        float x2 = this.end.x, y2 = this.end.y;

        float x3 = segmentStart.x, y3 = segmentStart.y;
        float x4 = segmentEnd.x, y4 = segmentEnd.y;

        float aDiffX = (x2 - x1);
        float aDiffY = (y2 - y1);
        float bDiffX = (x4 - x3);
        float bDiffY = (y4 - y3);

        float aGrad, bGrad;
        // Slopes are measured along this segment's longer axis, as dy/dx or dx/dy, and the other
        // segment uses the same ratio. That ratio is infinite when its denominator is zero and 1
        // when the segment has zero length. (0,0)-(4,2) and (1,1)-(5,3) both give 0.5, within the
        // 0.001 tolerance. Reversing a segment's direction gives the same ratio.
        if (Math.abs(aDiffX) >= Math.abs(aDiffY)) {
            aGrad = aDiffX == 0 ? 1 : aDiffY / aDiffX;
            bGrad = bDiffX == 0 ? (bDiffY == 0 ? 1 : Float.POSITIVE_INFINITY) : bDiffY / bDiffX;
        }
        else {
            aGrad = aDiffY == 0 ? 1 : aDiffX / aDiffY;
            bGrad = bDiffY == 0 ? (bDiffX == 0 ? 1 : Float.POSITIVE_INFINITY) : bDiffX / bDiffY;
        }

        return (Math.abs(aGrad - bGrad) < 0.001);
    }

    public void setEndpoints(Vector3 start, Vector3 end) {
        this.start.copyFrom(start);
        this.end.copyFrom(end);
    }

    public void setSegment(float startX, float startY, float startZ, float endX, float endY, float endZ) {
        this.start.set(startX, startY, startZ);
        this.end.set(endX, endY, endZ);
    }

    public void draw(RenderContext ctx) {
        Vector3 start = ctx.project(this.start);
        // The start coordinates are copied to ints before end is projected, so the result does not
        // rely on the first projected vector surviving the second call.
        int startX = (int) start.x;
        int startY = (int) start.y;
        Vector3 end = ctx.project(this.end);
        this.setCorners(startX, startY, (int) end.x, (int) end.y);
    }

    private boolean containsPoint(double x, double y) {
        double x1;
        double x2;
        double y1;
        double y2;

        x1 = this.start.x;
        x2 = this.end.x;
        y1 = this.start.y;
        y2 = this.end.y;

        // Checks only the coordinate along the longer axis, inclusive at both ends. That is enough
        // for points already on the line, such as those intersect computes. When the extents tie,
        // y is checked.
        if (Math.abs(x2 - x1) > Math.abs(y2 - y1)) {
            return (x1 >= x2 ? x2 <= x && x <= x1 : x1 <= x && x <= x2);
        }
        else {
            return (y1 >= y2 ? y2 <= y && y <= y1 : y1 <= y && y <= y2);
        }
    }

}
