/*
 * Holds the fill settings of a chart drawing object and turns them into a ShapeFormat on demand:
 * default mode, fill type, start and end colours, angle, and optional ShapeProperties for a
 * picture fill. getFill builds the format once and caches it. Setters such as setGradient,
 * setColor and copyFrom clear that cache so the next call rebuilds it. The inner Accessor exposes
 * the same state as a Cell for a fill editor, reading and writing picture colours and blip
 * references through the ShapeProperties and the book's drawing group. A separate FillFormat holds
 * the fill as chart XML has it, apart from the other fields.
 */
package com.mirafen.chart;

import com.mirafen.core.CopyUtil;
import java.awt.Color;

import com.mirafen.border.CellValue;
import com.mirafen.border.Palette;
import com.mirafen.border.PaletteColor;
import com.mirafen.border.ShapeFormat;
import com.mirafen.core.Copyable;
import com.mirafen.core.Guid;
import com.mirafen.core.EvalContext;
import com.mirafen.core.SharedObject;
import com.mirafen.core.CellSink;
import com.mirafen.drawing.ColorConverter;
import com.mirafen.drawing.FillBuilder;
import com.mirafen.drawing.FillConverter;
import com.mirafen.drawing.FillInfo;
import com.mirafen.drawing.FillReference;
import com.mirafen.drawing.FillSource;
import com.mirafen.drawing.FillType;
import com.mirafen.drawing.GradientSpec;
import com.mirafen.drawing.PictureFill;
import com.mirafen.drawing.ShapeProperties;
import com.mirafen.drawing.UnitRef;

/**
 * Fill settings of a drawing object: colors, fill type and optional shape properties.
 */

public class CellStyle extends com.mirafen.core.Composite {

    /**
     * Shared instances returned by createFill and cached by every style that uses them.
     */
    private static final CellValue defaultValue;

    /**
     * Returned for fill type 0 when neither default mode nor picture data applies. Being static,
     * it is shared by every style.
     */
    private static final CellValue zeroValue;

    static {
        defaultValue = new CellValue();
        defaultValue.setExplicit(true);

        zeroValue = new CellValue();
        zeroValue.setKind(0);
    }

    /**
     * When set, getFill returns the shared default, or a colour fill for a caller-supplied rgb,
     * and ignores the colours and fill type.
     */
    private boolean useDefault;

    private boolean useCustom;

    private PaletteColor startColor = new PaletteColor(true);

    private PaletteColor endColor = new PaletteColor(true);

    /**
     * 0 means solid, 1 gradient and 2 pattern, as isSolid, isGradient and isPattern read it.
     */
    private short fillType;

    /**
     * Also serves as the Accessor's scale. For a start colour that is not a palette index,
     * colorValue turns it into the top byte.
     */
    private double angle;

    private CellEnvironment environment;

    /**
     * Built lazily by getFill; null means it is rebuilt on the next call.
     */
    private ShapeFormat cachedFill;

    private ShapeProperties styleData;

    private boolean dirty = false;

    /**
     * Set through the Accessor's setStyle. While it is non-null, the Accessor reports isHidden.
     */
    private FillReference linked;

    private String label;

    public FillSource source;

    public GradientSpec.Start startSpec;

    public GradientSpec.End endSpec;

    public int index;

    private boolean reversed;

    /**
     * Set by markEmpty; markVisible, markSolid and setColors clear it.
     */
    private boolean empty;

    private double transparency;

    public CellStyle() {
    }

    public CellStyle(CellEnvironment environment) {
        this.environment = environment;
    }

    protected CellStyle(CellStyle copy, EvalContext copyinfo) {
        super(copy, copyinfo);

    }

    @Override
    public Copyable newInstance(EvalContext copyinfo) {
        return new CellStyle(this, copyinfo);
    }

    @Override
    public void copy(CellSink source, EvalContext copyinfo) {
        // The colour fields now refer to the same PaletteColor objects as the source, while
        // styleData goes through CopyUtil.copyValue. reversed, empty, transparency and linked are
        // not taken here.
        CellStyle copy = (CellStyle) source;
        useDefault = copy.useDefault;
        useCustom = copy.useCustom;
        startColor = copy.startColor;
        endColor = copy.endColor;
        fillType = copy.fillType;
        angle = copy.angle;
        label = copy.label;

        styleData = (ShapeProperties) CopyUtil.copyValue((CellSink) copy.styleData, copyinfo);

        super.copy(source, copyinfo);

        // The environment is resolved after super.copy, through the shared-copy path.
        this.environment = (CellEnvironment) CopyUtil.sharedCopy((SharedObject) copy.environment, copyinfo);
        // The cached fill is not copied; clearing makes getFill rebuild it from the copied
        // settings.
        clearCache();
    }

