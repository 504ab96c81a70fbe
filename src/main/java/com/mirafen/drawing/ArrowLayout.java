/*
 * Draws the decoration at each end of a straight segment and records, for each end, an offset from
 * the tip to where the line body should stop. layoutArrows clears both offsets and then picks a
 * drawer for the start and for the end from the format. Each drawer builds its shape in an
 * unrotated frame that extends along +x from the tip, rotates it about the tip by the segment's
 * angle, paints it and restores the transform. The point buffer, pen and matrices are scratch
 * state shared by every drawer, so each pushTransform must be followed by popTransform before the
 * next shape starts. Only the triangle and open-arrow drawers write an offset.
 */
package com.mirafen.drawing;

import com.mirafen.border.Matrix2D;
import com.mirafen.border.Point2;
import com.mirafen.border.PointList;
import com.mirafen.core.Composite;
import com.mirafen.core2.PrintGraphics;
import com.mirafen.distribution.DoubleCodec;
import com.mirafen.distribution.Geometry;
import com.mirafen.tool.ComponentHost;

public class ArrowLayout extends Composite {
    /**
     * Scratch polygon buffer; every drawer empties it by zeroing count before adding its points.
     */
    private PointList points = new PointList();
    /**
     * Offsets are relative to the tip, not absolute positions; read them after layoutArrows
     * returns.
     */
    private Point2 startOffset = new Point2();
    private Point2 endOffset = new Point2();
    /**
     * Scratch pen for the open arrow, refilled from the caller's format on each draw and then
     * given its own line end and mode values.
     */
    private ArrowFormat pen = new ArrowFormat();
    /**
     * Rotation matrix built by rotateMatrix; tempMatrix holds the saved transform combined with
     * it; both come from the host on first use.
     */
    private Matrix2D matrix;
    private Matrix2D tempMatrix;
    /**
     * Transform in effect before pushTransform; non-null only between a push and its pop.
     */
    private Matrix2D savedMatrix;

    public Point2 getStart() {
        return this.startOffset;
    }

    public Point2 getEnd() {
        return this.endOffset;
    }

    public void layoutArrows(PrintGraphics graphics, ArrowFormat format, int x1, int y1, int x2, int y2) {
        // Reset first so an end with no decoration, or with a circle or diamond, reports a zero
        // offset.
        this.startOffset.set(0, 0);
        this.endOffset.set(0, 0);
        // Types 1 to 5 choose a shape; any other value draws nothing at that end.
        switch(format.getStartType()) {
        case 1:
            this.drawTriangle(graphics, format, x1, y1, x2, y2, true, false);
            break;
        case 2:
            this.drawTriangle(graphics, format, x1, y1, x2, y2, true, true);
            break;
        case 3:
            this.drawDiamond(graphics, format, x1, y1, x2, y2, true);
            break;
        case 4:
            this.drawCircle(graphics, format, x1, y1, x2, y2, true);
            break;
        case 5:
            this.drawOpenArrow(graphics, format, x1, y1, x2, y2, true);
        }

        // The end call swaps the endpoints so the tip is (x2, y2) and the angle is taken from (x1,
        // y1) toward it.
        switch(format.getEndType()) {
        case 1:
            this.drawTriangle(graphics, format, x2, y2, x1, y1, false, false);
            break;
        case 2:
            this.drawTriangle(graphics, format, x2, y2, x1, y1, false, true);
            break;
        case 3:
            this.drawDiamond(graphics, format, x2, y2, x1, y1, false);
            break;
        case 4:
            this.drawCircle(graphics, format, x2, y2, x1, y1, false);
            break;
        case 5:
            this.drawOpenArrow(graphics, format, x2, y2, x1, y1, false);
        }

    }

    /**
     * Traces a four-point head: tip, one back corner, back centre, other back corner. With length
     * 20 a plain head puts the back centre at x + 20, so the outline is a triangle; notched puts
     * it at x + 11 (halfLength + 1), giving a concave back.
     */
    private void drawTriangle(PrintGraphics graphics, ArrowFormat format, int x, int y, int fromX, int fromY, boolean start, boolean notched) {
        int length = this.lengthFor(graphics, format, start, true);
        int width = this.widthFor(graphics, format, start, true);
        double angle = Geometry.angleBetweenPoints(fromX, fromY, x, y);
        int halfLength = length / 2;
        int halfWidth = width / 2;
        int backX = notched ? halfLength + 1 : length;
        this.points.count = 0;
        this.points.addPoint(x, y);
        this.points.addPoint(x + length, y - halfWidth);
        this.points.addPoint(x + backX, y);
        this.points.addPoint(x + length, y + halfWidth);
        this.pushTransform(graphics, angle, x, y);
        graphics.setStrokeColor(format.getColor());
        graphics.setFillColor(format.getColor());
        graphics.fillPolygon(this.points);
        this.popTransform(graphics);
        // The back-centre distance becomes the end offset, so the line can stop where the head's
        // back meets it.
        this.placeEnd(graphics, angle, backX, start);
    }

