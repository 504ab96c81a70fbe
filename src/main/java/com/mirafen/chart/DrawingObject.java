/*
 * Keeps a chart object's text style, palette color index, layout properties, format criteria and
 * flags, where a null style or an index of -1 means the value comes from the object getParent
 * names, walking up as far as needed. setCell and setCellIndex store those markers whenever the
 * value equals the parent's, so only overrides are held. write and read move the state to and from
 * a ChartModel in the order style, layout properties, flags. The nested proxy lets an editor work
 * on a copy of the style through createSettings and applyTo. fixAspect resizes the font against
 * the measured chart size.
 */
package com.mirafen.chart;

import com.mirafen.CellException;
import com.mirafen.border.BorderSet;
import com.mirafen.border.Box;
import com.mirafen.border.CellFormat2;
import com.mirafen.border.PaletteColor;
import com.mirafen.border.Point2;
import com.mirafen.border.TextStyle;
import com.mirafen.border.ViewSettings;
import com.mirafen.core.CellContext;
import com.mirafen.core.Criteria;
import com.mirafen.core.EvalContext;
import com.mirafen.core.FormatBuffer;
import com.mirafen.core.TrialSortedList;
import com.mirafen.core.CellSink;
import com.mirafen.distribution.DoubleCodec;

import java.util.HashMap;

/**
 * A chart object whose font and layout settings fall back to those of its
 * parent when it has none of its own.
 */
public abstract class DrawingObject extends VarianceAccumulator {
    /** The parts (secondary, tertiary and their shared extent) that a chart view lays out for this
     *  object; set by the view that shows it. */
    CellSplitter splitter;


    /**
     * Binds an editor to one DrawingObject: refresh builds settings from a copy of the effective
     * style, sets the default width, then applyTo stores the result back on the owner.
     */
    static class DrawingObjectProxy extends CellBinding implements FormatHandle {

        private DrawingObject drawing;

        protected void applyDefaultSize(ViewSettings state) {
            state.setWidth(defaultSize());
        }

        protected int defaultSize() {
            // Width given to each fresh settings object in refresh; a subclass proxy may override
            // it.
            return 200;
        }

        protected DrawingObject owner() {
            return drawing;
        }

        @Override
        public void update() {
            // refreshState runs before the style is rebuilt and reapplied; GroupObjectProxy uses
            // it to rebuild the plot area and repaint.
            refreshState();
            refresh();
        }

        public void refresh() {
            ViewSettings state = createSettings();
            applyDefaultSize(state);
            applyTo(state);
        }

        @Override
        public ViewSettings createSettings() {
            // Wraps a copy made by copyCell rather than the effective style, which getCell may
            // take from a parent, so edits to the settings leave the stored style untouched until
            // applyTo.
            return owner().copyCell(owner().getCell()).wrap((CellAnchor) null);
        }

        @Override
        public void applyTo(ViewSettings state) {
            TextStyle cell = TextStyle.unwrap(state);
            // Borders are cleared before prepareCell passes the style to the workbook's
            // internFont; setCell then stores null if the result is the very object the parent
            // uses.
            cell.clearBorders();
            cell = owner().prepareCell(cell);
            owner().setCell(cell);
            // The index comes from the style's shadow color; if it equals the parent's index, -1
            // is stored so the object keeps inheriting it.
            owner().setCellIndex(cell.getShadowColor().getIndex());
        }

        @Override
        public ViewSettings createDefaultSettings() {
            // Unlike createSettings, wraps the effective style itself, not a copy.
            return owner().getCell().wrap((CellAnchor) null);
        }

        @Override
        public PaletteColor currentColor() {
            return new PaletteColor(owner().getCellIndex());
        }

        @Override
        public void setText(String text) {
        }

        @Override
        public void setLabel(String label) {
        }

        @Override
        public CellFormat2 getFormat() {
            return owner().layoutProps;
        }

        @Override
        public String getText() {
            return null;
        }