    /**
     * Colours are compared with ==, so equal colours held in separate PaletteColor objects count
     * as different.
     */
    public boolean sameStyle(CellStyle s1) {
        return fillType == s1.fillType
                && useDefault == s1.useDefault
                && useCustom == s1.useCustom

                && startColor == s1.startColor
                && endColor == s1.endColor
                && angle == s1.angle

                && matchesData(s1.styleData);
    }

    private boolean matchesData(ShapeProperties other) {
        return (styleData == null || other == null)
                ? styleData == other
                : true;
    }

    public ShapeFormat getFill() {
        return getFill(-1);
    }

    /**
     * The format the fill is drawn with: index 0 the default format, any other the fill's own.
     */
    public ShapeFormat getFormat(int index) {
        return index == 0 ? defaultValue : getFill();
    }

    /**
     * An rgb of -1 means no override. The first call builds and caches the fill, and later calls
     * return the cache unchanged. The exception is default mode with an rgb given: that call
     * replaces the cache with a new colour fill, so the last rgb wins.
     */
    public ShapeFormat getFill(int rgb) {
        if (cachedFill == null) {
            cachedFill = createFill(rgb);
        } else {
            if (rgb != -1 && isUseDefault()) {
                cachedFill = colorValue(rgb, 9); // a new fill in the given colour (see CellValue, FillFormat)
            }
        }
        return cachedFill;
    }

    /**
     * Chooses in order. Default mode gives the shared default, or a colour fill when rgb is given.
     * Otherwise picture data is loaded from the book's drawing group, which needs a non-null
     * environment (see isValid). Otherwise fill type 0 gives the shared zero value, and any other
     * type a two-colour value from the start and end indices.
     */
    private ShapeFormat createFill(int rgb) {

        ShapeFormat fill;
        if (isUseDefault()) {
            if (rgb != -1) {
                fill = colorValue(rgb, 9);
            } else {
                return defaultValue;
            }

        } else if (hasStyleData()) {

            PictureFill picture = new PictureFill();
            picture.load(environment.getBook().getDrawingGroup(),
                    styleData);
            fill = picture;

        } else {
            switch (fillType) {
                case 0:
                    fill = zeroValue;
                    break;
                default:
                    fill = colorValue(startColor.getIndex(), endColor.getIndex());
                    break;
            }
        }

        return fill;
    }

    private CellValue colorValue(int start, int end) {

        int color = start;
        // A value that is not a palette index gets its top byte from the angle. Example: angle 0.5
        // gives (int) 127.5 = 127; angle 0 gives 255.
        if (!Palette.isIndex(start)) {
            color |= ((int) ((1 - angle) * 255)) << 24;
        }

        CellValue fill = new CellValue();
        fill.update(1, color,
                end,
                false);

        return fill;
    }

    public PaletteColor getEndColor() {
        return endColor;
    }

    public PaletteColor getStartColor() {
        return startColor;
    }

    public ShapeProperties getStyleData() {
        return styleData;
    }

    public short getFillType() {
        return fillType;
    }

    public boolean isUseDefault() {
        return useDefault;
    }

    /**
     * A solid fill for a shape of this style: the colour at styleIndex while the default fill is
     * used, else the start colour.
     */
    public com.mirafen.border.FillFormat lookup(int styleIndex) {
        // A new FillFormat on each call, so callers may change it freely.
        com.mirafen.border.FillFormat fill = new com.mirafen.border.FillFormat();
        if (isUseDefault()) {
            fill.setColorIndex(styleIndex);
        } else {
            fill.setColor(startColor);
        }
        return fill;
    }

    public boolean hasStyleData() {
        return styleData != null;
    }

    public boolean isUseCustom() {
        return useCustom;
    }

    public boolean isSolid() {
        return fillType == 0;
    }

    public boolean isGradient() {
        return fillType == 1;
    }

    public boolean isPattern() {
        return fillType == 2;
    }

    public void setUseCustom(boolean byall) {
        this.useCustom = byall;
    }

    public void setDefault() {
        // resetColors goes through setGradient, which drops picture data and sets the type to 1.
        // Default mode is switched on only after that.
        resetColors();
        useDefault = true;
    }

    public void ensureStyleData() {
        ensureData();
    }

    public void setSolid() {
        resetColors();
        fillType = 0;
    }

    private void resetColors() {
        // Start index 1 and end index 0, set through setGradient, which also clears the cache.
        setGradient(new PaletteColor(1),
                new PaletteColor(0));
    }

    /**
     * Any explicit gradient drops default mode, picture properties and the cached fill.
     */
    public void setGradient(PaletteColor start, PaletteColor end) {
        fillType = 1;
        startColor = start;
        endColor = end;
        this.useDefault = false;
        this.styleData = null;
        clearCache();
    }

