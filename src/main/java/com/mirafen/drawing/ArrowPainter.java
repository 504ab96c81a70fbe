/*
 * Paints shapes for the selection painter, giving status-2 shapes arrow decorations and computing
 * where each shape's note text goes. For status 2, paintBase is skipped and paintFrame lays out
 * arrows with a lazily created ArrowLayout, then draws the handles pulled in by the returned
 * offsets. paintLast fills target.displayRect according to status, maps it into device space and
 * shrinks it by margins and insets, and paintOverlay draws the note into that same rectangle.
 */
package com.mirafen.drawing;

import com.mirafen.border.Point2;
import com.mirafen.border.Rect;
import com.mirafen.core2.CellModel;
import com.mirafen.core2.PaintContext;
import com.mirafen.core2.PrintGraphics;
import com.mirafen.core2.SelectionPainter;
import com.mirafen.core2.ShapeHandle;
import com.mirafen.distribution.Geometry;
import com.mirafen.sheet.TextObject;

public class ArrowPainter extends SelectionPainter {
    /**
     * Created on the first arrow frame and reused for every later shape this painter draws.
     */
    private ArrowLayout layout;

    public ArrowPainter(PaintContext context) {
        super(context);
    }

    @Override
    protected void paintBase(PrintGraphics graphics, ShapeHandle target) {
        // Status 2 skips the inherited base painting; every other status gets it.
        switch(target.getCell().status) {
        case 2:
            break;
        default:
            super.paintBase(graphics, target);
        }

    }

    @Override
    protected void paintFrame(PrintGraphics graphics, ShapeHandle target) {
        switch(target.getCell().status) {
        case 2:
            // Loads this cell's line format into the inherited cache; the same object serves as
            // the pen and as the arrow format.
            this.rectCache.loadFrom(this.context, target.getCell());
            // Without a usable format there are no arrows to lay out, so only the handles are
            // drawn, at their normal bounds.
            if(this.rectCache.isEmpty() || !this.rectCache.isReady()) {
                graphics.setPen(this.rectCache);
                graphics.drawHandles(target.getHandles(), target.getRect());
                break;
            }

            Rect rect = target.getRect();
            byte left = 0;
            byte top = 0;
            int width = rect.getWidth();
            int height = rect.getHeight();
            ArrowLayout arrowLayout = this.getLayout();
            // Arrows run from the rectangle's top-left corner (start) to its bottom-right corner
            // (end).
            arrowLayout.layoutArrows(graphics, this.rectCache, rect.left, rect.top, rect.right, rect.bottom);
            Point2 start = arrowLayout.getStart();
            Point2 end = arrowLayout.getEnd();
            Handles handles = target.getHandles();
            graphics.setPen(this.rectCache);
            // temporarily pull the handles in to where the arrow heads end
            handles.setBounds(left + start.column, top + start.row, width + end.column, height + end.row);
            graphics.drawHandles(handles, rect);
            // Restores the handles to (0, 0, width, height) so later painting sees the unshifted
            // layout.
            handles.setBounds(left, top, width, height);
        }

        // Reached for every status, including status 2 after either branch.
        super.paintFrame(graphics, target);
    }

    @Override
    protected void paintOverlay(PrintGraphics graphics, ShapeHandle target) {
        if(target.getCell().hasNote()) {
            target.getCell().note.detachFrom(target.getCell());
            // Draws the cell's note with the owner's renderer inside displayRect.
            target.getOwner().getRenderer().drawText(graphics, target.getCell().note, target.displayRect);
        }

    }

    @Override
    protected void drawRect(PrintGraphics graphics, short kind, int x, int y, int width, int height) {
        // Kind 1 draws an outlined rectangle and kind 2 a diagonal from the box's top-left to its
        // bottom-right; other kinds fall back to the parent.
        switch(kind) {
        case 1:
            graphics.drawRect(x, y, width, height);
            break;
        case 2:
            graphics.drawLine(x, y, x + width, y + height);
            break;
        default:
            super.drawRect(graphics, kind, x, y, width, height);
        }

    }

