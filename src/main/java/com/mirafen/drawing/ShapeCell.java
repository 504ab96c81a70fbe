/*
 * Cell model for a drawn shape whose kind code, stored in status, drives its default attributes,
 * default caption, group check and embedded check. The kind is set in the public constructors, and
 * kinds 3 and 4 get a note at that point. Anchors, label and hint are extra per-shape values that
 * copyBase carries over after the parent's copy.
 */
package com.mirafen.drawing;

import com.mirafen.CellException;
import com.mirafen.border.Palette;
import com.mirafen.core.Copyable;
import com.mirafen.core.EvalContext;
import com.mirafen.core.RecordMarker;
import com.mirafen.core.CellSink;
import com.mirafen.core2.Book;
import com.mirafen.core2.CellModel;
import com.mirafen.core2.RecordBase;
import com.mirafen.core2.ShapeContent;
import com.mirafen.model.ColorUtil;
import com.mirafen.patterns.PatternStyle;
import com.mirafen.sheet.FloatingObject;
import com.mirafen.sheet.Placement;

public class ShapeCell extends CellModel {
    /**
     * Anchor values are stored as given; nothing here checks their range.
     */
    private short anchorX;
    private short anchorY;
    private String label;
    public boolean pinned;
    private String hint;

    /**
     * Copy constructor used by createCopy.
     */
    protected ShapeCell(ShapeCell source, EvalContext context) {
        super(source, context);
    }

    public ShapeCell(Book sheet, ShapeContent content, short kind) {
        // Every shape passes 1 to the parent, whatever its kind.
        super(sheet, content, (short)1);
        this.setKind(kind);
    }

    public ShapeCell(Book sheet, int index, RecordBase record, short kind, RecordMarker marker) throws Exception {
        super(sheet, index, record, (short)1, marker);
        this.setKind(kind);
    }

    @Override
    protected Copyable createCopy(EvalContext context) {
        return new ShapeCell(this, context);
    }

    @Override
    protected void copyBase(CellSink value, EvalContext context) {
        super.copyBase(value, context);
        ShapeCell source = (ShapeCell)value;
        this.anchorX = source.anchorX;
        this.anchorY = source.anchorY;
        this.label = source.label;
        this.hint = source.hint;
    }

    @Override
    public String getDefaultText(int number) {
        // Each status from 0 to 3 has its own string id; any other status uses the fallback id.
        int textId = 1073741872;
        switch(this.status) {
        case 0:
            textId = 1073741873;
            break;
        case 1:
            textId = 1073741874;
            break;
        case 2:
            textId = 1073741875;
            break;
        case 3:
            textId = 1073741876;
            break;
        default:
            textId = 1073741872;
        }

        PatternStyle style = PatternStyle.getInstance(this.getStringPool());
        // The number is inserted as decimal text into the pattern for the chosen id.
        return style.formatWith(textId, Integer.toString(number));
    }

    public void applyDefaults() {
        // Palette entries 1 and 0 feed attributes 385 and 448 in most branches.
        Palette palette = this.workbook.book.getPalette();
        switch(this.status) {
        // Status 2 sets no 385 colour, status 4 leaves 188 unset, and status 9 also applies the
        // form layout.
        case 2:
            this.setBoolAttr((short)188, true);
            this.setIntAttr((short)324, 4);
            this.setBoolAttr((short)383, false);
            this.setBoolAttr((short)443, false);
            this.setIntAttr((short)448, ColorUtil.paletteColor(palette, 0));
            this.setBoolAttr((short)507, true);
            break;
        case 4:
            this.setIntAttr((short)385, ColorUtil.paletteColor(palette, 1));
            this.setIntAttr((short)448, ColorUtil.paletteColor(palette, 0));
            this.setIntAttr((short)447, 1048592);
            this.setIntAttr((short)959, 131074);
            break;
        case 9:
            this.setBoolAttr((short)188, true);
            this.setIntAttr((short)385, ColorUtil.paletteColor(palette, 1));
            this.setIntAttr((short)448, ColorUtil.paletteColor(palette, 0));
            this.applyFormLayout();
            break;
        case 19:
            this.setBoolAttr((short)188, true);
            this.setIntAttr((short)385, ColorUtil.paletteColor(palette, 1));
            this.setIntAttr((short)447, 1048576);
            this.setIntAttr((short)448, ColorUtil.paletteColor(palette, 0));
            break;
        default:
            this.setBoolAttr((short)188, true);
            this.setIntAttr((short)385, ColorUtil.paletteColor(palette, 1));
            this.setIntAttr((short)448, ColorUtil.paletteColor(palette, 0));
        }

    }

    public boolean isGroupShape() {
        return this.status == 4;
    }

    @Override
    public boolean isEmbedded() {
        // Statuses 2, 9, 19 and any other code are not embedded.
        return this.status == 0 || this.status == 1 || this.status == 3 || this.status == 4;
    }

    private void setKind(short kind) {
        this.status = kind;
        // Kinds 3 and 4 get a note as soon as the kind is set.
        if(kind == 3 || kind == 4) {
            this.ensureNote();
        }

    }

    public void setAnchorX(short anchorX) {
        this.anchorX = anchorX;
    }

    public short getAnchorX() {
        return this.anchorX;
    }

    public void setAnchorY(short anchorY) {
        this.anchorY = anchorY;
    }

    public short getAnchorY() {
        return this.anchorY;
    }

    public void setLabel(String label) {
        this.label = label;

        try {
            // Changing the label also sets the linked object's placement to NONE and stores it
            // back; a CellException is printed and swallowed, and the label stays set.
            FloatingObject linked = (FloatingObject)this.getLinkedRef();
            linked.setMode(Placement.NONE);
            this.setLinkedRef(linked);
        } catch (CellException e) {
            e.printStackTrace();
        }

    }

    public String getLabel() {
        return this.label;
    }

    public String getHint() {
        return this.hint;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }
}