    void clearCache() {
        this.cachedFill = null;
    }

    void resetStyle(boolean colors) {
        // With colors, setSolid runs setGradient again, which turns default mode back off and
        // leaves a non-default solid fill. Without it, the style stays in default mode.
        setDefault();
        if (colors) {
            setSolid();
        }
        useCustom = false;
    }

    // ----- fill markers as a ChartFormat saves and loads them -----

    /** The automatic fill: default colours. */
    public void markVisible() {
        setDefault();
        empty = false;
    }

    public boolean isVisible() {
        return useDefault;
    }

    /** A picture fill needs the environment to load its picture from. */
    public boolean isValid() {
        return !hasStyleData() || environment != null;
    }

    public void markEmpty() {
        empty = true;
    }

    public boolean isFilled() {
        return !empty;
    }

    public void markSolid() {
        setSolid();
        empty = false;
    }

    /** Fore and back colour of a two-colour fill. */
    public void setColors(PaletteColor fore, PaletteColor back) {
        setGradient(fore, back);
        empty = false;
    }

    public PaletteColor getColor() {
        return startColor;
    }

    /** Colour of a solid fill. */
    public void setColor(PaletteColor color) {
        // Replaces only the start colour and keeps the fill type and default mode.
        startColor = color;
        clearCache();
    }

    public boolean hasColor() {
        return isSolid();
    }

    public boolean hasColors() {
        return isGradient();
    }

    public int getForeIndex() {
        return startColor.getIndex();
    }

    public int getBackIndex() {
        return endColor.getIndex();
    }

    public void setReversed(boolean reversed) {
        this.reversed = reversed;
    }

    public boolean isReversed() {
        return reversed;
    }

    public void setTransparency(double transparency) {
        this.transparency = transparency;
    }

    public double getTransparency() {
        return transparency;
    }

    /**
     * Unlike copy, this also takes reversed, empty and transparency. It assigns picture data into
     * this style's own ShapeProperties, or drops it when the source has none. label, linked and
     * environment stay as they are.
     */
    public void copyFrom(CellStyle copy) {
        this.useDefault = copy.useDefault;
        this.reversed = copy.reversed;
        this.empty = copy.empty;
        this.transparency = copy.transparency;
        this.useCustom = copy.useCustom;
        this.startColor = copy.startColor;
        this.endColor = copy.endColor;
        this.fillType = copy.fillType;
        this.angle = copy.angle;

        if (copy.styleData == null) {
            styleData = null;
        } else {
            ensureData();
            styleData.assign(copy.styleData);
        }
        clearCache();
    }

    private void ensureData() {
        if (styleData == null) {
            styleData = new ShapeProperties();
        }
    }

    public double getAngle() {
        return angle;
    }