    @Override
    protected void paintLast(PrintGraphics graphics, ShapeHandle target) {
        CellModel cell = target.getCell();
        Rect textRect = target.displayRect;
        // Statuses 0 and 3 use the full shape rectangle, status 1 uses a centred box, and other
        // statuses keep whatever displayRect already holds.
        switch(cell.status) {
        case 0:
        case 3:
            textRect.copyFrom(target.getRect());
            break;
        case 1:
            Rect bounds = target.getRect();
            int halfWidth = bounds.getWidth() / 2;
            int halfHeight = bounds.getHeight() / 2;
            int centerX = bounds.left + halfWidth;
            int centerY = bounds.top + halfHeight;
            // The half-extents are scaled by Geometry's 45-degree helpers and rounded, and the box
            // is built symmetrically about the centre.
            int dx = (int)(Geometry.scaleY(halfWidth, 45.0D) + 0.5D);
            int dy = (int)(Geometry.scaleX(halfHeight, 45.0D) + 0.5D);
            textRect.left = centerX - dx;
            textRect.right = centerX + dx;
            textRect.top = centerY - dy;
            textRect.bottom = centerY + dy;
            break;
        default:
            break;
        }

        // the margins and insets below are in device units: the box is placed as the shape's transform places it
        double[] corners = {textRect.left, textRect.top, textRect.right, textRect.bottom};
        // Transforms two points (four doubles) in place: the top-left and bottom-right corners.
        graphics.getTransform().transformPoints(corners, 0, corners, 0, 2);
        textRect.setBounds((int)Math.round(corners[0]), (int)Math.round(corners[1]), (int)Math.round(corners[2]), (int)Math.round(corners[3]));
        // Integer division happens before conversion: 12700 / 635 / 2 = 10, and at 96 by 96 dpi 10
        // * 96 / 1440 = 0.67 truncates to 0, so the max lifts the margin to 1.
        int margin = Math.max(1, (int)this.toPoints(graphics, cell.getIntAttr((short)459) / 635 / 2));
        textRect.inflate(-margin, -margin);
        TextObject note = cell.note;
        int inset;
        // With attribute 188 set, the inset comes from the first font's height; otherwise the four
        // inset attributes 129 to 132 set each side.
        if(cell.hasBoolAttr((short)188)) {
            graphics.setTextStyle(note.getTextStyle().getRuns().getFont(0));
            // For example, a font height of 24 gives an inset of 4.
            inset = graphics.getFontHeight() / 6;
            switch(note.getTextStyle().getAlignH()) {
            // Alignments 2 and 3 trim only the top and bottom by 2; any other alignment trims the
            // left by the inset and the right by one less.
            case 2:
                textRect.top += 2;
                textRect.bottom -= 2;
                break;
            case 3:
                textRect.top += 2;
                textRect.bottom -= 2;
                break;
            default:
                textRect.left += inset;
                textRect.right -= inset - 1;
            }
        } else {
            inset = cell.getIntAttr((short)129) / 635;
            textRect.left += graphics.horizontalInset(inset);
            int topInset = cell.getIntAttr((short)130) / 635;
            textRect.top += graphics.verticalInset(topInset);
            int rightInset = cell.getIntAttr((short)131) / 635;
            textRect.right -= graphics.horizontalInset(rightInset);
            int bottomInset = cell.getIntAttr((short)132) / 635;
            textRect.bottom -= graphics.verticalInset(bottomInset);
        }

    }

    private ArrowLayout getLayout() {
        if(this.layout == null) {
            this.layout = new ArrowLayout();
        }

        return this.layout;
    }

    private double toPoints(PrintGraphics graphics, int value) {
        // Unlike ArrowLayout's conversion, this scales by the geometric mean of the horizontal and
        // vertical dpi.
        return (double)value * Math.sqrt(graphics.getDpiX() * graphics.getDpiY()) / 1440.0D;
    }
}