    private void drawOpenArrow(PrintGraphics graphics, ArrowFormat format, int x, int y, int fromX, int fromY, boolean start) {
        int length = this.lengthFor(graphics, format, start, false);
        int width = this.widthFor(graphics, format, start, false);
        double angle = Geometry.angleBetweenPoints(fromX, fromY, x, y);
        int halfWidth = width / 2;
        int wingX = x + length;
        int topY = y - halfWidth;
        int bottomY = y + halfWidth;
        int inset = 0;
        // Line thickness in device units, from the format size through the same 1440-per-inch
        // conversion used for the head dimensions.
        int lineWidth = (int)this.toPoints(graphics, format.getSize());
        if(lineWidth > 1) {
            // move the tip inward by half the line width measured along the wing
            double cosine = DoubleCodec.cosDegrees(Geometry.angleBetweenPoints(wingX, topY, x, y));
            // Example: line width 4 and a wing cosine of 0.8 give 4 / 0.8 / 2 = 2.5, rounded by
            // the + 0.5 to an inset of 3.
            inset = (int)(lineWidth / cosine / 2.0D + 0.5D);
        }

        // The tip and wings shift along +x by the inset, while y, topY and bottomY stay put.
        x += inset;
        wingX = x + length;
        this.points.count = 0;
        this.points.addPoint(wingX, topY);
        this.points.addPoint(x, y);
        this.points.addPoint(wingX, bottomY);
        // Rotation pivots on the unshifted tip so the shifted shape still points at the original
        // end.
        this.pushTransform(graphics, angle, x - inset, y);
        this.pen.copyFrom(format);
        // The copied pen has its line start and end set to 0 and its line mode set to 1 before the
        // wings are stroked.
        this.pen.lineStart = 0;
        this.pen.lineEnd = 0;
        this.pen.lineMode = 1;
        graphics.setPen(this.pen);
        // Strokes the two wings as an open three-point polyline, not a closed polygon.
        graphics.drawPolyline(this.points.xs, this.points.ys, this.points.count);
        this.popTransform(graphics);
        // A zero inset leaves this end's offset at zero, since placeEnd ignores non-positive
        // offsets.
        this.placeEnd(graphics, angle, inset, start);
    }

    private void drawCircle(PrintGraphics graphics, ArrowFormat format, int x, int y, int fromX, int fromY, boolean start) {
        // OR with 1 makes both sizes odd; 20 becomes 21, halfLength is 10, and the ellipse spans x
        // - 10 to x + 11 around the tip.
        int length = this.lengthFor(graphics, format, start, true) | 1;
        int width = this.widthFor(graphics, format, start, true) | 1;
        double angle = Geometry.angleBetweenPoints(fromX, fromY, x, y);
        int halfLength = length / 2;
        int halfWidth = width / 2;
        this.pushTransform(graphics, angle, x, y);
        graphics.setStrokeColor(format.getColor());
        graphics.setFillColor(format.getColor());
        // Full 360-degree ellipse centred on the tip; no offset is recorded for circles.
        graphics.drawArc(x - halfLength, y - halfWidth, length, width, 0, 360);
        this.popTransform(graphics);
    }

    private void drawDiamond(PrintGraphics graphics, ArrowFormat format, int x, int y, int fromX, int fromY, boolean start) {
        int length = this.lengthFor(graphics, format, start, true);
        // Odd sizes keep the diamond's four vertices at whole-number half distances around the
        // tip.
        length |= 1;
        int width = this.widthFor(graphics, format, start, true);
        width |= 1;
        double angle = Geometry.angleBetweenPoints(fromX, fromY, x, y);
        int halfLength = length / 2;
        int halfWidth = width / 2;
        this.points.count = 0;
        // Vertices go left, top, right, bottom around the tip, so the diamond is centred on the
        // end point rather than placed behind it.
        this.points.addPoint(x - halfLength, y);
        this.points.addPoint(x, y - halfWidth);
        this.points.addPoint(x + halfLength, y);
        this.points.addPoint(x, y + halfWidth);
        this.pushTransform(graphics, angle, x, y);
        graphics.setStrokeColor(format.getColor());
        graphics.setFillColor(format.getColor());
        graphics.fillPolygon(this.points);
        this.popTransform(graphics);
    }