        @Override
        public boolean isDefault() {
            TextStyle cell = owner().getCell();
            // No effective style anywhere up the chain counts as not default.
            if (cell == null) {
                return false;
            }
            // Default only when the style resolved from defaultCell equals the effective one and
            // the stored index equals defaultCellIndex.
            return resolveStyle().equals(cell)
                    && isIndexCurrent();
        }

        @Override
        public boolean isIndexCurrent() {
            return owner().isCellIndexCurrent();
        }

        /**
         * Walks from the owner up through getParent until some defaultCell is non-null; an
         * ancestor must supply one before the chain ends, as parent is not checked for null.
         */
        public TextStyle resolveStyle() {
            TextStyle style = owner().defaultCell();
            DrawingObject parent = owner().getParent();
            while (style == null) {
                style = parent.defaultCell();
                parent = parent.getParent();
            }
            return style;
        }

        @Override
        public ViewSettings createViewSettings() {

            // Same walk as resolveStyle; the found default style is wrapped directly, not copied.
            TextStyle style = owner().defaultCell();
            DrawingObject parent = owner().getParent();
            while (style == null) {
                style = parent.defaultCell();
                parent = parent.getParent();
            }

            return style.wrap((CellAnchor) null);
        }

        protected DrawingObjectProxy(DrawingObject owner, CellAnchor anchorPoint) {
            // The owner's slice, options and context go to the binding; the other constructor
            // passes null options and the given alignment instead.
            super(owner.slice, owner.options, owner.context);
            this.drawing = owner;
        }

        protected DrawingObjectProxy(DrawingObject owner, CellAlignment animationController, CellAnchor anchorPoint) {
            super(owner.slice, null, animationController);
            this.drawing = owner;
        }
    }

    DrawingObject(CellEnvironment env) {
        super(env);
        // Only this constructor allocates textBody and layoutProps; copyBase replaces them with
        // copies of the source's.
        this.textBody = new BoundedShape();
        this.layoutProps = new CellFormat2();
    }

    protected DrawingObject(DrawingObject original, EvalContext parentModelContext) {
        super(original, parentModelContext);
    }

    @Override
    public void copyBase(CellSink newValue, EvalContext parentModelContext) {
        DrawingObject source = (DrawingObject) newValue;
        // Value objects are copied through ChartValidator with the context; the scalar fields are
        // plain assignments.
        this.textBody = (BoundedShape) ChartValidator.copyValue(source.textBody, parentModelContext);
        this.layoutProps = (CellFormat2) ChartValidator.copyValue(source.layoutProps, parentModelContext);
        this.cellIndex = source.cellIndex;
        this.index = source.index;
        this.printable = source.printable;
        this.locked = source.locked;
        this.autoSize = source.autoSize;

        super.copyBase(newValue, parentModelContext);
        // Style and format are resolved after the base copy; resolveCell works through this
        // object's slice (getFactory, copyCell), not the source's.
        this.cell = resolveCell(source.cell, parentModelContext);
        this.format = resolveFormat(source.format, parentModelContext);
    }

    /**
     * Null stays null; with a context the style is mapped through resolveCopy, otherwise the same
     * object is used. A style with borders is then copied, its borders refreshed and the copy
     * prepared again, which stamps this object's priority; without a workbook the resolved style
     * is kept as it is.
     */
    private TextStyle resolveCell(TextStyle original, EvalContext parentModelContext) {
        TextStyle result = original;
        if (original != null) {
            if (parentModelContext != null) {
                result = (TextStyle) ChartValidator.resolveCopy(original, parentModelContext);
            }
            if (result.hasBorders()) {
                if (getFactory() != null) {
                    TextStyle copy = copyCell(result);
                    copy.refreshBorders();
                    result = prepareCell(copy);
                }
            }
        }
        return result;
    }

