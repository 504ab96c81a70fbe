package com.mirafen.sheet;

import com.mirafen.border.Box;
import com.mirafen.border.Palette;
import com.mirafen.chart.CellEnvironment;
import com.mirafen.chart.DataSource;
import com.mirafen.chart.DrawingObject;
import com.mirafen.chart.PlotArea;
import com.mirafen.core.Copyable;
import com.mirafen.core.EvalContext;

/**
 * The frame of a DrawingML chart on a sheet (xdr:graphicFrame): a chart drawing object that holds
 * the chart (its CellEnvironment), the chart's data sheet (a Worksheet whose rows are the series
 * and refer to cells of the host sheet), and what the chart part keeps beside them (rounded
 * corners, style, the XML of a chartex part kept verbatim).
 */
public class BookContext extends ChartShape implements com.mirafen.drawing.ChartAutomation {

    /** The host sheet of the chart; getKey/getSource give it to lookups by key or owner. */
    public static class Host {
        private final Cell sheet;

        Host(Cell sheet) {
            this.sheet = sheet;
        }

        public Cell getKey() {
            return sheet;
        }

        public Cell getSource() {
            return sheet;
        }
    }

    /** The chart area: its box and its text format. */
    public static class ChartArea {
        private final CellEnvironment chart;

        ChartArea(CellEnvironment chart) {
            this.chart = chart;
        }

        public DrawingObject getFormat() {
            return chart.drawing;
        }

        public Box getBox() {
            return chart.getBounds();
        }
    }

    /** The whole XML of a chartex part, written back as it was; null for a plain chart. */
    public String chartXml;
    public Boolean noGroup;
    public Boolean roundedCorners;
    /** The chart the frame shows. */
    public final CellEnvironment chartModel;
    public final Host host;
    public final Host model;
    public final ChartArea chartArea;

    private final Cell sheet;
    private final Worksheet worksheet;
    private int styleId;

    public BookContext(Cell sheet, ObjectAnchor anchor) {
        super(sheet.getObjects(), anchor);
        this.sheet = sheet;
        this.chartModel = new CellEnvironment();
        this.chartModel.setBook(sheet.getWorkbook(), sheet.context);
        this.host = new Host(sheet);
        this.model = this.host;
        this.chartArea = new ChartArea(chartModel);
        this.worksheet = new Worksheet(this);
        this.chartModel.setDataSource(worksheet);
    }

    /** A copy has a chart of its own, which reads a copy of the data sheet. */
    protected BookContext(BookContext source, EvalContext context) {
        super(source, context);
        this.sheet = source.sheet;
        this.chartModel = new CellEnvironment();
        this.chartModel.setBook(sheet.getWorkbook(), sheet.context);
        this.host = new Host(sheet);
        this.model = this.host;
        this.chartArea = new ChartArea(chartModel);
        this.worksheet = (Worksheet) source.worksheet.clone(context);
        this.chartModel.setDataSource(worksheet);
        this.chartXml = source.chartXml;
        this.noGroup = source.noGroup;
        this.roundedCorners = source.roundedCorners;
        this.styleId = source.styleId;
    }

    @Override
    protected Copyable createCopy(EvalContext context) {
        return new BookContext(this, context);
    }

    /** Takes over the chart of another chart object, across books. */
    public void copyFrom(com.mirafen.drawing.ChartAutomation source) {
        BookContext from = (BookContext) source;
        copyFrom(from, new CopyContext(sheet.getWorkbook(), from.sheet.getWorkbook()));
    }

    // ----- chart -----

    public CellEnvironment getChart() {
        return chartModel;
    }

    public CellEnvironment getEnvironment() {
        return chartModel;
    }

    public CellEnvironment getContext() {
        return chartModel;
    }

    public PlotArea getOptions() {
        return chartModel.getPlotArea();
    }

    public Palette getPalette() {
        return chartModel.getPalette();
    }

    public ChartArea getFrame() {
        return chartArea;
    }

    /** The sheet the chart is placed on. */
    public Cell getSheet() {
        return sheet;
    }

    // ----- data -----

    public Worksheet getWorksheet() {
        return worksheet;
    }

    public DataSource getDataSource() {
        return worksheet;
    }

    @Override
    protected int getPointCount() {
        return chartModel.getPointCount();
    }

    // ----- chart part -----

    /** The chart style (c:style, 1 to 48; 0 none). */
    public void setStyle(int style) {
        if (style < 0 || style > 48) {
            throw new IllegalArgumentException("chart style " + style);
        }
        this.styleId = style;
    }

    public int getStyleId() {
        return styleId;
    }

    /** The name of a part that belongs to the chart with object id. */
    public String nameFor(int id) {
        return "chart" + id;
    }
}
