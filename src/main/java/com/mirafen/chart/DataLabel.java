package com.mirafen.chart;

/**
 * The data labels of a series or of one of its points (c:dLbls / c:dLbl): what they show
 * (options.flags: 1 series name, 2 category name, 4 value, 8 percent, 16 bubble size, 32 a
 * field text), their position (1 outEnd .. 9 bestFit, 0 none), separator, legend key, leader
 * lines, their text and font, and XML kept verbatim (text properties, extensions, captions).
 */
public class DataLabel {

    /** What the labels show. */
    public static class Options {
        public int flags;
        public String separator;
        private boolean autoText = true;
        private String text;
        private short position;

        public boolean isAutoText() {
            return autoText;
        }

        public String getText() {
            return text;
        }

        public short getPosition() {
            return position;
        }
    }

    /** c:showLegendKey. */
    public Boolean defaultValue;
    /** c:extLst of the labels kept verbatim. */
    public String extLst;
    /** c:txPr kept verbatim when it could not be read. */
    public String textProps;
    /** Custom label XML (c15 field text) kept verbatim. */
    public String customText;
    /** The caption XML of a chart-group label. */
    public String caption;
    /** The label text was changed from the automatic one. */
    public boolean textChanged;

    private final CellRows series;
    private final int point;
    private final Options options = new Options();
    private final DrawingObject drawing;
    private final LabelText text;
    private final ChartGroup.Lines leaderLines;
    private boolean deleted;
    private ChartModel model;

    DataLabel(CellRows series, int point) {
        this.series = series;
        this.point = point;
        CellEnvironment environment = series.getEnvironment();
        this.drawing = new ChildDrawingObject(environment, (short) 0);
        this.text = new LabelText(drawing);
        this.leaderLines = new ChartGroup.Lines(environment);
    }

    public Options getOptions() {
        return options;
    }

    /** -1 for the labels of the whole series. */
    public int getPoint() {
        return point;
    }

    /** 0 series labels, 1 point label. */
    public short getType() {
        return (short) (point < 0 ? 0 : 1);
    }

    public short getChartType() {
        return series.getChartType();
    }

    public boolean hasChartGroup() {
        return series.parent != null && caption != null;
    }

    /** Shows a content in the labels (a flag bit). */
    public void addContent(short flag) {
        options.flags |= flag;
    }

    public void setPosition(short position) {
        if (position < 0 || position > 9) {
            throw new IllegalArgumentException("label position " + position);
        }
        options.position = position;
    }

    public void setSeparator(String separator) {
        options.separator = separator;
    }

    /** Back to showing nothing, with automatic text. */
    public void reset() {
        options.flags = 0;
        options.separator = null;
        options.position = 0;
        options.autoText = true;
        options.text = null;
        text.reset();
        textChanged = false;
        deleted = false;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public boolean isDeleted() {
        return deleted;
    }

    // ----- text -----

    public LabelText getText(CellAnchor anchor) {
        return text;
    }

    public LabelText resolve(CellAnchor anchor) {
        return text;
    }

    public LabelText getCaption() {
        return text;
    }

    public LabelText getCaptionEditor() {
        textChanged = true;
        options.autoText = false;
        return text;
    }

    /** Sets a label text of its own instead of the automatic one. */
    public void setText(String value) {
        options.text = value;
        options.autoText = value == null;
        textChanged = value != null;
    }

    /** Text properties that could not be read are kept only for labels without own text. */
    public boolean keepsTextXml() {
        return options.autoText;
    }

    /** The labels have their own text properties (font or text). */
    public boolean hasTextProps() {
        return textProps != null || drawing.hasCell() || !text.isDefault();
    }

    /** The labels show something or have a position of their own. */
    public boolean hasDetailProps() {
        return options.flags != 0 || options.position != 0 || options.separator != null || defaultValue != null;
    }

    // ----- format -----

    public DrawingObject getDrawing() {
        return drawing;
    }

    public DrawingObject getLayout() {
        return drawing;
    }

    public DrawingObject getTextFormat() {
        return drawing;
    }

    public FormattedCell getLeaderLines() {
        return leaderLines;
    }

    /** The labels are shown (not deleted). */
    public boolean getFlag() {
        return !deleted;
    }

    public void setFlag(boolean shown) {
        this.deleted = !shown;
    }

    public ChartModel getModel() {
        return model;
    }

    public void setModel(ChartModel model) {
        this.model = model;
    }
}