    /**
     * Null stays null, and without a context the source's criteria object is shared by reference,
     * as copyFrom does.
     */
    private Criteria resolveFormat(Criteria original, EvalContext parentModelContext) {
        Criteria result = original;
        if (original != null) {
            if (parentModelContext != null) {
                result = (Criteria) ChartValidator.resolveCopy(original, parentModelContext);
            }
        }
        return result;
    }

    public boolean isPlaced() {
        return !isUnplaced();
    }

    public boolean matches(DrawingObject other) {
        // Every part must agree; style and format are compared by identity, so two equal but
        // distinct styles do not match.
        return super.matches(other)
                && matchesCell(other)
                && matchesFormat(other)
                && matchesProperties(other);
    }

    public boolean matchesCell(DrawingObject other) {
        return (cell == other.cell)
                && (cellIndex == other.cellIndex);
    }

    public boolean matchesProperties(DrawingObject other) {
        return layoutProps.isSameFormat(other.layoutProps);
    }

    public boolean matchesFormat(DrawingObject other) {
        return (format == other.format)
                && (autoSize == other.autoSize);
    }

    public TextStyle getCell() {
        // Recursive: an object without its own style takes the parent's effective one, so the
        // result is null only when no object up the chain has one.
        return hasCell() ? cell : getParentCell();
    }

    public int getCellIndex() {
        // -1 means inherited; the walk yields -1 when no parent is left.
        return (cellIndex != -1) ? cellIndex : getParentIndex();
    }

    public int getIndex() {
        return index;
    }

    public BoundedShape getTextBody() {
        return textBody;
    }

    public CellFormat2 getLayoutProps() {
        return layoutProps;
    }

    public void initialize(boolean modelBased, boolean textRelativeToCell) {
        super.initialize(modelBased);
        // textRelativeToCell goes to the text body's offset; resetState then returns style and
        // index to this class's defaults.
        this.textBody.resetOffset(textRelativeToCell);
        this.resetState();
        this.format = defaultFormat();
        this.autoSize = true;
        this.layoutProps.setPattern(2);
        this.layoutProps.setVertical(1);
        this.layoutProps.setAutoRotation(false);
        this.layoutProps.setRotationCode(0);
        this.layoutProps.setAlignH(0);
        this.layoutProps.setBit7(true);
        // -1 marks the object unplaced (see isUnplaced) until a real index is set.
        this.index = -1;
        this.printable = true;
        this.locked = true;
    }

    public void copyFrom(DrawingObject other) {
        // Same field set as copyBase but with no context, so style and format are taken by
        // reference, except that a bordered style is still copied and prepared by resolveCell.
        super.assignFrom(other);
        this.textBody.copyFrom(other.textBody);
        this.layoutProps.copy(other.layoutProps, null);
        this.cell = resolveCell(other.cell, null);
        this.format = resolveFormat(other.format, null);
        this.autoSize = other.autoSize;
        this.cellIndex = other.cellIndex;
        this.index = other.index;
        this.printable = other.printable;
        this.locked = other.locked;
    }

    public boolean isPrintable() {
        return printable;
    }

    public boolean isLocked() {
        return locked;
    }

    public boolean isCellIndexCurrent() {
        // Compares the stored index, not the effective one; with the default of -1 this holds
        // while the index is inherited.
        return (cellIndex == defaultCellIndex());
    }

    public boolean hasCell() {
        return cell != null;
    }

    public boolean isSelectable() {
        return true;
    }

    public void setCell(TextStyle style) {
        // Identity test: passing the parent's effective style stores null, so later changes to the
        // parent flow through; an equal but distinct object is kept as an override.
        cell = (style != getParentCell()) ? style : null;
    }

    public void setCellIndex(int colorIndex) {
        // Example: with a parent index of 8, setCellIndex(8) stores -1 and getCellIndex still
        // reports 8, while setCellIndex(9) stores 9.
        this.cellIndex = colorIndex != getParentIndex() ? colorIndex : -1;
    }

