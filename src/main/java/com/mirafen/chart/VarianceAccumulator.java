package com.mirafen.chart;

import com.mirafen.border.TextStyle;
import com.mirafen.core.CellSink;
import com.mirafen.core.Criteria;
import com.mirafen.core.EvalContext;
import com.mirafen.core.ReferenceObject;

/**
 * Base of the chart drawing objects (DrawingObject, FocusedCell, ItemHandle). It ties an
 * object to its chart environment (slice) and holds the fill (options) and area format (context)
 * shared by every element of a chart; subclasses add their text, layout and cell state. The state
 * is moved to and from a {@link ChartModel} with write/read (whole state), applyTo/attachModel
 * (when the model is attached) and the Base variants that handle only what is kept here.
 */
public abstract class VarianceAccumulator extends ReferenceObject {

    /** The chart environment the object belongs to. */
    CellEnvironment slice;
    /** The same environment, under the name some subclasses use. */
    CellEnvironment environment;
    /** The fill of the element. */
    CellStyle options;
    /** The area format of the element. */
    CellAlignment context;

    private boolean visible = true;
    private final BoundedShape body = new BoundedShape();
    private ChartModel registered;

    VarianceAccumulator(CellEnvironment env) {
        super();
        this.slice = env;
        this.environment = env;
        this.options = new CellStyle(env);
        this.context = new CellAlignment();
    }

    protected VarianceAccumulator(VarianceAccumulator source, EvalContext copyContext) {
        super(source, copyContext);
    }

    /**
     * The environment is shared with the source; fill and area format are copied.
     */
    @Override
    public void copyBase(CellSink value, EvalContext copyContext) {
        VarianceAccumulator source = (VarianceAccumulator) value;
        this.slice = source.slice;
        this.environment = source.environment;
        this.options = source.options != null ? (CellStyle) source.options.clone(copyContext) : null;
        this.context = new CellAlignment();
        if (source.context != null) {
            this.context.copyFrom(source.context);
        }
        this.visible = source.visible;
        super.copyBase(value, copyContext);
    }

    /**
     * Resets the shared state: visible, automatic area format, default fill.
     */
    public void initialize(boolean modelBased) {
        this.visible = true;
        this.context.setAutomatic();
        if (!modelBased) {
            this.options.setDefault();
        }
    }

    public boolean matches(VarianceAccumulator other) {
        return other != null
                && visible == other.visible
                && context.isAutomatic() == other.context.isAutomatic()
                && context.isHidden() == other.context.isHidden()
                && context.getLevel() == other.context.getLevel()
                && options.sameStyle(other.options);
    }

    public void assignFrom(VarianceAccumulator other) {
        this.visible = other.visible;
        this.options.copyFrom(other.options);
        this.context.copyFrom(other.context);
    }

    public CellEnvironment getOwner() {
        return slice;
    }

    public PlotArea getPlotArea() {
        return slice.getPlotArea();
    }

    /** The fill of the element. */
    public CellStyle getModel() {
        return options;
    }

    public CellStyle getFillFormat() {
        return options;
    }

    /** The area format of the element. */
    public CellAlignment getAlignment() {
        return context;
    }

    // ----- text and number format -----

    /** The body the element's text is laid out in. */
    public BoundedShape getTextBody() {
        return body;
    }

    /** The manual layout of the element (c:manualLayout). */
    public BoundedShape.StateAccessor getLayout() {
        BoundedShape shape = getTextBody();
        if (!shape.hasState()) {
            shape.createState();
        }
        return shape.createAccessor();
    }

    /** The element's own font; elements without one inherit their parent's. */
    public TextStyle getFont() {
        if (this instanceof DrawingObject) {
            DrawingObject drawing = (DrawingObject) this;
            return drawing.hasCell() ? drawing.getCell() : null;
        }
        return null;
    }

    public boolean hasFont() {
        return getFont() != null;
    }

    /**
     * Sets the number format of the element's values; it is then no longer taken from the
     * source cells.
     */
    public void setNumberFormat(Criteria format) {
        if (this instanceof DrawingObject) {
            DrawingObject drawing = (DrawingObject) this;
            drawing.setFormat(format);
            drawing.setAutoSize(false);
        }
    }

    /** The number format follows the source cells (sourceLinked). */
    public void setSourceLinked(boolean linked) {
        if (this instanceof DrawingObject) {
            ((DrawingObject) this).setAutoSize(linked);
        }
    }

    public boolean isVisible() {
        return visible && !context.isHidden();
    }

    public void setVisible(boolean visible) {
        if (this.visible != visible) {
            this.visible = visible;
            invalidate();
        }
    }

    /**
     * Tells the environment that the chart has to be redrawn.
     */
    void invalidate() {
        slice.notifyChange(512);
    }

    void markDirty() {
        invalidate();
    }

    void refresh() {
        invalidate();
    }

    void refreshLayout() {
        slice.markLayoutDirty();
    }

    // ----- model transfer -----

    void writeBase(ChartModel model) {
        model.setFillVisible(isVisible());
    }

    void readBase(ChartModel model) {
        boolean shown = model.isFillVisible();
        if (shown != isVisible()) {
            this.visible = shown;
            if (shown && context.isHidden()) {
                context.setAutomatic();
            }
            invalidate();
        }
    }

    void applyBase(ChartModel model) {
        writeBase(model);
    }

    void loadBase(ChartModel model) {
        readBase(model);
    }

    void write(ChartModel model) {
        writeBase(model);
    }

    void read(ChartModel model) {
        readBase(model);
    }

    void applyTo(ChartModel model) {
        applyBase(model);
    }

    void attachModel(ChartModel model) {
        applyTo(model);
    }

    void beginEdit(ChartModel model) {
        read(model);
    }

    void applyEdit(ChartModel model) {
        write(model);
    }

    // ----- registration with an open model -----

    void register(ChartModel model) {
        registerSelf(model);
    }

    void unregister(ChartModel model) {
        unregisterSelf(model);
    }

    void registerSelf(ChartModel model) {
        this.registered = model;
        attachModel(model);
    }

    void unregisterSelf(ChartModel model) {
        if (this.registered == model) {
            this.registered = null;
        }
    }

    public boolean isRegistered() {
        return registered != null;
    }
}
