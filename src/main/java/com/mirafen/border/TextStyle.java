/*
 * Holds a font's look: size, name, family, charset, style flags, alignment, a shadow colour,
 * optional borders and a lazily made attribute map. copyState copies every look field and mirrors
 * the border set. compare(CellSink) checks the same fields except fontFamily. Neither touches
 * attributes or changeCount. StyleView wraps a style as ViewSettings, sending each setting to a
 * field of the enclosing instance, and unwrap gets that instance back.
 */
package com.mirafen.border;

import com.mirafen.tool.ComponentHost;

import java.util.HashMap;

public class TextStyle extends com.mirafen.core.SharedObject {
    /**
     * Maps ViewSettings onto this style: title is the font name, editable is bold, locked is
     * italic, hidden is the underline, width is the font size, read-only is superscript and
     * height is the charset.
     */
    private class StyleView extends com.mirafen.chart.CellAnchor implements ViewSettings {
        private TextStyle getStyle() {
            return TextStyle.this;
        }

        @Override
        public void setTitle(String s1) {
            TextStyle.this.setFontName(s1);
        }

        @Override
        public String getTitle() {
            return TextStyle.this.getFontName();
        }

        @Override
        public void setSource(PaletteColor c1) {
            // The view's source colour becomes the style's shadow colour.
            TextStyle.this.setShadowColor(c1);
        }

        @Override
        public void setEditable(boolean flag) {
            TextStyle.this.setBold(flag);
        }

        @Override
        public boolean isEditable() {
            return TextStyle.this.isBoldValue();
        }

        @Override
        public void setLocked(boolean flag) {
            TextStyle.this.setItalic(flag);
        }

        @Override
        public boolean isLocked() {
            return TextStyle.this.isReferenced();
        }

        @Override
        public void setHidden(boolean flag) {
            TextStyle.this.setUnderline(flag);
        }

        @Override
        public boolean isHidden() {
            return TextStyle.this.isUnderlineValue();
        }

        @Override
        public void setWidth(int i1) {
            fontSize = i1;
        }

        @Override
        public int getWidth() {
            return fontSize;
        }

        @Override
        public void setReadOnly(boolean flag) {
            // Writes superscript, which isReadOnly reads back through isShadow.
            superscript = flag;
        }

        @Override
        public boolean isReadOnly() {
            return isShadow();
        }

        @Override
        public void setHeight(int i1) {
            // setSizeFromInt stores the value as the charset, so getHeight returns it unchanged.
            TextStyle.this.setSizeFromInt(i1);
        }

        @Override
        public int getHeight() {
            return com.mirafen.border.TextStyle.this.getCharset();
        }

        @Override
        public HashMap<String, String> getProperties() {
            // Returns the style's own map, made on first use, so changes through it change the
            // style.
            return TextStyle.this.getAttributes();
        }

        StyleView(com.mirafen.chart.CellAnchor curanchor) {
            super(curanchor);
        }
    }


    /**
     * The copy and CellContext constructors replace this with palette index 4; setStyle, and so
     * setFont, replaces it with the given index.
     */
    PaletteColor shadowColor = new PaletteColor(0);
    public boolean bold;
    public boolean italic;
    public boolean strikethrough;
    public boolean subscript;
    public boolean underline;
    public boolean superscript;
    public boolean shadow;
    public boolean outline;
    public String fontName;
    public String fontFamily;
    public int fontSize;
    /**
     * Looked up from the context language's code page when a CellContext is given, else 0.
     */
    public int charset;
    public int alignment;
    /** The Alignment code of the vertical alignment: bottom unless set. */
    public int verticalAlignment = 2;
    public boolean wrapped;
    /**
     * Null means no borders; hasBorders tests exactly that.
     */
    private BorderSet borders;
    /**
     * Made by getAttributes on first use; neither copied nor compared.
     */
    private HashMap<String, String> attributes;

    /** A chart line's shown setting is kept in the shadow flag. */
    public boolean isShown() {
        return shadow;
    }