    public FormatBuffer withTransform(FormatBuffer buffer) {
        // Returns the buffer unchanged here; formatFor passes its text through this hook.
        return buffer;
    }

    /** The area format of the object, whose level its views show (see CellView.loadLevel). */
    public CellAlignment getLevelInfo() {
        return getAlignment();
    }

    /**
     * The text the object draws: its description, passed through withTransform. The context is
     * the book's format context; the text needs nothing from it here.
     */
    public FormatBuffer formatFor(com.mirafen.format.FormatContext context) {
        FormatBuffer buffer = new FormatBuffer();
        String text = getDescription();
        if (text != null) {
            buffer.appendString(text);
        }
        return withTransform(buffer);
    }

    abstract DrawingObject getParent();

    short getPriority() {
        // Delegates up the chain; the object at the top must override it, since the parent is not
        // checked for null here.
        return getParent().getPriority();
    }

    void collectCell(TrialSortedList drawList) {
        // Only an own style is added; inherited ones are left to the object that holds them.
        if (hasCell()) {
            drawList.addSorted(cell);
        }
    }

    void writeCell(ChartModel model) {
        TextStyle cellToWrite = getCell();
        // The effective style may belong to a parent, so its shadow color is swapped for the
        // effective index only while lineFormat copies it, and the old color object is then put
        // back.
        PaletteColor color = cellToWrite.getShadowColor();
        cellToWrite.setShadowColor(new PaletteColor(getCellIndex()));
        model.lineFormat.assignAll(cellToWrite);
        cellToWrite.setShadowColor(color);
    }

    void writeProps(ChartModel model) {
        try {
            // A CellException from importFrom is ignored, and write goes on with the flags.
            model.settings.importFrom(layoutProps);
        } catch (CellException ex) {
        }
    }

    void writeFlags(ChartModel model) {
        SelectableCell extraFlags = model.areaFormat;
        extraFlags.setFormat(format);
        extraFlags.setAuto(autoSize);
    }

    @Override
    void write(ChartModel model) {
        // Base state first, then style, layout properties and flags; read takes the same order.
        super.write(model);
        writeCell(model);
        writeProps(model);
        writeFlags(model);
    }

    void readCell(ChartModel model) {
        FormatRecord record = model.lineFormat;
        if (record.hasChanges()) {
            TextStyle current = getCell();
            // The record is applied to a copy and the old shadow color restored on it, since the
            // index is kept apart in cellIndex; setCell may store null if the prepared copy is the
            // parent's object.
            TextStyle updated = copyCell(current);
            record.applyTo(updated);
            updated.setShadowColor(current.getShadowColor());
            setCell(prepareCell(updated));
            // When the color was edited, the own style (if any) takes the model's color and the
            // index takes the display color's index.
            if (record.isSet(FormatRecord.COLOR_FLAG)) {
                if (hasCell()) {
                    cell.setShadowColor(model.getColor());
                }
                setCellIndex(model.getDisplayColor().getIndex());
            }
            // A style with a border set that holds no border marks the slice's layout dirty.
            if (updated.hasBorders() && !updated.getBorders().hasAnyBorder()) {
                slice.markLayoutDirty();
            }
        }
    }

    void readProps(ChartModel model) {
        model.settings.exportTo(layoutProps);
    }

    void readFlags(ChartModel model) {
        SelectableCell flags = model.areaFormat;
        if (flags.hasChanges()) {
            // Example: with autoSize already true and only FLAG_FORMAT set, format returns to the
            // workbook default and the model's format is ignored; an explicit format is taken only
            // while autoSize is false.
            if (flags.isSet(SelectableCell.FLAG_AUTO)) {
                this.autoSize = flags.isAuto();
            }
            if (this.autoSize) {
                format = defaultFormat();
            } else if (flags.isSet(SelectableCell.FLAG_FORMAT)) {
                format = flags.getFormat();
            }
        }
    }

    @Override
    void read(ChartModel model) {
        super.read(model);
        readCell(model);
        readProps(model);
        readFlags(model);
    }

