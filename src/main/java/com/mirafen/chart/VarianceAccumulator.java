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

    /**
     * A listener bound to the format of a drawing object through an anchor: activate() applies
     * it, and every cell change it hears refreshes the settings from the object.
     */
    abstract static class CellAction extends DrawingObject.DrawingObjectProxy implements CellChangeListener {

        protected CellAction(DrawingObject owner, CellAlignment format, CellAnchor anchor) {
            super(owner, format, anchor);
        }

        /** Applies the action to the object. */
        public void activate() {
            update();
        }

        @Override
        public void cellChanged(CalcContext context) {
            update();
        }

        @Override
        public void onBatchEnd() {
            refresh();
        }
    }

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
    private final com.mirafen.border.Box manualBounds = new com.mirafen.border.Box();
    private short position;
    private short type;
    private boolean flag;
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

    /** The element's format as a model to edit through the chart API (see apply and setModel). */
    public ChartModel getModel() {
        ChartModel model = new ChartModel(slice);
        apply(model);
        return model;
    }

    public CellStyle getFillFormat() {
        return options;
    }

    /** The fill the element is drawn with. */
    public CellStyle getStyle() {
        return options;
    }

    /** The left edge of the bounds the user placed the element at. */
    public int getOrigin() {
        return manualBounds.originX;
    }

    /** The area format of the element. */
    public CellAlignment getAlignment() {
        return context;
    }

    // ----- placement -----

    /**
     * Where the element is placed in the chart: 0 bottom, 1 corner, 2 top, 3 right, 4 left (the
     * legend) or the label alignment of other elements.
     */
    public short getPosition() {
        return position;
    }

    public void setPosition(short position) {
        if (this.position != position) {
            this.position = position;
            invalidate();
        }
    }

    public short getPlacement() {
        return position;
    }

    /** Elements at the left or right are laid out vertically. */
    public boolean isVertical() {
        return getPosition() == 3 || getPosition() == 4;
    }

    /** Text turns with the element unless it is laid out vertically. */
    public boolean isRotationAllowed() {
        return !isVertical();
    }

    /** The alignment of the element's labels (3 right aligned). */
    public int getLabelAlign() {
        return getPosition() == 4 ? 3 : 0;
    }

    /** The bounds the user placed the element at; empty while it is laid out automatically. */
    public com.mirafen.border.Box getManualBounds() {
        return manualBounds;
    }

    public BoundedShape getBoundedShape() {
        return getTextBody();
    }

    /** Called when the element's view is hidden: the chart is laid out again. */
    public void onHidden() {
        refreshLayout();
    }

    /** Lays the element out again before it is drawn. */
    public void update() {
        refreshLayout();
    }

    /** The layout properties (alignment, orientation) of the element's text. */
    public com.mirafen.border.CellFormat2 getFormat() {
        return this instanceof DrawingObject ? ((DrawingObject) this).layoutProps : null;
    }

    /** No font, fill or number format of its own (with text also no text layout of its own). */
    public boolean isBlank(boolean text) {
        if (this instanceof DrawingObject) {
            DrawingObject drawing = (DrawingObject) this;
            if (drawing.hasCell() || !drawing.isSettled()) {
                return false;
            }
        }
        return context.isAutomatic() && (!text || getTextBody().isPositionValid());
    }

    // ----- type, flag and edit model (chart API) -----

    public short getType() {
        return type;
    }

    public void setType(short type) {
        this.type = type;
        invalidate();
    }

    public boolean isFlag() {
        return flag;
    }

    public void setFlag(boolean flag) {
        this.flag = flag;
    }

    /** Applies the format model the element is being edited with through the API. */
    public void setModel(ChartModel model) {
        if (model != null) {
            apply(model);
        }
    }

    // ----- attachment -----

    /** The element is live in its chart (its formats take part in the chart's style list). */
    public void attach() {
    }

    public void detach() {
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

    /** Puts the object's state into a model (a format being edited). */
    public void apply(ChartModel model) {
        write(model);
    }

    /** Takes the edited state back from a model. */
    public void save(ChartModel model) {
        read(model);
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