    public void show() {
        shadow = true;
    }

    public void hide() {
        shadow = false;
    }

    /** Automatic mode puts the shown setting back to its default, not shown. */
    public void resetShown() {
        shadow = false;
    }


    public static int scaledSize(int i1, int i2) {
        // Multiplies by the language's font scale and adds 0.5 before truncating, e.g. 10 at scale
        // 1.2 gives 12 and 10 at 1.25 gives 13.
        return (int) (i1 * com.mirafen.core.CollationFactory.getFontScale(i2) + 0.5D);
    }

    public static int scaledSizeFor(int i1, com.mirafen.core.CellContext cellcontext) {
        // Same scaling, with the language taken from the context.
        return scaledSize(i1, cellcontext.getLanguageId());
    }

    protected TextStyle(TextStyle TextStyle, com.mirafen.core.EvalContext evalcontext) {
        super(TextStyle, evalcontext);
        shadowColor = new PaletteColor(4);
    }

    public TextStyle(com.mirafen.core.CellContext cellcontext) {
        shadowColor = new PaletteColor(4);
        // With a null context the charset keeps its default of 0.
        if (cellcontext != null)
            charset = com.mirafen.core.CollationFactory.getCharset(com.mirafen.core.CollationFactory.getCodePage(cellcontext.getLanguageId()));
    }

    public TextStyle(ComponentHost documentobject) {
        this(documentobject.getSettings());
    }

    public static TextStyle fromFont(com.mirafen.core.CellContext cellcontext, int i1, boolean flag, boolean flag1) {
        int i2 = cellcontext.getLanguageId();
        // Only the low 11 bits of the language id pick the font: 840, 1864, 367 or 321 take that
        // language's default font name, anything else uses SansSerif. E.g. an id of 2888 masks to
        // 840. The size is scaled for the full id.
        int j1 = i2 & 2047;
        String s1 = "SansSerif";
        if (j1 == 840 || j1 == 1864 || j1 == 367 || j1 == 321)
            s1 = com.mirafen.core.CollationFactory.getDefaultFontName(i2);
        // The first flag becomes bold and the second italic, through setFont.
        return new TextStyle(cellcontext, s1, scaledSize(i1, i2), flag, flag1);
    }

    public static TextStyle fromDocument(ComponentHost documentobject, int i1, boolean flag, boolean flag1) {
        // The language comes from the host's settings.
        return fromFont(documentobject.getSettings(), i1, flag, flag1);
    }

    public TextStyle(TextStyle TextStyle) {
        shadowColor = new PaletteColor(4);
        // Copies through copyFrom, which calls copy with a null context.
        copyFrom(TextStyle);
    }

    public TextStyle(String s1, int i1, boolean flag, boolean flag1) {
        this(((com.mirafen.core.CellContext) (null)), s1, i1, flag, flag1);
    }

    public TextStyle(com.mirafen.core.CellContext cellcontext, String s1, int i1, boolean flag, boolean flag1) {
        this(cellcontext);
        setFont(i1, s1, flag, flag1);
    }

    @Override
    protected com.mirafen.core.Copyable createInstance(com.mirafen.core.EvalContext evalcontext) {
        return new TextStyle(this, evalcontext);
    }

    @Override
    public int compare(com.mirafen.core.CellSink value, com.mirafen.core.Evaluation variancetracker) {
        TextStyle TextStyle = (TextStyle) value;
        int i1;
        // With a tracker that is not new, styles order by slot, e.g. slots 3 and 7 give -1;
        // otherwise the field compare decides, which only gives 0 or 1.
        if (variancetracker != null && !variancetracker.isNew()) {
            int j1 = getSlot();
            int k1 = TextStyle.getSlot();
            if (j1 < k1)
                i1 = -1;
            else if (j1 > k1)
                i1 = 1;
            else
                i1 = 0;
        } else {
            i1 = compare(value);
        }
        return i1;
    }