    void printTo(ChartModel model) {
        TextStyle cell = this.getCell();
        // Same temporary swap as writeCell, but the old color is restored as a new PaletteColor
        // built from its byte index, not the original object.
        byte prevIndex = cell.getShadowColor().getIndex();
        cell.setShadowColor(new PaletteColor(this.getCellIndex()));
        model.setProperties(cell);
        cell.setShadowColor(new PaletteColor(prevIndex));
    }

    /** The view of the plot area the object belongs to. */
    ChartView getView() {
        return getPlotArea().getView();
    }

    com.mirafen.sheet.Workbook getFactory() {
        return slice.getBook();
    }

    public CellContext getPool() {
        return slice.getCellContext();
    }

    public TextStyle getParentCell() {
        DrawingObject parent = this.getParent();
        // Null at the top of the chain, which lets getCell return null there.
        return (parent != null) ? parent.getCell() : null;
    }

    int getParentIndex() {
        DrawingObject parent = this.getParent();
        return (parent != null) ? parent.getCellIndex() : -1;
    }

    @Override
    void invalidate() {
    }

    boolean isUnplaced() {
        return index == -1;
    }

    public boolean isSettled() {
        // Identity test against the workbook's default criteria, with autoSize on.
        return autoSize && (format == defaultFormat());
    }

    TextStyle prepareCell(TextStyle cell) {
        // The given style is changed in place: its borders' right field takes the priority, which
        // resolvePoint reads, so callers pass copies from copyCell; the result is what the
        // workbook's internFont returns.
        if (cell.hasBorders()) {
            cell.getBorders().right = getPriority();
        }
        return getFactory().internFont(cell);
    }

    void fixAspect() {
        // Only an own style with borders is adjusted; inherited styles are left alone.
        if (hasCell() && cell.hasBorders()) {
            BorderSet border = cell.getBorders();
            // With any border set, the value in bottom is scaled by the fit percent between the
            // measured point and the base held in top and left.
            if (border.hasAnyBorder()) {
                short base = border.top;
                short cross = border.left;
                short r = border.bottom;
                double factor = Box.computeFitPercent(this.resolvePoint(border), base, cross);
                double d = ((double) r) * factor / 100.0;
                // Values that started between 160 and 240 stay in that band unless scaled far out:
                // r = 200 at 70 percent gives 140, raised to 160; at 130 percent 260, lowered to
                // 240; at 50 percent 100 and at 150 percent 300 stay as they are.
                if (r >= 160 && r <= 240) {
                    if (d >= 120.0) {
                        d = Math.max(d, 160.0);
                    }
                    if (d <= 280.0) {
                        d = Math.min(d, 240.0);
                    }
                }
                int size = DoubleCodec.round(d);
                // A new style is made only when the rounded size differs from the current font
                // size.
                if (size != cell.fontSize) {
                    TextStyle newCell = copyCell(cell);
                    newCell.setSizeFromShort((short) size);
                    setCell(prepareCell(newCell));
                }
            } else {
                // With no border set, the measured point is recorded into top and left on a copy
                // when it differs, giving the base the scaling branch compares against later.
                Point2 bound = this.resolvePoint(border);
                int boundX = bound.column;
                int boundY = bound.row;
                if (((border.top != boundX) || (border.left != boundY))) {
                    TextStyle newCell = copyCell(cell);
                    border = newCell.getBorders();
                    border.top = (short) boundX;
                    border.left = (short) boundY;
                    setCell(prepareCell(newCell));
                }
            }
        }
    }

    void resetCell() {
        // Works on the effective style, so an inherited style with borders becomes an own
        // border-free copy.
        TextStyle current = getCell();
        if (current.hasBorders()) {
            TextStyle copy = copyCell(current);
            copy.clearBorders();
            setCell(prepareCell(copy));
        }
    }

