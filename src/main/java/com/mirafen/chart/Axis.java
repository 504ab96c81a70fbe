package com.mirafen.chart;

/**
 * An axis of an axis group as read from c:catAx, c:valAx, c:dateAx and c:serAx: its kind
 * (1 primary, 2 secondary), type (0 category, 1 value, 2 date, 3 series), tick marks and label
 * position, crossing, gridlines, title, label text and format, and the scale of its type.
 */
public class Axis {

    private final PlotArea plot;
    private final CellRange group;
    private final short kind;
    private short axisType;
    private final CrossSettings crossSettings;
    private final DrawingObject drawing;
    private final LabelText text;
    private final ChartTitle title;
    private final ChartGroup.Lines majorGridlines;
    private final ChartGroup.Lines minorGridlines;
    private final CellAlignment alignment = new CellAlignment();
    private final CategoryAxis categoryScale = new CategoryAxis();
    private final CategoryAxis seriesScale = new CategoryAxis();
    private final DateAxis dateScale = new DateAxis();
    private short majorTickMark;
    private short minorTickMark;
    /** 3 (nextTo) unless a file says otherwise, as c:tickLblPos defaults. */
    private short tickLabelPosition = 3;
    private Boolean auto;
    private Boolean noMultiLevelLabels;
    private boolean visible = true;

    public Axis(PlotArea plot, int axisGroup, short kind, short axisType) {
        this.plot = plot;
        this.group = plot.getAxisGroup(axisGroup);
        this.kind = kind;
        this.axisType = axisType;
        this.crossSettings = new CrossSettings(axisType);
        this.drawing = new ChildDrawingObject(plot.environment, (short) 0);
        this.drawing.initialize(true, false);
        this.text = new LabelText(drawing);
        this.title = new ChartTitle(plot.environment);
        this.majorGridlines = new ChartGroup.Lines(plot.environment);
        // a new chart's value axis has grid lines; a file's axes have those it names
        this.majorGridlines.setVisible(axisType == 1);
        this.minorGridlines = new ChartGroup.Lines(plot.environment);
    }

    /** 1 primary, 2 secondary. */
    public short getKind() {
        return kind;
    }

    public CellRange getGroup() {
        return group;
    }

    public short getAxisType() {
        return axisType;
    }

    public void setAxisType(short type) {
        if (type < 0 || type > 3) {
            throw new IllegalArgumentException("axis type " + type);
        }
        this.axisType = type;
        crossSettings.setScaleKind(type);
    }

    /** Value axes of bar charts and category axes of the others are vertical. */
    public boolean isVertical() {
        ChartGroup main = plot.getMainGroup();
        boolean bar = main != null && main.getChartType() == 4;
        return (axisType == 1) != bar;
    }

    public CrossSettings getCrossSettings() {
        return crossSettings;
    }

    // ----- ticks and labels -----

    public void setMajorTickMark(short mark) {
        this.majorTickMark = mark;
    }

    public short getMajorTickMark() {
        return majorTickMark;
    }

    public void setMinorTickMark(short mark) {
        this.minorTickMark = mark;
    }

    public short getMinorTickMark() {
        return minorTickMark;
    }

    public void setTickLabelPosition(short position) {
        this.tickLabelPosition = position;
    }

    public short getTickLabelPosition() {
        return tickLabelPosition;
    }

    public void setAuto(Boolean auto) {
        this.auto = auto;
    }

    public Boolean getAuto() {
        return auto;
    }

    public void setNoMultiLevelLabels(Boolean value) {
        this.noMultiLevelLabels = value;
    }

    public Boolean getNoMultiLevelLabels() {
        return noMultiLevelLabels;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    // ----- elements -----

    public FormattedCell getMajorGridlines() {
        return majorGridlines;
    }

    public FormattedCell getMinorGridlines() {
        return minorGridlines;
    }

    public ChartTitle getTitle() {
        return title;
    }

    /** The labels' text format (font, number format, layout). */
    public DrawingObject getDrawing() {
        return drawing;
    }

    public LabelText getText(CellAnchor anchor) {
        return text;
    }

    public CellAlignment getAlignment() {
        return alignment;
    }

    // ----- scales -----

    public CategoryAxis getCategoryScale() {
        return categoryScale;
    }

    public CategoryAxis getSeriesScale() {
        return seriesScale;
    }

    /** The value scale of the axis group, the one the plot scales to its data. */
    public ValueAxis getValueScale() {
        return plot.getValueScale(kind == 2 ? 1 : 0);
    }

    public DateAxis getDateScale() {
        return dateScale;
    }

    /** A tick mark type (0 none) with the position of the labels at the ticks. */
    public static final class Ticks {
        private final short markType;
        private final short labelPosition;

        Ticks(short markType, short labelPosition) {
            this.markType = markType;
            this.labelPosition = labelPosition;
        }

        public int getMarkType() {
            return markType;
        }

        public short getLabelPosition() {
            return labelPosition;
        }
    }

    public Ticks getMajorTicks() {
        return new Ticks(majorTickMark, tickLabelPosition);
    }

    public Ticks getMinorTicks() {
        return new Ticks(minorTickMark, tickLabelPosition);
    }
}