    /**
     * Turns a distance along the unrotated +x axis into an offset in the rotated frame, using the
     * same angle as the drawn head but rotating about the origin.
     */
    private void placeEnd(PrintGraphics graphics, double angle, int offset, boolean start) {
        if(offset > 0) {
            Point2 point = start?this.startOffset:this.endOffset;
            point.set(offset, 0);
            this.rotateMatrix(graphics, angle, 0, 0);
            this.matrix.transformBy(point);
        }

    }

    private void ensureMatrices(PrintGraphics graphics) {
        // Only tempMatrix is checked; the two are assigned together here, so a set tempMatrix
        // means matrix is set too.
        if(this.tempMatrix == null) {
            ComponentHost host = graphics.getHost();
            this.tempMatrix = host.getLayoutInfo();
            this.matrix = host.getLayoutInfo();
        }

    }

    private void pushTransform(PrintGraphics graphics, double angle, int x, int y) {
        this.ensureMatrices(graphics);
        // The saved transform is kept for popTransform; a second push before a pop would replace
        // it.
        this.savedMatrix = graphics.saveTransform();
        this.rotateMatrix(graphics, angle, x, y);
        // tempMatrix is combined with the saved transform and then with the rotation, and the
        // result replaces the graphics transform for the shape.
        this.tempMatrix.preMultiplyBy(this.savedMatrix);
        this.tempMatrix.multiplyBy(this.matrix);
        graphics.setTransform(this.tempMatrix);
    }

    private void popTransform(PrintGraphics graphics) {
        // The null check makes an extra pop a no-op.
        if(this.savedMatrix != null) {
            graphics.setTransform(this.savedMatrix);
            this.savedMatrix = null;
        }

    }

    private void rotateMatrix(PrintGraphics graphics, double angle, int x, int y) {
        this.ensureMatrices(graphics);
        // Converts the degrees from Geometry.angleBetweenPoints to radians for rotateAbout.
        angle = angle * 3.141592653589793D / 180.0D;
        this.matrix.rotateAbout(angle, x, y);
    }

    /**
     * Starts from a base derived from size (wideMin for filled shapes, narrowMin for the open
     * arrow), scales it by the length type, converts it to device units and applies atLeast with
     * 4. Type 0 scales to 50% (wide) or 80% (narrow), type 2 to 175%, and others keep the base;
     * for example, base 112 with type 2 gives 196, which at 96 dpi is 196 * 96 / 1440 = 13.07,
     * rounded to 13.
     */
    public int lengthFor(PrintGraphics graphics, ArrowFormat format, boolean start, boolean wide) {
        int size = format.getSize();
        int lengthType = start?format.getStartLength():format.getEndLength();
        int length = wide?this.wideMin(size):this.narrowMin(size);
        switch(lengthType) {
        case 0:
            if(wide) {
                length = 50 * length / 100;
            } else {
                length = 80 * length / 100;
            }
            break;
        case 2:
            length = 175 * length / 100;
            break;
        default:
            break;
        }

        return DoubleCodec.atLeast(4, (int)(this.toPoints(graphics, length) + 0.5D));
    }

    /**
     * Same pipeline as lengthFor with its own table: type 0 halves only the wide base, type 2
     * scales to 175%, and any other type widens only the narrow base by 20%, for example 60 to 72.
     */
    private int widthFor(PrintGraphics graphics, ArrowFormat format, boolean start, boolean wide) {
        int size = format.getSize();
        int widthType = start?format.getStartWidth():format.getEndWidth();
        int width = wide?this.wideMin(size):this.narrowMin(size);
        switch(widthType) {
        case 0:
            width = wide?50 * width / 100:width;
            break;
        case 2:
            width = 175 * width / 100;
            break;
        default:
            if(!wide) {
                width = width * 120 / 100;
            }
            break;
        }

        return DoubleCodec.atLeast(4, (int)(this.toPoints(graphics, width) + 0.5D));
    }

    private int wideMin(int size) {
        // size * 280 / 100 uses integer division, so size 25 gives 70 before atLeast compares it
        // with 112.
        return DoubleCodec.atLeast(size * 280 / 100, 112);
    }

    private int narrowMin(int size) {
        return DoubleCodec.atLeast(size * 280 / 100, 60);
    }

    /**
     * Divides by 1440 units per inch and multiplies by the horizontal dpi; the result is not
     * rounded here.
     */
    private double toPoints(PrintGraphics graphics, int value) {
        return (double)value * graphics.getDpiX() / 1440.0D;
    }
}