    public void setAngle(double angle) {
        this.angle = angle;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    public com.mirafen.border.Cell createAccessor() {
        return new Accessor();
    }

    public FillSource getSource() {
        return source;
    }

    public GradientSpec.Start getStartSpec() {
        return startSpec;
    }

    public GradientSpec.End getEndSpec() {
        return endSpec;
    }

    public int getIndex() {
        return index;
    }

    /**
     * An editing view over the enclosing style: every read and write goes to the style's fields,
     * and the picture state lives in its ShapeProperties.
     */
    public class Accessor implements com.mirafen.border.Cell {

        @Override
        public void setName(String name) {
            setLabel(name);
        }

        @Override
        public String getName() {
            return getLabel();
        }

        @Override
        public FillInfo getType() {
            // This is the Accessor's isVisible, not the style's, so a gradient is built only for
            // picture data of pattern type.
            return isVisible() ? createGradient() : null;
        }

        FillInfo createGradient() {
            FillBuilder s = new FillBuilder();
            s.setFillType(FillType.Gradient);
            s.setSource(getSource());

            // The foreground and background come from getInput and getOutput, so colours decoded
            // from the picture apply when isDirty holds.
            s.setForeground(new Color(ColorConverter.toRgb(environment.getPalette(),
                    getInput(), 65)));
            s.setBackground(new Color(ColorConverter.toRgb(environment.getPalette(),
                    getOutput(), 64)));

            s.setEndSpec(FillConverter.convertEnd(getEndSpec()));

            s.setStartSpec(FillConverter.convertStart(getStartSpec()));

            s.setIndex(FillConverter.convertIndex(CellStyle.this.getIndex()));

            return s.build();
        }

        @Override
        public PaletteColor getInput() {
            // When picture data carries property 384 set to 1, an explicit start colour wins; an
            // automatic one is decoded from property 385 and paired with the nearest palette
            // index. In any other case the stored start colour is returned.
            if (isDirty()) {
                if (!startColor.isAuto()) {
                    return startColor;
                }
                int rgb = ColorConverter.decode(environment.getPalette(),
                        styleData.getInt((short) 385), 65);
                int nearest = environment.getPalette().findNearest(rgb, 5);

                return new PaletteColor(rgb, nearest);

            }
            return startColor;
        }

        @Override
        public PaletteColor getOutput() {
            // Same rule as getInput, applied to the end colour and property 387.
            if (isDirty()) {
                if (!endColor.isAuto()) {
                    return endColor;
                }
                int rgb = ColorConverter.decode(environment.getPalette(),
                        styleData.getInt((short) 387), 64);
                int nearest = environment.getPalette().findNearest(rgb, 5);

                return new PaletteColor(rgb, nearest);

            }
            return endColor;
        }

        @Override
        public void setInput(PaletteColor color) {
            // Makes a gradient from the given colour to a fixed end colour, which drops picture
            // data and default mode.
            setGradient(color, new PaletteColor(64));
        }

        @Override
        public boolean isLocked() {
            return !hasStyleData() && isGradient();
        }

        @Override
        public boolean isVisible() {
            return hasStyleData() && isPattern();
        }

        @Override
        public boolean isHidden() {

            return linked != null;
        }

        @Override
        public boolean isDirty() {
            // True only for picture data whose property 384 is 1, as setRange writes it.
            return hasStyleData()
                    && styleData.getInt((short) 384) == 1;
        }

        @Override
        public void setRange(int row, PaletteColor startColor,
                PaletteColor endColor) {
            // Makes the style a picture fill. It marks property 384, references the blip at row in
            // the drawing group's store, applies that reference, sets flag 443, and stores both
            // colours, encoded, in 385 and 387.
            ensureStyleData();
            ShapeProperties properties = getStyleData();
            properties.setInt((short) 384, 1);

            UnitRef unit = environment.getBook().getDrawingGroup().blipStore.getBlip(row);
            environment.getBook().getDrawingGroup().blipStore.addReference(unit);

            FillReference reference = new FillReference(unit);
            reference.applyTo(properties);

            properties.setFlag((short) 443, true);

            // An index-only colour with index 0 is encoded as 65 for the start colour and 64 for
            // the end colour.
            int color = startColor.isIndexOnly()
                    ? ColorConverter.encode(environment.getPalette(),
                            (startColor.getIndex() != 0) ? startColor.getIndex() : 65)
                    : ColorConverter.encode(environment.getPalette(),
                            startColor.getRgb());
            properties.setInt((short) 385, color);

            color = endColor.isIndexOnly()
                    ? ColorConverter.encode(environment.getPalette(),
                            (endColor.getIndex() != 0) ? endColor.getIndex() : 64)
                    : ColorConverter.encode(environment.getPalette(),
                            endColor.getRgb());
            properties.setInt((short) 387, color);

            CellStyle.this.startColor = startColor;
            CellStyle.this.endColor = endColor;
        }

        @Override
        public int getIndex() {
            // This needs picture data. The GUID built from the bytes of property 390 is looked up
            // in the blip store.
            byte[] id = styleData.getComplex(
                    (short) 390).array();
            Guid guid = new Guid(id, 8);

            return environment.getBook().getDrawingGroup().blipStore.indexOf(guid);
        }

        @Override
        public boolean isSelected() {
            return CellStyle.this.isSolid();
        }

        @Override
        public void refresh() {
            CellStyle.this.setSolid();
        }

        @Override
        public double getScale() {
            // Scale and angle share a single field.
            return angle;
        }

        @Override
        public void setScale(double angle) {
            CellStyle.this.angle = angle;
        }

        @Override
        public FillReference getStyle() {
            return CellStyle.this.linked;
        }

        @Override
        public void setStyle(com.mirafen.drawing.FillStyle linked) {
            CellStyle.this.linked = (FillReference) linked;
        }

        @Override
        public boolean isEnabled() {
            // Requires default mode and either no picture data, or picture data that is neither
            // flagged by property 384 nor of pattern type.
            return isUseDefault() && (!hasStyleData()
                    || (!isDirty() && !isVisible()));
        }
    }


    /** The fill as a cell for the fill editor to edit. */
    public com.mirafen.border.Cell getCell() {
        return new Accessor();
    }

    /** An edit of the fill is done: the paint built from the old settings is dropped. */
    public void finishEdit() {
        clearCache();
    }

    /** The fill as chart XML reads and writes it; automatic until read or set. */
    private com.mirafen.format.FillFormat shapeFill = new com.mirafen.format.FillFormat();

    public com.mirafen.format.FillFormat getShapeFill() {
        return shapeFill;
    }

    /** Back to the automatic fill an element has before any XML is read. */
    public void resetShapeFill() {
        shapeFill = new com.mirafen.format.FillFormat();
    }
}