    @Override
    public int compare(com.mirafen.core.CellSink value) {
        TextStyle TextStyle = (TextStyle) value;
        boolean b1 = fontSize == TextStyle.fontSize;
        boolean b2 = bold == TextStyle.bold;
        boolean b3 = italic == TextStyle.italic;
        boolean b4 = superscript == TextStyle.superscript;
        boolean b5 = shadow == TextStyle.shadow;
        boolean b6 = outline == TextStyle.outline;
        boolean b7 = underline == TextStyle.underline;
        boolean b8 = strikethrough == TextStyle.strikethrough;
        boolean b9 = subscript == TextStyle.subscript;
        boolean b10 = shadowColor.sameAs(TextStyle.shadowColor);
        // Names match ignoring case, e.g. sansserif and SansSerif; two null names match, a null
        // against a name does not.
        boolean b11 = fontName == null ? TextStyle.fontName == null : fontName.equalsIgnoreCase(TextStyle.fontName);
        boolean b12 = charset == TextStyle.charset;
        boolean b13 = verticalAlignment == TextStyle.verticalAlignment;
        boolean b14 = alignment == TextStyle.alignment;
        boolean b15 = wrapped == TextStyle.wrapped;
        int i1 = b1 && b2 && b3 && b4 && b5 && b6 && b7 && b8 && b9
                && b10 && b11 && b12 && b13 && b14 && b15 ? 0 : 1;
        // Borders are checked only once every other field matches: both absent is equal, one
        // absent gives 1, and both present uses compareBorders.
        if (i1 == 0) {
            boolean b17 = TextStyle.hasBorders();
            if (hasBorders())
                i1 = b17 ? borders.compareBorders(TextStyle.borders) : 1;
            else if (b17)
                i1 = 1;
        }
        return i1;
    }

    public void copyFrom(TextStyle TextStyle) {
        copy(TextStyle, null);
    }

    /** Takes over every attribute of another font, as copyFrom. */
    public void setFont(TextStyle font) {
        copyFrom(font);
    }

    @Override
    protected void copyState(com.mirafen.core.CellSink value, com.mirafen.core.EvalContext evalcontext) {
        TextStyle TextStyle = (TextStyle) value;
        fontSize = TextStyle.fontSize;
        bold = TextStyle.bold;
        italic = TextStyle.italic;
        shadow = TextStyle.shadow;
        outline = TextStyle.outline;
        superscript = TextStyle.superscript;
        underline = TextStyle.underline;
        strikethrough = TextStyle.strikethrough;
        subscript = TextStyle.subscript;
        // The shadow colour is duplicated through PaletteColor.copyOf, while the name strings are
        // shared.
        shadowColor = PaletteColor.copyOf(TextStyle.shadowColor);
        fontName = TextStyle.fontName;
        fontFamily = TextStyle.fontFamily;
        charset = TextStyle.charset;
        verticalAlignment = TextStyle.verticalAlignment;
        alignment = TextStyle.alignment;
        wrapped = TextStyle.wrapped;
        if (TextStyle.hasBorders()) {
            // ensureBorders resets the set first, and copyBorders then overwrites all four sides,
            // so the result matches the source.
            ensureBorders().copyBorders(TextStyle.borders);
        } else {
            clearBorders();
        }
    }

    public HashMap<String, String> getAttributes() {
        if (attributes == null)
            attributes = new HashMap<String, String>();
        return attributes;
    }

    /**
     * Creates the set if missing and resets it in every case, so calling this on a style that has
     * borders drops them back to 0, 0, font size and 0.
     */
    public BorderSet ensureBorders() {
        if (!hasBorders()) {
            borders = new BorderSet(this);
        }
        borders.resetBorders();
        return borders;
    }

    public void clearBorders() {
        borders = null;
    }

    /**
     * Only markChanged changes this; it is neither copied nor compared.
     */
    private int changeCount;

    /** Tells measured text in this font to lay itself out again. */
    public void markChanged() {
        changeCount++;
    }

    /** Grows each time the font is marked changed. */
    public int getChangeCount() {
        return changeCount;
    }