    void flush() {
        // Only an own style is disposed; an inherited one belongs to its parent.
        if (hasCell()) {
            cell.dispose();
        }
    }

    TextStyle copyCell(TextStyle cell) {
        // The copy lives in the slice's cell context, whatever context the source came from.
        TextStyle newCell = new TextStyle(slice.getCellContext());
        newCell.copyFrom(cell);
        return newCell;
    }

    void resetState() {
        // With this class's defaults, null and -1, the object then inherits both from its parent.
        cell = this.defaultCell();
        cellIndex = this.defaultCellIndex();
    }

    DataSource getSheetModel() {
        return slice.getDataSource();
    }

    TextStyle defaultCell() {
        return null;
    }

    int defaultCellIndex() {
        return -1;
    }

    public String getDescription() {
        return null;
    }

    public void setAutoSize(boolean autoSize) {
        this.autoSize = autoSize;
    }

    public void setFormat(Criteria c) {
        this.format = c;
    }

    public boolean ensureLayout() {
        BoundedShape body = getTextBody();
        // Returns true when state already existed and false when it was just created and laid out.
        if (body.hasState()) {
            return true;
        } else {
            body.createState();
            this.layoutText();
            return false;
        }
    }

    protected void layoutText() {
        BoundedShape body = getTextBody();
        layoutTextInto(body, body.getState());
    }

    protected void layoutTextInto(BoundedShape textBody, BoundedShape.State state) {
        Box box = new Box();

        int w = slice.getChartBounds().width;
        int h = slice.getChartBounds().height;

        slice.computeBounds(textBody, box);

        // Each box value is divided by the chart's width or height to give a fraction of the
        // chart, e.g. 250 over a width of 1000 stores 0.25; the division is on doubles, so a
        // zero-sized chart yields Infinity or NaN rather than an exception.
        state.setWidth((double) box.originX / (double) w);
        state.setHeight((double) box.originY / (double) h);

        state.setLeftX((double) box.width / (double) w);
        state.setTopY((double) box.height / (double) h);
    }

    public BoundedShape.StateAccessor getTextMetrics() {
        // The text body's state is created before the accessor is made.
        getTextBody().createState();
        return getTextBody().createAccessor();
    }

    public void clearTextLayout() {
        getTextBody().clearState();
    }

    public int[] cellSizes = new int[10];
    public int extraSpacing = 0;
    public PaletteColor anchorPoint;
    private HashMap<String, String> tags;

    public HashMap<String, String> getTags() {
        // Created on first use, so callers never get null.
        if (tags == null) {
            tags = new HashMap<String, String>();
        }

        return tags;
    }

    private Criteria defaultFormat() {
        // Compared by identity in isSettled.
        return getFactory().getDefaultCriteria();
    }

    private Point2 resolvePoint(BorderSet bounds) {
        // Measures into a fresh point from the slice; when the borders' right field holds 1, the
        // point is scaled by the plot area's scaleX and scaleY and truncated to int.
        Point2 result = slice.newPoint();
        slice.measure(result);
        switch (bounds.right) {
            case 1:
                PlotArea props = getPlotArea();
                result.column = (int) (result.column * props.scaleX);
                result.row = (int) (result.row * props.scaleY);
                break;
        }
        return result;
    }

    /**
     * -1 means unplaced.
     */
    public int index;
    /** The fill of the object's text area: kind, back and fore palette index, explicit flag. */
    public final com.mirafen.border.CellValue fill = new com.mirafen.border.CellValue();
    public com.mirafen.border.CellFormat2 layoutProps;
    public com.mirafen.core.Criteria format;
    /**
     * Null means inherited from the parent.
     */
    private com.mirafen.border.TextStyle cell;
    /**
     * -1 means inherited from the parent.
     */
    private int cellIndex;
    /**
     * While true, readFlags keeps format at the workbook default.
     */
    public boolean autoSize;

    public BoundedShape textBody;

    public boolean printable;

    public boolean locked;
}
