/*
 * Holds a shape's fill settings read from a property reader and turns them into ARGB colours and
 * an optional fill image. One of the two load methods must run first, because they set the book
 * that colour resolution, the image cache and fill-list lookups read from. Embedded image bytes
 * are looked up by GUID in the owner's image cache and added on a miss, so images with the same
 * GUID are shared; a reference instead points at an entry in the book's fill list. Several
 * inherited boolean queries are answered from fillType and patterned, and the two colour setters
 * report whether anything changed.
 */
package com.mirafen.drawing;

import com.mirafen.border.ShapeFormat;
import com.mirafen.core.Copyable;
import com.mirafen.core.Guid;
import com.mirafen.core.EvalContext;
import com.mirafen.core.CellSink;
import com.mirafen.core2.PaintContext;
import com.mirafen.model.ColorContext;
import com.mirafen.model.ColorUtil;

public class FillFormat extends ShapeFormat {
    /**
     * Null when the format was loaded from a book alone.
     */
    PaintContext context;
    BookRef book;
    int fillType;
    int fillColor;
    double fillAlpha;
    boolean patterned;
    int secondColor;
    double secondAlpha;
    double angleDegrees;
    int gradientMode;
    double offsetX;
    double offsetY;
    double blurRadius;
    double opacity;
    /**
     * May be shared: copies and cache hits hold the same object.
     */
    ReferenceObject image;

    @Override
    public Copyable newInstance(EvalContext copyinfo) {
        return new FillFormat();
    }

    @Override
    public void copy(CellSink source, EvalContext copyinfo) {
        this.copyFrom((FillFormat)source);
    }

    /**
     * Copies references, so the copy shares its context, book and image with the source.
     */
    public void copyFrom(FillFormat source) {
        this.context = source.context;
        this.book = source.book;
        this.fillType = source.fillType;
        this.fillColor = source.fillColor;
        this.fillAlpha = source.fillAlpha;
        this.patterned = source.patterned;
        this.secondColor = source.secondColor;
        this.secondAlpha = source.secondAlpha;
        this.angleDegrees = source.angleDegrees;
        this.gradientMode = source.gradientMode;
        this.offsetX = source.offsetX;
        this.offsetY = source.offsetY;
        this.blurRadius = source.blurRadius;
        this.opacity = source.opacity;
        this.image = source.image;
    }

    public ReferenceObject getReference() {
        return this.image;
    }

    /**
     * Takes the book from the paint context before reading.
     */
    public void load(PaintContext context, PropertyReader reader) {
        this.context = context;
        this.book = this.context.book;
        this.readProperties(reader);
    }

    /**
     * Clears any earlier paint context.
     */
    public void load(BookRef book, PropertyReader reader) {
        this.context = null;
        this.book = book;
        this.readProperties(reader);
    }

    /**
     * Only types 0 and 1 are accepted; readProperties replaces any other value with 0.
     */
    private static boolean isValidType(int type) {
        switch(type) {
        case 0:
        case 1:
            return true;
        default:
            return false;
        }
    }

    private void readProperties(PropertyReader reader) {
        this.fillType = reader.readInt((short)384);
        if(!isValidType(this.fillType)) {
            this.fillType = 0;
        }

        this.fillColor = reader.readInt((short)385);
        this.fillAlpha = reader.readDouble((short)386);
        this.patterned = reader.readBoolean((short)443);
        this.secondColor = reader.readInt((short)387);
        this.secondAlpha = reader.readDouble((short)388);
        this.angleDegrees = reader.readDouble((short)395);
        this.gradientMode = reader.readInt((short)396);
        this.offsetX = reader.readDouble((short)400);
        this.offsetY = reader.readDouble((short)397);
        this.blurRadius = reader.readDouble((short)399);
        this.opacity = reader.readDouble((short)398);
        // property 390 holds either embedded image bytes or a 1-based index into the book's fill list
        if(reader.hasBytes((short)390)) {
            // Expected layout is a GUID starting at byte 8 and image bytes from byte 25 on;
            // shorter data leaves image unchanged.
            byte[] data = reader.readBytes((short)390).array();
            if(data.length >= 25) {
                Guid guid = new Guid(data, 8);
                this.image = this.imageCache().find(guid);
                // On a cache miss the trailing bytes are copied out, named from property 391 and
                // added, so the next read of the same GUID reuses the object.
                if(this.image == null) {
                    byte[] imageBytes = new byte[data.length - 25];
                    System.arraycopy(data, 25, imageBytes, 0, imageBytes.length);
                    this.image = new ReferenceObject(reader.readString((short)391), imageBytes, guid, 255);
                    this.imageCache().add(this.image);
                }
            }
        } else if(reader.hasReference((short)390)) {
            // If neither bytes nor a reference are stored under 390, image keeps its earlier
            // value.
            this.image = this.book.fillList.get(reader.readInt((short)390) - 1).getReference();
        }

    }

    public final int getFillArgb() {
        // The colour is resolved with a default of 0xFFFFFF, then alpha is scaled to 0–255,
        // truncated and ORed into the top byte; alpha 0.5 gives 127, that is 0x7F000000.
        return ColorUtil.argbOf(this.colorSource(), this.fillColor, 16777215) | (int)(this.fillAlpha * 255.0D) << 24;
    }

    public final int getSecondArgb() {
        return ColorUtil.argbOf(this.colorSource(), this.secondColor, 16777215) | (int)(this.secondAlpha * 255.0D) << 24;
    }

    public final double getAngleDegrees() {
        return this.angleDegrees;
    }

    public final int getGradientMode() {
        return this.gradientMode;
    }

    public final boolean isPatterned() {
        return this.patterned;
    }

    public final int getFillType() {
        return this.fillType;
    }

    @Override
    public boolean isWrapped() {
        return this.fillType == 0;
    }

    @Override
    public boolean isItalic() {
        return this.fillType == 1;
    }

    @Override
    public boolean isStrikeout() {
        return this.fillType == 2;
    }

    @Override
    public boolean isBold() {
        return !this.isPatterned();
    }

    @Override
    public void clear2() {
        this.fillType = 0;
    }

    @Override
    public void reset() {
        // Swaps the primary and secondary colours.
        int color = this.fillColor;
        this.fillColor = this.secondColor;
        this.secondColor = color;
    }

    protected final ColorContext colorSource() {
        return this.book.colorSource;
    }

    protected final ImageCache imageCache() {
        return ImageCache.forOwner(this.book.getOwner());
    }

    @Override
    public int getStyleIndex() {
        // Returns the resolved fill ARGB; getFormatIndex returns the second ARGB in the same way.
        return this.getFillArgb();
    }

    @Override
    public int getFormatIndex() {
        return this.getSecondArgb();
    }

    @Override
    public boolean isUnderline() {
        return false;
    }

    @Override
    public boolean isShrinkToFit() {
        return false;
    }

    @Override
    public boolean hasFlag(int color) {
        // Returns false and leaves the colour alone when it already matches; otherwise stores it
        // and returns true. hasAttribute does the same for the second colour.
        if(this.fillColor == color) {
            return false;
        } else {
            this.fillColor = color;
            return true;
        }
    }

    @Override
    public boolean hasAttribute(int color) {
        if(this.secondColor == color) {
            return false;
        } else {
            this.secondColor = color;
            return true;
        }
    }
}