    public boolean isBold() {
        return bold;
    }

    public boolean isBoldValue() {
        return bold;
    }

    public void setBold(boolean flag) {
        bold = flag;
    }

    public BorderSet getBorders() {
        return borders;
    }

    public int getFontSize() {
        return fontSize;
    }

    public boolean isItalic() {
        return italic;
    }

    public boolean isReferenced() {
        return italic;
    }

    public void setItalic(boolean flag) {
        italic = flag;
    }

    /**
     * The underline.
     */
    public void setUnderline(boolean flag1) {
        underline = flag1;
    }

    public boolean isUnderline() {
        return underline;
    }

    public boolean isUnderlineValue() {
        return underline;
    }

    public boolean isShadow() {
        // Returns the superscript field; the shadow field is read by isShown.
        return superscript;
    }

    public int getCharset() {
        return charset;
    }

    public void refreshBorders() {
        // Re-derives the bottom width from the current font size and zeroes the other sides; a
        // style without borders is left alone.
        if (hasBorders()) {
            borders.resetBorders();
        }
    }

    public boolean hasBorders() {
        return borders != null;
    }

    public void setShadowColor(PaletteColor c1) {
        // Keeps the passed object itself, so later changes to it show in this style.
        shadowColor = c1;
    }

    public String getFontName() {
        return fontName;
    }

    public void setFontName(String s1) {
        fontName = s1;
    }

    public void setFontNameRaw(String s1) {
        fontName = s1;
    }

    public void setSizeFromShort(short word0) {
        // A negative value counts in twentieths: -12 gives 240, while 240 stays 240.
        fontSize = word0 >= 0 ? word0 : 20 * -word0;
    }

    public void setSizeFromInt(int i1) {
        charset = i1;
    }

    /**
     * Argument order: size, bold, italic, superscript, underline, strikethrough, subscript, shadow
     * palette index, font name, charset. Shadow, outline, alignment and borders are left alone.
     */
    public void setStyle(int i1, boolean flag1, boolean flag2, boolean flag3, boolean flag4,
                                boolean flag5, boolean flag6, int i2, String s1, int j1) {
        fontSize = i1;
        bold = flag1;
        italic = flag2;
        superscript = flag3;
        underline = flag4;
        strikethrough = flag5;
        subscript = flag6;
        // A new colour object replaces the old one, so anyone still holding the old object keeps
        // it unchanged.
        shadowColor = new PaletteColor(i2);
        fontName = s1;
        charset = j1;
    }

    /**
     * A positive alignment also turns superscript on, and flag3 to flag5 become underline,
     * strikethrough and subscript.
     */
    public void setStyleWithAlignment(int i1, boolean flag1, boolean flag2, int j1, boolean flag3,
                                             boolean flag4, boolean flag5, int i2, String s1, int k1) {
        alignment = j1;
        // A zero or negative alignment turns superscript off, e.g. j1 = 3 stores 3 and turns it
        // on.
        setStyle(i1, flag1, flag2, j1 > 0 ? true : false, flag3, flag4, flag5, i2, s1, k1);
    }

    public void setFont(int i1, String s1, boolean flag1, boolean flag2) {
        // Also sets superscript, underline, strikethrough and subscript to false, the shadow
        // colour to palette index 0 and the charset to 0.
        setStyle(i1, flag1, flag2, false, false, false, false, 0, s1, 0);
    }

    @Override
    public String toString() {
        return super.toString();
    }

    public PaletteColor getShadowColorValue() {
        return shadowColor;
    }

    public PaletteColor getShadowColor() {
        return shadowColor;
    }

    public static TextStyle unwrap(ViewSettings viewsettings) {
        // Only a view made by wrap can be unwrapped; any other ViewSettings makes the cast throw
        // ClassCastException.
        return ((StyleView) viewsettings).getStyle();
    }

    public ViewSettings wrap(com.mirafen.chart.CellAnchor curanchor) {
        // Each call makes a new view over this same style, so all views share its state.
        return new StyleView(curanchor);
    }


}
