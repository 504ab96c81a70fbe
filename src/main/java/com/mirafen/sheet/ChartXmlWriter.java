/*
 * Serializes one workbook chart into the XML of a DrawingML chart part, rooted at c:chartSpace,
 * through an XmlWriter. writeChart is the entry point: it stores the book context, the data source
 * (used as a Worksheet), the workbook and the plot area's 3D flag in fields, then writes the root
 * header, the chart body, print settings and trailing extensions. The body descends from the plot
 * area into chart groups, series, data points, labels, trendlines, error bars and axes, and the
 * legend follows. All shape, fill and line formatting goes through writeShapeProperties. Raw XML
 * fragments held by the model are copied unchanged at fixed places, and picture fills add image
 * relationships to the environment as a side effect.
 */
package com.mirafen.sheet;

import com.mirafen.CellException;
import com.mirafen.chart.BandMetrics;
import com.mirafen.chart.CategoryScale;
import com.mirafen.chart.CellAlignment;
import com.mirafen.chart.CellAnchor;
import com.mirafen.chart.CellBase;
import com.mirafen.chart.CellBinding;
import com.mirafen.chart.CellBorder;
import com.mirafen.chart.CellBounds;
import com.mirafen.chart.CellEnvironment;
import com.mirafen.chart.CellLabelled;
import com.mirafen.chart.CellRange;
import com.mirafen.chart.CellRows;
import com.mirafen.chart.CellValue2;
import com.mirafen.chart.ChartDataPoint;
import com.mirafen.chart.ChartGroup;
import com.mirafen.chart.ChartSeries;
import com.mirafen.chart.ChartTitle;
import com.mirafen.chart.ChartView;
import com.mirafen.chart.ColumnData;
import com.mirafen.chart.DataLabel;
import com.mirafen.chart.DataSource;
import com.mirafen.chart.DateAxis;
import com.mirafen.chart.DrawingObject;
import com.mirafen.chart.ErrorBars;
import com.mirafen.chart.FormattedCell;
import com.mirafen.chart.LabelText;
import com.mirafen.chart.Legend;
import com.mirafen.chart.LegendEntryList;
import com.mirafen.chart.LegendText;
import com.mirafen.chart.ManualLayout;
import com.mirafen.chart.PrintOptions;
import com.mirafen.chart.PlotArea;
import com.mirafen.chart.PointFormat;
import com.mirafen.chart.SeriesFormat;
import com.mirafen.chart.ValueAxis;
import com.mirafen.core.CellGrid;
import com.mirafen.core.CellContext;
import com.mirafen.core.CellValue;
import com.mirafen.core.Criteria;
import com.mirafen.core.TextBuffer;
import com.mirafen.core.Values;
import com.mirafen.core.XmlWriter;
import com.mirafen.drawing.GradientFill;
import com.mirafen.drawing.GradientFillWriter;
import com.mirafen.drawing.ImageData;
import com.mirafen.drawing.ShapeFormat;
import com.mirafen.format.FillFormat;
import com.mirafen.format.LineFormat;
import com.mirafen.border.PaletteColor;
import com.mirafen.border.TransformColor;
import com.mirafen.opc.Relationship;
import com.mirafen.opc.Relationships;
import com.mirafen.sheet.pivot.PivotSource;
import com.mirafen.sheet.pivot.PivotTable;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Each writeChart call overwrites the fields below, and every private helper reads them, so a
 * helper can only run inside writeChart. Two writeChart calls on one instance at the same time
 * would mix their state.
 */
public class ChartXmlWriter {
    /**
     * Book context of the chart being written. colorHex resolves palette indices through it, and
     * writeFillProperties adds image relationships to its environment.
     */
    private BookContext chartDocument;
    /**
     * Chart data source. Helpers cast it to Worksheet to read series names, value formulas,
     * literal data and axis titles, so the cast in writeChart has to succeed first.
     */
    private DataSource chartModel;
    /**
     * Workbook that owns the host cell. It is passed to every TextBodyWriter this class creates
     * for c:txPr and c:rich bodies.
     */
    private Workbook styleSheet;
    /**
     * 3D flag read from the plot area once per writeChart. It selects pie3DChart and line3DChart,
     * adds view3D and the walls, allows a Z axis, forces bubble3D on bubble series and suppresses
     * data label positions on non-bubble charts.
     */
    private boolean is3D;
    /**
     * Drawing state that supplies the image part name for a picture fill, looked up by the image's
     * index in writeFillProperties.
     */
    private DrawingState imageRegistry;

    /**
     * The order of the writes below sets the order of the children of c:chartSpace. The chartSpace
     * schema defines those children as a sequence, so a new element must go in at its schema
     * position and not simply at the end.
     */
    public void writeChart(DrawingState document, StringWriter out, BookContext chartDocument) {
        XmlWriter xmlWriter = new XmlWriter(out);
        // The host's key locates the cell that carries the chart. It supplies the workbook here
        // and later decides, through isEmbedded, whether print settings are written.
        Cell cell = Cell.forKey(chartDocument.host.getKey());
        this.styleSheet = cell.getWorkbook();
        this.chartModel = chartDocument.getDataSource();
        // This cast throws ClassCastException when the data source is not a Worksheet. rebuild and
        // the environment's validate both run before anything is written, and before the fields
        // below are assigned.
        Worksheet at = (Worksheet)this.chartModel;
        at.rebuild();
        chartDocument.getEnvironment().validate();
        this.chartDocument = chartDocument;
        this.imageRegistry = document;
        // Read once here. Every later 3D decision in the writer uses this stored value, except for
        // the places that ask a chart group for its own is3D.
        this.is3D = this.chartDocument.getEnvironment().getPlotArea().is3D();
        // The XML declaration is written as raw text ahead of the root element. It declares utf-8,
        // so the StringWriter's contents must be encoded as UTF-8 when they are stored.
        xmlWriter.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        xmlWriter.startElement("c:chartSpace");
        // These three namespace declarations bind the c, a and r prefixes that every element and
        // attribute below uses. They must stay on the root element.
        xmlWriter.writeStringAttribute("xmlns:c", "http://schemas.openxmlformats.org/drawingml/2006/"
                + "chart");
        xmlWriter.writeStringAttribute("xmlns:a", "http://schemas.openxmlformats.org/drawingml/2006/"
                + "main");
        xmlWriter.writeStringAttribute("xmlns:r", "http://schemas.openxmlformats.org/officeDocument/"
                + "2006/relationships");
        // The 1904 date system flag is fixed at 0 and the language at en-US. Neither one is read
        // from the model.
        xmlWriter.writeElement("c:date1904", "val", "0");
        xmlWriter.writeElement("c:lang", "val", "en-US");
        // roundedCorners is a Boolean: both null and false write 0, and only an explicit true
        // writes 1.
        if (chartDocument.roundedCorners != null && chartDocument.roundedCorners) {
            xmlWriter.writeElement("c:roundedCorners", "val", "1");
        } else {
            xmlWriter.writeElement("c:roundedCorners", "val", "0");
        }

        // A style id of 0 means no style, so c:style is left out. Any other value is written as
        // its decimal text, for example 26 becomes "26".
        int num = chartDocument.getStyleId();
        if (num != 0) {
            xmlWriter.writeElement("c:style", "val", String.valueOf(num));
        }

        // The raw header fragment comes first, then the pivot source, then the c:chart body. The
        // chart-level spPr and txPr follow, then print settings, pivot options, the user shapes
        // reference, and the raw extension XML last.
        this.writeRawChartXml(chartDocument, xmlWriter);
        this.writePivotSource(chartDocument, xmlWriter);
        this.writeChartBody(chartDocument, xmlWriter);
        this.writeLabelFont(chartDocument.getEnvironment().chartFormat, xmlWriter);
        // Chart-area text properties use the chart area's format together with the environment's
        // text resolved with a null anchor. writeAxisTextProperties decides whether c:txPr is
        // written at all.
        this.writeAxisTextProperties(this.chartDocument.chartArea.getFormat(), chartDocument.getEnvironment().resolve((CellAnchor)null), xmlWriter);
        // Print settings are written only for a chart whose host cell is not embedded. An embedded
        // chart gets no c:printSettings.
        if (!cell.isEmbedded()) {
            this.writePrintSettings(chartDocument.getEnvironment().getPrintOptions(), xmlWriter);
        }

        this.writePivotExtensions(chartDocument, xmlWriter);
        this.writeUserShapes(chartDocument, xmlWriter);
        this.writeRawMiscXml(chartDocument, xmlWriter);
        xmlWriter.endElement();
    }

    /**
     * Copies any stored header fragment into the output as it is, just after c:style. A null
     * fragment writes nothing.
     */
    private void writeRawChartXml(BookContext chartDocument, XmlWriter xmlWriter) {
        String raw = chartDocument.getEnvironment().getRawHeaderXml();
        if (raw != null) {
            xmlWriter.writeContent(raw, true);
        }

    }

    /**
     * Writes c:userShapes only when the environment has relationships and one of them has the
     * chartUserShapes type. The element then points at that relationship's id through r:id.
     */
    private void writeUserShapes(BookContext chartDocument, XmlWriter xmlWriter) {
        Relationships relationships = chartDocument.getEnvironment().imageRels;
        if (relationships != null) {
            Relationship relationship = relationships.findByType("http://schemas.openxmlformats.org/officeDocument/"
                    + "2006/relationships/chartUserShapes");
            if (relationship != null) {
                xmlWriter.writeElement("c:userShapes", "r:id", relationship.getId());
            }
        }

    }

    /**
     * Writes any stored raw pivot fragment, then generates c:pivotSource when the environment has
     * a pivot source. Both can appear in the output if both are present.
     */
    private void writePivotSource(BookContext chartDocument, XmlWriter xmlWriter) {
        String raw = chartDocument.getEnvironment().getRawPivotXml();
        if (raw != null) {
            xmlWriter.writeContent(raw, true);
        }

        PivotSource pivotSource = chartDocument.getEnvironment().getPivotSource();
        if (pivotSource != null) {
            // The cast assumes the pivot source is a PivotTable.View, and any other kind throws
            // here. When the pivot's source has no sheet, the sheet hosting the chart supplies the
            // name instead.
            Cell cell = ((PivotTable.View)pivotSource).getSource().getSheet();
            if (cell == null) {
                cell = Cell.forKey(chartDocument.host.getKey());
            }

            // The name is "[0]" + sheet name + "!" + pivot name. For example, sheet "Data" and
            // pivot "Sales" give "[0]Data!Sales", which is escaped before it is written as text.
            String fmla = "[0]" + cell.getName()
                    + "!" + pivotSource.getName();
            xmlWriter.startElement("c:pivotSource");
            xmlWriter.writeTextElement("c:name", XmlEscaper.escape(fmla));
            xmlWriter.endElement();
        }

    }

    /**
     * Copies the environment's stored extension XML last, just before c:chartSpace closes. A null
     * value writes nothing.
     */
    private void writeRawMiscXml(BookContext chartDocument, XmlWriter xmlWriter) {
        String raw = chartDocument.getEnvironment().extensionXml;
        if (raw != null) {
            xmlWriter.writeContent(raw, true);
        }

    }

    /**
     * Only charts with a pivot source get this fixed c:extLst block. It turns on all four pivot
     * drop zones and makes them visible, and no value in it comes from the model.
     */
    private void writePivotExtensions(BookContext chartDocument, XmlWriter xmlWriter) {
        if (chartDocument.getEnvironment().getPivotSource() != null) {
            xmlWriter.write("<c:extLst><c:ext uri=\"{781A3756-C4B2-4CAC-9D66-4F8BD8637D16}\" "
                    + "xmlns:c14=\"http://schemas.microsoft.com/office/drawing/2007/8/2/"
                    + "chart\"><c14:pivotOptions><c14:dropZoneFilter val=\"1\" /><c14:dropZoneCategories "
                    + "val=\"1\" /><c14:dropZoneData val=\"1\" /><c14:dropZoneSeries val=\"1\" /><c14:dropZonesVisible "
                    + "val=\"1\" /></c14:pivotOptions></c:ext></c:extLst>");
        }

    }

    /**
     * Copies the stored view fragment into c:chart right after c:autoTitleDeleted and before any
     * 3D view or plot area.
     */
    private void writeRawBlock(BookContext chartDocument, XmlWriter xmlWriter) {
        String raw = chartDocument.getEnvironment().getRawViewXml();
        if (raw != null) {
            xmlWriter.writeContent(raw, true);
        }

    }

    /**
     * Print settings are written as raw text rather than through element calls: the margins first,
     * then the page setup, which is the order the two children must take.
     */
    private void writePrintSettings(PrintOptions xlSheetSetup, XmlWriter xmlWriter) {
        xmlWriter.write("<c:printSettings>");
        this.writePageMargins(xlSheetSetup, xmlWriter);
        this.writePageSetup(xlSheetSetup, xmlWriter);
        xmlWriter.write("</c:printSettings>");
    }

    /**
     * Each margin getter's value is added to the tag in its default Java string form, so no
     * rounding or formatting is done here. All six margin attributes are written every time.
     */
    private void writePageMargins(PrintOptions xlSheetSetup, XmlWriter xmlWriter) {
        xmlWriter.write("<c:pageMargins ");
        xmlWriter.write("b=\"" + xlSheetSetup.getBottomMargin() + "\" ");
        xmlWriter.write("l=\"" + xlSheetSetup.getLeftMargin() + "\" ");
        xmlWriter.write("r=\"" + xlSheetSetup.getRightMargin() + "\" ");
        xmlWriter.write("t=\"" + xlSheetSetup.getTopMargin() + "\" ");
        xmlWriter.write("header=\"" + xlSheetSetup.getHeaderMargin() + "\" ");
        xmlWriter.write("footer=\"" + xlSheetSetup.getFooterMargin() + "\" ");
        xmlWriter.write("/>");
    }

    /**
     * Page setup writes only the attributes that differ from their defaults. A chart on default
     * paper, page numbering from 1, landscape orientation, colour output, automatic numbering, no
     * dpi and one copy gives an empty "<c:pageSetup />".
     */
    private void writePageSetup(PrintOptions xlSheetSetup, XmlWriter xmlWriter) {
        xmlWriter.write("<c:pageSetup ");
        short paperSize = xlSheetSetup.getPaperSize();
        if (paperSize != PrintOptions.DEFAULT_PAPER_SIZE) {
            xmlWriter.write("paperSize=\"" + paperSize + "\" ");
        }

        int firstPageNumber = xlSheetSetup.getFirstPageNumber();
        // A first page number of 1 or less is left out. For example, 3 writes firstPageNumber="3"
        // and 1 writes nothing.
        if (firstPageNumber > 1) {
            xmlWriter.write("firstPageNumber=\"" + firstPageNumber + "\" ");
        }

        // Orientation is written only for portrait, so a landscape page carries no orientation
        // attribute.
        if (!xlSheetSetup.isLandscape()) {
            xmlWriter.write("orientation=\"portrait\" ");
        }

        if (xlSheetSetup.isBlackAndWhite()) {
            xmlWriter.write("blackAndWhite=\"1\" ");
        }

        // useFirstPageNumber is written when numbering is not automatic, which makes a reader
        // honour firstPageNumber.
        if (!xlSheetSetup.isAutoFirstPageNumber()) {
            xmlWriter.write("useFirstPageNumber=\"1\" ");
        }

        // The same local holds the horizontal dpi and then the vertical dpi. A value of 0 or less
        // means unset and writes no attribute.
        short dpi = xlSheetSetup.horizontalDpi;
        if (dpi > 0) {
            xmlWriter.write("horizontalDpi=\"" + dpi + "\" ");
        }

        dpi = xlSheetSetup.verticalDpi;
        if (dpi > 0) {
            xmlWriter.write("verticalDpi=\"" + dpi + "\" ");
        }

        int copies = xlSheetSetup.getCopies();
        // A copy count of 1 or less is left out. For example, 2 writes copies="2".
        if (copies > 1) {
            xmlWriter.write("copies=\"" + copies + "\" ");
        }

        xmlWriter.write("/>");
    }

    /**
     * Writes c:chart in schema order: title, autoTitleDeleted, the raw view block, the 3D view and
     * walls, plot area, legend, plotVisOnly, dispBlanksAs and showDLblsOverMax. The model is
     * synced first, so the title reference below is up to date.
     */
    private void writeChartBody(BookContext chartDocument, XmlWriter xmlWriter) {
        CellEnvironment cellEnvironment = chartDocument.getEnvironment();
        xmlWriter.startElement("c:chart");
        Worksheet at = (Worksheet)this.chartModel;
        at.sync();
        // The title's cell reference comes from the synced worksheet. writeTitle writes it as a
        // c:strRef when it is non-empty, and builds rich text otherwise.
        String s = at.getTitleRef();
        at.getTitleDeleted();
        this.writeTitle(cellEnvironment.getTitle(), xmlWriter, s);
        // The title-deleted value is converted with false as the fallback, and the result drives
        // c:autoTitleDeleted, 1 when deleted and 0 when not.
        boolean titleDeleted = Values.toBoolean(((SheetBase)this.chartModel).getTitleDeleted(), false);
        xmlWriter.writeElement("c:autoTitleDeleted", "val", !titleDeleted ? "0" : "1");
        this.writeRawBlock(chartDocument, xmlWriter);
        // Only 3D charts get c:view3D, c:floor, c:sideWall and c:backWall. Both walls are written
        // from the same walls format, so the side and back wall always match.
        if (this.is3D) {
            this.writeView3D(cellEnvironment.getPlotArea().getView3D(), xmlWriter);
            xmlWriter.startElement("c:floor");
            this.writeShapeProperties(cellEnvironment.getPlotArea().getFloor(), xmlWriter);
            xmlWriter.endElement();
            xmlWriter.startElement("c:sideWall");
            this.writeShapeProperties(cellEnvironment.getPlotArea().getWalls(), xmlWriter);
            xmlWriter.endElement();
            xmlWriter.startElement("c:backWall");
            this.writeShapeProperties(cellEnvironment.getPlotArea().getWalls(), xmlWriter);
            xmlWriter.endElement();
        }

        this.writePlotArea(cellEnvironment.getPlotArea(), xmlWriter);
        this.writeLegend(cellEnvironment.getLegend(), xmlWriter);
        // Writes 1 when the chart plots only visible cells and 0 otherwise.
        xmlWriter.writeElement("c:plotVisOnly", "val", !chartDocument.getOptions().isPlotVisibleOnly() ? "0" : "1");
        // The blank mode maps 0 to gap, 1 to zero and 2 to span. Any other value gives null, which
        // is passed on as the attribute value.
        String name = this.dispBlanksAsName(chartDocument.getOptions().getBlankMode());
        xmlWriter.writeElement("c:dispBlanksAs", "val", name);
        // showDLblsOverMax is a Boolean and is written only when it has been set, as 1 for true
        // and 0 for false.
        if (cellEnvironment.showLabelsOverMax != null) {
            xmlWriter.writeElement("c:showDLblsOverMax", "val", !cellEnvironment.showLabelsOverMax ? "0" : "1");
        }

        xmlWriter.endElement();
    }

    /**
     * Maps a blank-cell mode to its dispBlanksAs token. For example, 1 returns "zero" and 5
     * returns null.
     */
    private String dispBlanksAsName(int num) {
        String result = null;
        switch(num) {
            case 0:
                result = "gap";
                break;
            case 1:
                result = "zero";
                break;
            case 2:
                result = "span";
                break;
        }

        return result;
    }

    /**
     * The title is skipped when it has no cell reference, is not shown and the low four bits of
     * extraSpacing are all zero. For example, extraSpacing 16 gives 16 & 15 = 0, so the title is
     * skipped, while 3 gives 3 and the title is written.
     */
    private void writeTitle(ChartTitle layout, XmlWriter xmlWriter, String s) {
        if (s == null || s.length() <= 0) {
            if (!layout.isShown()) {
                if ((layout.extraSpacing & 15) == 0) {
                    return;
                }
            }
        }

        xmlWriter.startElement("c:title");
        // hideText drops only the text, as an automatic text (no text or link of its own) is
        // written without one; layout, overlay and formatting are still written.
        boolean automatic = layout.autoText && layout.resolve((CellAnchor)null).getName() == null && (s == null || s.length() == 0);
        if ((layout.hideText == null || !layout.hideText) && !automatic) {
            CellAnchor cellAnchor = null;
            CellLabelled labelled = layout.resolve(cellAnchor);
            this.writeTitleText(layout, labelled, xmlWriter, s);
        }

        // After the optional text come the layout, c:overlay (a null overlay counts as false),
        // c:spPr and c:txPr. This order is required inside c:title.
        this.writeLayout(layout, xmlWriter);
        xmlWriter.startElement("c:overlay");
        xmlWriter.writeBooleanAttribute("val", layout.overlay != null ? layout.overlay : false);
        xmlWriter.endElement();
        this.writeLabelFont(layout, xmlWriter);
        this.writeAxisTextProperties(layout, layout.resolve((CellAnchor)null), xmlWriter);
        xmlWriter.endElement();
    }

    /**
     * Writes c:plotArea: layout, every chart group, the axes, then c:spPr. The inner format's fill
     * and alignment are written first and the area format's shape properties after them, and both
     * land in the same c:plotArea.
     */
    private void writePlotArea(PlotArea plotArea, XmlWriter xmlWriter) {
        xmlWriter.startElement("c:plotArea");
        this.writeLayout(plotArea.innerFormat, xmlWriter);
        int n = plotArea.getChartGroups(false).getCount();
        boolean result = true;
        // With no chart groups, a single placeholder bar chart is written. Otherwise the result of
        // each writeChartType call replaces the previous one, so only the last group decides
        // whether axes follow. For example, groups [bar, pie] end with false and write no axes.
        if (n == 0) {
            result = this.writeChartType(plotArea, -1, xmlWriter);
        } else {
            for(int i = 0; i < n; ++i) {
                result = this.writeChartType(plotArea, i, xmlWriter);
            }
        }

        if (result) {
            // The primary axis group is always written when axes are allowed. The secondary group
            // follows only when more than one axis group exists.
            CellRange range = plotArea.getAxisGroup(0);
            this.writeAxes(range, xmlWriter);
            if (plotArea.getAxisGroupCount() > 1) {
                range = plotArea.getAxisGroup(1);
                this.writeAxes(range, xmlWriter);
            }
        }

        // The inner format's shape properties are written only when the inner format is not blank.
        if (!plotArea.innerFormat.isBlank(false)) {
            this.writeLabelFont(plotArea.innerFormat, xmlWriter);
        }

        this.writeShapeProperties(plotArea.areaFormat, xmlWriter);
        xmlWriter.endElement();
    }

    /**
     * Writes one chart group and returns false for pie, doughnut and of-pie groups, which have no
     * axes. Types 0 and 4 are bars, 1 is line, 2 and 3 are area, 6 pie, 7 doughnut, 8 scatter, 9
     * bubble, 10 of-pie, 11 radar and 13 surface. Any other type writes nothing and returns true.
     */
    private boolean writeChartType(PlotArea plotArea, int n, XmlWriter xmlWriter) {
        boolean result = true;
        boolean defaultType = n == -1;
        ChartGroup chart;
        if (defaultType) {
            chart = null;
        } else {
            // n is a position in the visible-group list returned by getChartGroups(false). It must
            // be below that list's count, which is how writePlotArea loops.
            chart = plotArea.getChartGroups(false).getItem(n);
        }

        short type;
        if (defaultType) {
            type = plotArea.areaFormat.getDefaultType();
        } else {
            type = chart.getChartType();
        }

        if (defaultType) {
            // no chart groups: an empty column chart on the primary axes
            xmlWriter.startElement("c:barChart");
            // The placeholder is a column bar chart with no series. It carries the primary axis
            // group's X and Y ids, so the axes written later have a chart to attach to.
            xmlWriter.writeElement("c:barDir", "val", "col");
            CellRange seriesAxesType = plotArea.getAxisGroup(0);
            xmlWriter.startElement("c:axId");
            xmlWriter.writeIntAttribute("val", this.axisId(seriesAxesType, 0));
            xmlWriter.endElement();
            xmlWriter.startElement("c:axId");
            xmlWriter.writeIntAttribute("val", this.axisId(seriesAxesType, 1));
            xmlWriter.endElement();
            xmlWriter.endElement();
            return true;
        }

        switch(type) {
            case 0:
            case 4:
                // Type 0 writes barDir "col" and type 4 writes "bar". The flag is read again from
                // the group, not from the local type.
                this.writeBarChart(chart, xmlWriter, chart.getChartType() == 0);
                break;
            case 1:
                this.writeLineChart(chart, xmlWriter);
                break;
            case 2:
            case 3:
                this.writeAreaChart(chart, xmlWriter);
                break;
            case 6:
                result = false;
                this.writePieChart(chart, xmlWriter);
                break;
            case 7:
                result = false;
                this.writeDoughnutChart(chart, xmlWriter);
                break;
            case 8:
                this.writeScatterChart(chart, xmlWriter);
                break;
            case 9:
                this.writeBubbleChart(chart, xmlWriter);
                break;
            case 10:
                result = false;
                this.writeOfPieChart(chart, xmlWriter);
                break;
            case 11:
                this.writeRadarChart(chart, xmlWriter);
                break;
            case 13:
                this.writeSurfaceChart(chart, xmlWriter);
                break;
            default:
                break;
        }

        return result;
    }

    private void writeRawLayoutXml(CellEnvironment cellEnvironment, XmlWriter xmlWriter) {
        String raw = cellEnvironment.getRawLayoutXml();
        if (raw != null) {
            xmlWriter.writeContent(raw, true);
        }

    }

    /**
     * Always opens c:layout. c:manualLayout is written only when the accessor reports an invalid
     * size or an invalid position, and a layout that is both valid in size and in position gives
     * an empty c:layout.
     */
    private void writeLayout(DrawingObject layout, XmlWriter xmlWriter) {
        xmlWriter.startElement("c:layout");
        // ensureLayout's result is kept until the end. When it is false, clearTextLayout runs
        // after the element is written, so the text layout prepared for this write does not stay
        // on the object.
        boolean flag = layout.ensureLayout();
        ManualLayout.StateAccessor lSBase = layout.getTextBody().createAccessor();
        if (!lSBase.isSizeValid() || !lSBase.isPositionValid()) {
            xmlWriter.startElement("c:manualLayout");
            // When the accessor has a width, only c:x and c:y are written, from requireWidth and
            // requireHeight. Otherwise layoutTarget "inner" is added when it has a height, edge
            // modes with x and y come from getWidth and getHeight, and w and h from getLeftX and
            // getTopY are added when the position is invalid.
            if (lSBase.hasWidth()) {
                xmlWriter.startElement("c:x");
                xmlWriter.writeDoubleAttribute("val", lSBase.requireWidth());
                xmlWriter.endElement();
                xmlWriter.startElement("c:y");
                xmlWriter.writeDoubleAttribute("val", lSBase.requireHeight());
                xmlWriter.endElement();
            } else {
                if (lSBase.hasHeight()) {
                    xmlWriter.startElement("c:layoutTarget");
                    xmlWriter.writeStringAttribute("val", "inner");
                    xmlWriter.endElement();
                }

                if (!lSBase.isSizeValid() || !lSBase.isPositionValid()) {
                    xmlWriter.startElement("c:xMode");
                    xmlWriter.writeStringAttribute("val", "edge");
                    xmlWriter.endElement();
                    xmlWriter.startElement("c:yMode");
                    xmlWriter.writeStringAttribute("val", "edge");
                    xmlWriter.endElement();
                    xmlWriter.startElement("c:x");
                    xmlWriter.writeDoubleAttribute("val", lSBase.getWidth());
                    xmlWriter.endElement();
                    xmlWriter.startElement("c:y");
                    xmlWriter.writeDoubleAttribute("val", lSBase.getHeight());
                    xmlWriter.endElement();
                }

                if (!lSBase.isPositionValid()) {
                    xmlWriter.startElement("c:w");
                    xmlWriter.writeDoubleAttribute("val", lSBase.getLeftX());
                    xmlWriter.endElement();
                    xmlWriter.startElement("c:h");
                    xmlWriter.writeDoubleAttribute("val", lSBase.getTopY());
                    xmlWriter.endElement();
                }
            }

            xmlWriter.endElement();
        }

        if (!flag) {
            layout.clearTextLayout();
        }

        xmlWriter.endElement();
    }

    /**
     * The scatter style is always "lineMarker". How a series looks comes from its own marker, line
     * and smooth elements, not from this style value.
     */
    private void writeScatterChart(ChartGroup chart, XmlWriter xmlWriter) {
        xmlWriter.startElement("c:scatterChart");
        xmlWriter.writeElement("c:scatterStyle", "val", "lineMarker");
        this.writeVaryColors(chart, xmlWriter);
        this.writeSeriesList(chart, xmlWriter);
        this.writeAxisIds(chart, xmlWriter);
        xmlWriter.endElement();
    }

    /**
     * Doughnut groups write no axis ids. c:firstSliceAng and c:holeSize must follow the series in
     * that order.
     */
    private void writeDoughnutChart(ChartGroup chart, XmlWriter xmlWriter) {
        xmlWriter.startElement("c:doughnutChart");
        this.writeVaryColors(chart, xmlWriter);
        this.writeSeriesList(chart, xmlWriter);
        xmlWriter.writeElement("c:firstSliceAng", "val", String.valueOf(chart.getFirstSliceAngle()));
        xmlWriter.writeElement("c:holeSize", "val", String.valueOf(chart.getHoleSize()));
        xmlWriter.endElement();
    }

    /**
     * c:showNegBubbles is fixed at 1. c:bubbleScale comes from the group and is written just
     * before the axis ids.
     */
    private void writeBubbleChart(ChartGroup chart, XmlWriter xmlWriter) {
        xmlWriter.startElement("c:bubbleChart");
        this.writeVaryColors(chart, xmlWriter);
        this.writeSeriesList(chart, xmlWriter);
        xmlWriter.writeElement("c:bubbleScale", "val", String.valueOf(chart.getBubbleScale()));
        xmlWriter.writeElement("c:showNegBubbles", "val", "1");
        this.writeAxisIds(chart, xmlWriter);
        xmlWriter.endElement();
    }

    /**
     * The of-pie type is "bar" for bar-of-pie groups and "pie" otherwise. c:splitType is written
     * only when the split type is not 0, as "auto" when automatic split is on and as the mapped
     * name otherwise.
     */
    private void writeOfPieChart(ChartGroup chart, XmlWriter xmlWriter) {
        boolean automatic = chart.isAutoSplit();
        xmlWriter.startElement("c:ofPieChart");
        xmlWriter.writeElement("c:ofPieType", "val", chart.isBarOfPie() ? "bar" : "pie");
        this.writeVaryColors(chart, xmlWriter);
        this.writeSeriesList(chart, xmlWriter);
        this.writeGapWidth(chart, xmlWriter);
        short position = chart.getSplitType();
        if (position != 0) {
            xmlWriter.writeElement("c:splitType", "val", !automatic ? this.splitTypeName(position) : "auto");
        }

        // A non-automatic split adds the split detail. Type 1 writes the split value, 2 the
        // percentage, 3 the position, and 4 a c:custSplit that lists every point placed in the
        // second pie.
        if (!automatic) {
            switch (position) {
                case 1:
                    xmlWriter.writeElement("c:splitPos", "val", String.valueOf(chart.getSplitValue()));
                    break;
                case 2:
                    xmlWriter.writeElement("c:splitPos", "val", String.valueOf(chart.getSplitPercent()));
                    break;
                case 3:
                    xmlWriter.writeElement("c:splitPos", "val", String.valueOf(chart.getSplitPosition()));
                    break;
                case 4:
                    xmlWriter.startElement("c:custSplit");
                    // Custom split walks the points of series 0, so the group must have at least
                    // one series. For example, with 5 points where points 3 and 4 are in the
                    // second pie, the result is secondPiePt 3 and 4.
                    int length = chart.getSeries(0).getPointCount();

                    for (int i = 0; i < length; ++i) {
                        if (chart.isInSecondPie(i)) {
                            xmlWriter.writeElement("c:secondPiePt", "val", String.valueOf(i));
                        }
                    }

                    xmlWriter.endElement();
            }
        }

        // The second pie's size and the optional series lines close the of-pie group.
        xmlWriter.writeElement("c:secondPieSize", "val", String.valueOf(chart.getSecondPieSize()));
        this.writeOptionalElement("c:serLines", chart.getSeriesLines(), xmlWriter);
        xmlWriter.endElement();
    }

    /**
     * Maps a split type to its token: 1 is val, 2 is percent, 3 is pos and 4 is cust. Type 0 and
     * any other value return null, but writeOfPieChart never asks for 0.
     */
    private String splitTypeName(int num) {
        String result = null;
        switch(num) {
            case 3:
                result = "pos";
                break;
            case 1:
                result = "val";
                break;
            case 2:
                result = "percent";
                break;
            case 4:
                result = "cust";
        }

        return result;
    }

    /**
     * A 3D chart becomes c:pie3DChart, which gets no c:firstSliceAng. A 2D pie writes its first
     * slice angle after the series.
     */
    private void writePieChart(ChartGroup chart, XmlWriter xmlWriter) {
        boolean flag = this.is3D;
        String name = flag ? "c:pie3DChart" : "c:pieChart";
        xmlWriter.startElement(name);
        this.writeVaryColors(chart, xmlWriter);
        this.writeSeriesList(chart, xmlWriter);
        if (!flag) {
            xmlWriter.writeElement("c:firstSliceAng", "val", String.valueOf(chart.getFirstSliceAngle()));
        }

        xmlWriter.endElement();
    }

    /**
     * A stock group becomes c:stockChart and otherwise the element is c:line3DChart or
     * c:lineChart. The element choice and gapDepth follow the chart-level is3D field, while
     * hiLowLines and upDownBars test the group's own is3D.
     */
    private void writeLineChart(ChartGroup chart, XmlWriter xmlWriter) {
        boolean flag = this.is3D;
        boolean stock = chart.isStock();
        String name = stock ? "c:stockChart" : (flag ? "c:line3DChart" : "c:lineChart");
        xmlWriter.startElement(name);
        // Stock charts write no c:grouping, and only 2D non-stock line charts get c:marker with
        // value 1.
        if (!stock) {
            this.writeGrouping(chart, xmlWriter);
        }

        this.writeVaryColors(chart, xmlWriter);
        this.writeSeriesList(chart, xmlWriter);
        if (!flag && !stock) {
            xmlWriter.writeElement("c:marker", "val", "1");
        }

        this.writeOptionalElement("c:dropLines", chart.getDropLines(), xmlWriter);
        if (flag) {
            xmlWriter.writeElement("c:gapDepth", "val", String.valueOf(chart.getGapDepth()));
        }

        if (!chart.is3D()) {
            this.writeOptionalElement("c:hiLowLines", chart.getHighLowLines(), xmlWriter);
        }

        this.writeUpDownBars(chart, xmlWriter);
        this.writeAxisIds(chart, xmlWriter);
        xmlWriter.endElement();
    }

    /**
     * The radar style token is written first, ahead of varyColors, series and axis ids.
     */
    private void writeRadarChart(ChartGroup chart, XmlWriter xmlWriter) {
        String style = this.radarStyleName(chart.radarStyle);
        xmlWriter.startElement("c:radarChart");
        xmlWriter.writeElement("c:radarStyle", "val", style);
        this.writeVaryColors(chart, xmlWriter);
        this.writeSeriesList(chart, xmlWriter);
        this.writeAxisIds(chart, xmlWriter);
        xmlWriter.endElement();
    }

    /**
     * The surface element follows the group's isSurface3D, not the chart's 3D flag. c:wireframe is
     * written only when set, and surface groups write no varyColors.
     */
    private void writeSurfaceChart(ChartGroup chart, XmlWriter xmlWriter) {
        boolean flag = chart.isSurface3D();
        String name = flag ? "c:surface3DChart" : "c:surfaceChart";
        xmlWriter.startElement(name);
        if (chart.wireframe) {
            xmlWriter.writeElement("c:wireframe", "val", "1");
        }

        this.writeSeriesList(chart, xmlWriter);
        this.writeAxisIds(chart, xmlWriter);
        xmlWriter.endElement();
    }

    /**
     * Maps a radar style: 1 is marker and 2 is standard, while 0 and every other value fall back
     * to filled.
     */
    private String radarStyleName(int num) {
        String result = null;
        switch(num) {
            case 0:
            default:
                result = "filled";
                break;
            case 1:
                result = "marker";
                break;
            case 2:
                result = "standard";
        }

        return result;
    }

    /**
     * Area groups use their own is3D for both the element name and c:gapDepth, and add c:dropLines
     * only when those are visible.
     */
    private void writeAreaChart(ChartGroup chart, XmlWriter xmlWriter) {
        boolean flag = chart.is3D();
        String name = flag ? "c:area3DChart" : "c:areaChart";
        xmlWriter.startElement(name);
        this.writeGrouping(chart, xmlWriter);
        this.writeVaryColors(chart, xmlWriter);
        this.writeSeriesList(chart, xmlWriter);
        this.writeOptionalElement("c:dropLines", chart.getDropLines(), xmlWriter);
        if (flag) {
            xmlWriter.writeElement("c:gapDepth", "val", String.valueOf(chart.getGapDepth()));
        }

        this.writeAxisIds(chart, xmlWriter);
        xmlWriter.endElement();
    }

    /**
     * The grouping is derived in this order: stacked and percent-stacked gives percentStacked,
     * stacked alone gives stacked, clustered gives clustered, and anything else gives standard.
     * gapDepth and a third axis id are added for 3D groups.
     */
    private void writeBarChart(ChartGroup chart, XmlWriter xmlWriter, boolean flag) {
        boolean bar3D = chart.is3D();
        String name = bar3D ? "c:bar3DChart" : "c:barChart";
        xmlWriter.startElement(name);
        xmlWriter.writeElement("c:barDir", "val", flag ? "col" : "bar");
        String grouping;
        if (chart.isStacked()) {
            if (chart.isPercentStacked()) {
                grouping = "percentStacked";
            } else {
                grouping = "stacked";
            }
        } else {
            if (chart.isClustered()) {
                grouping = "clustered";
            } else {
                grouping = "standard";
            }
        }

        xmlWriter.writeElement("c:grouping", "val", grouping);
        this.writeVaryColors(chart, xmlWriter);
        this.writeSeriesList(chart, xmlWriter);
        this.writeGapWidth(chart, xmlWriter);
        if (bar3D) {
            xmlWriter.writeElement("c:gapDepth", "val", String.valueOf(chart.getGapDepth()));
        }

        int n = chart.getOverlap();
        // Zero is omitted.
        if (n != 0) {
            xmlWriter.writeElement("c:overlap", "val", String.valueOf(n));
        }

        this.writeOptionalElement("c:serLines", chart.getSeriesLines(), xmlWriter);
        this.writeAxisIds(chart, xmlWriter);
        xmlWriter.endElement();
    }

    /**
     * Writes 1 when the group varies colours by point and 0 otherwise. Every group type except
     * surface writes it.
     */
    private void writeVaryColors(ChartGroup chart, XmlWriter xmlWriter) {
        xmlWriter.writeElement("c:varyColors", "val", !chart.isVaryColors() ? "0" : "1");
    }

    /**
     * A gap width of 150 is left out and any other width is written. For example, 100 writes
     * c:gapWidth 100 while 150 writes nothing.
     */
    private void writeGapWidth(ChartGroup chart, XmlWriter xmlWriter) {
        int n = chart.getGapWidth();
        if (n != 150) {
            xmlWriter.writeElement("c:gapWidth", "val", String.valueOf(n));
        }

    }

    /**
     * Series are written in the group's own index order, 0 to getSeriesCount() - 1.
     */
    private void writeSeriesList(ChartGroup chart, XmlWriter xmlWriter) {
        int n = chart.getSeriesCount();

        for(int i = 0; i < n; ++i) {
            SeriesFormat cs = chart.getSeries(i);
            this.writeSeries(cs, xmlWriter);
        }

        // the group's labels follow its series
        if (chart.labels != null && n > 0) {
            xmlWriter.startElement("c:dLbls");
            this.writeLabelOptions(chart.labels, xmlWriter, true);
            xmlWriter.endElement();
        }
    }

    /**
     * Writes one c:ser in schema order: idx, order, tx, spPr, the type-specific flags, data
     * points, labels, trendlines, error bars, data references, bubble3D, shape, smooth and
     * extensions.
     */
    private void writeSeries(SeriesFormat cs, XmlWriter xmlWriter) {
        short chartType = cs.getChartType();
        xmlWriter.startElement("c:ser");
        xmlWriter.startElement("c:idx");
        int _idx = cs.getIndex();
        // indexOverride changes only the written c:idx. Every model lookup below still uses
        // getIndex, so index 2 with override 5 writes idx 5 while reading worksheet row 2.
        if (cs.indexOverride != null) {
            _idx = cs.indexOverride;
        }

        xmlWriter.writeIntAttribute("val", _idx);
        xmlWriter.endElement();
        xmlWriter.startElement("c:order");
        xmlWriter.writeIntAttribute("val", cs.getOrder());
        xmlWriter.endElement();
        Worksheet at = (Worksheet)this.chartModel;
        // Slot 0 of the series row holds the name's formula, and defaultText is the literal
        // fallback. c:tx is written when either one has text, and a non-null reference is written
        // as a strRef in place of the literal.
        String ref = at.rowAtRaw(cs.getIndex()).slotAt(0).textOf(true);
        String s = at.rowAtRaw(cs.getIndex()).defaultText();
        if (Values.hasText(ref, false) || Values.hasText(s, false)) {
            xmlWriter.startElement("c:tx");
            if (ref == null) {
                xmlWriter.writeTextElement("c:v", XmlEscaper.escape(s));
            } else {
                this.writeStrRef(ref, xmlWriter);
            }

            xmlWriter.endElement();
        }

        // No theme part is written, where a reader would find the colour of an automatic fill, so
        // the series gives the one it is drawn in: its area colour, else palette entry 24 to 31 by
        // its index. Line and scatter series are drawn as lines in it.
        CellAlignment area = cs.getFormat().alignment;
        PaletteColor drawn = !area.isAutomatic() && area.getColor() != null ? area.getColor() : new PaletteColor(24 + ((CellRows)cs).getStyleIndex() % 8);
        // Worked example: style index 13 gives palette entry 24 + 13 % 8 = 29. Line (1) and
        // scatter (8) series also pass this colour as the automatic line colour, while every other
        // type passes null, so their automatic lines are written black.
        this.writeShapeProperties(cs.getFormat(), drawn, chartType == 1 || chartType == 8 ? drawn : null, xmlWriter);
        // Bar (0, 4) and bubble (9) series write invertIfNegative. Line and scatter series write a
        // marker only when it is not automatic, and pie and doughnut series write an explosion
        // when they have one.
        switch(chartType) {
            case 0:
            case 4:
            case 9:
                boolean bl = cs.isInvertIfNegative();
                xmlWriter.startElement("c:invertIfNegative");
                xmlWriter.writeStringAttribute("val", bl ? "1" : "0");
                xmlWriter.endElement();
                break;
            case 1:
            case 8:
                if (!cs.isMarkerAuto()) {
                    this.writeMarker(cs.markers, xmlWriter, cs.getIndex());
                }
                break;
            case 6:
            case 7:
                if (!cs.hasNoExplosion()) {
                    xmlWriter.writeElement("c:explosion", "val", String.valueOf(cs.getExplosion()));
                }
        }

        this.writeDataPoints(cs, xmlWriter);
        this.writeDataLabels(cs, xmlWriter);
        int n = cs.getTrendlineCount();

        for(int i = 0; i < n; ++i) {
            ColumnData cd = cs.getTrendline(i);
            this.writeTrendline(cd, xmlWriter);
        }

        // A stored raw error-bar fragment replaces both generated directions. Without one, the Y
        // bars are written first from kinds 3 (plus) and 4 (minus), then the X bars from kinds 1
        // (plus) and 2 (minus).
        String l = cs.errorBarsXml;
        if (l != null) {
            xmlWriter.writeContent(l, true);
        } else {
            this.writeErrorBars(cs.getErrorBars(3), cs.getErrorBars(4), "y", xmlWriter);
            this.writeErrorBars(cs.getErrorBars(1), cs.getErrorBars(2), "x", xmlWriter);
        }

        // Scatter and bubble series write xVal and yVal, and other types write cat and val.
        // Sub-kind 2 holds categories or X, 1 holds values or Y and 3 holds bubble sizes, and
        // kindName decides whether each is text or numeric.
        boolean isBubble = chartType == 9 || chartType == 8;
        String name = isBubble ? "c:xVal" : "c:cat";
        this.writeDimension(cs, name, 2, at.kindName(0, 2), xmlWriter);
        name = isBubble ? "c:yVal" : "c:val";
        this.writeDimension(cs, name, 1, at.kindName(0, 1), xmlWriter);
        if (chartType == 9) {
            this.writeDimension(cs, "c:bubbleSize", 3, at.kindName(0, 3), xmlWriter);
        }

        // Only bubble, radar (11) and surface (13) series can write c:bubble3D. A bubble series
        // also picks it up from the chart's 3D flag when its own flag is off.
        if (chartType == 9 || chartType == 11 || chartType == 13) {
            boolean flag = cs.bubble3D;
            if (chartType == 9 && !flag) {
                flag = this.is3D;
            }

            if (flag) {
                xmlWriter.writeElement("c:bubble3D", "val", "1");
            }
        }

        // The two shape flags pick the bar shape: both set gives cone, round alone gives cylinder
        // and pointed alone gives pyramid. With neither flag, no c:shape is written.
        boolean z = cs.hasRoundShape();
        boolean z2 = cs.hasPointedShape();
        if (z || z2) {
            String type = "pyramid";
            if (z && z2) {
                type = "cone";
            } else if (z) {
                type = "cylinder";
            }

            xmlWriter.writeElement("c:shape", "val", type);
        }

        // Only line and scatter series write c:smooth, as 1 when smoothed and 0 otherwise.
        if (chartType == 1 || chartType == 8) {
            boolean f = cs.isSmooth();
            xmlWriter.writeElement("c:smooth", "val", !f ? "0" : "1");
        }

        // The series' stored extension fragment is written last inside c:ser.
        this.writeRawSeriesXml(cs, xmlWriter);
        xmlWriter.endElement();
    }

    private void writeRawSeriesXml(SeriesFormat cs, XmlWriter xmlWriter) {
        String m = cs.extXml;
        if (m != null) {
            xmlWriter.writeContent(m, true);
        }

    }

    /**
     * Writes a string reference that holds only the escaped formula, with no cached values.
     */
    private void writeStrRef(String f, XmlWriter xmlWriter) {
        xmlWriter.startElement("c:strRef");
        xmlWriter.writeTextElement("c:f", XmlEscaper.escape(f));
        xmlWriter.endElement();
    }

    /**
     * Nothing is written for an automatic marker. A marker with symbol 0 writes only c:symbol
     * "none", and other symbols add c:size, plus c:spPr when the marker's format is not the
     * default.
     */
    private void writeMarker(CellBorder cellBorder, XmlWriter xmlWriter, int n) {
        CellBorder.Marker markerStyle = cellBorder.getMarker(n);
        if (!markerStyle.isAutomatic()) {
            xmlWriter.startElement("c:marker");
            xmlWriter.startElement("c:symbol");
            xmlWriter.writeStringAttribute("val", this.markerSymbolName(markerStyle.getSymbol()));
            xmlWriter.endElement();
            if (markerStyle.getSymbol() != 0) {
                xmlWriter.startElement("c:size");
                xmlWriter.writeIntAttribute("val", markerStyle.getSize());
                xmlWriter.endElement();
                if (!markerStyle.isDefault()) {
                    this.writeShapeProperties(markerStyle, xmlWriter);
                }
            }

            xmlWriter.endElement();
        }
    }

    /**
     * Maps a marker code to its symbol: 3 and 10 both give triangle, 7 and 11 both give dash, and
     * codes outside 0 to 11 give null.
     */
    private String markerSymbolName(int num) {
        String result = null;
        switch(num) {
            case 0:
                result = "none";
                break;
            case 1:
                result = "square";
                break;
            case 2:
                result = "diamond";
                break;
            case 3:
            case 10:
                result = "triangle";
                break;
            case 4:
                result = "x";
                break;
            case 5:
                result = "star";
                break;
            case 6:
                result = "dot";
                break;
            case 7:
            case 11:
                result = "dash";
                break;
            case 8:
                result = "circle";
                break;
            case 9:
                result = "plus";
        }

        return result;
    }

    /**
     * A point's c:idx is its position in the series, from 0 to getPointCount() - 1.
     */
    private void writeDataPoints(SeriesFormat cs, XmlWriter xmlWriter) {
        int n = cs.getPointCount();
        // A pie or doughnut that varies its colours by point is drawn in palette entry 24 to 31 by
        // the point's index: each point gives the colour it is drawn in, as no theme part is written.
        boolean vary = (cs.getChartType() == 6 || cs.getChartType() == 7) && ((CellRows)cs).getChartGroup().isVaryColors();

        for(int i = 0; i < n; ++i) {
            ChartSeries pt = cs.getDataPoint(i);
            // A point gets c:dPt when it is customized and has an explosion, an invert flag, a marker
            // or a non-default format, or when its colour varies by point.
            if (pt.isCustomized() || vary) {
                // The point's fill and alignment are wrapped in a CellBinding only to test
                // isDefault, and the same pair is written later through writeChartTextRef.
                ShapeFormat cb = new CellBinding(null, pt.getBaseCategoryRange().getFillFormat(), pt.getBaseCategoryRange().getAlignment());
                if (pt.hasExplosion() || pt.hasInvertIfNegative() || pt.hasMarker() || !cb.isDefault() || vary) {
                    xmlWriter.startElement("c:dPt");
                    xmlWriter.startElement("c:idx");
                    xmlWriter.writeIntAttribute("val", i);
                    xmlWriter.endElement();
                    // Inside c:dPt the order is idx, invertIfNegative, marker, explosion, then
                    // spPr.
                    if (pt.hasInvertIfNegative()) {
                        xmlWriter.startElement("c:invertIfNegative");
                        xmlWriter.writeIntAttribute("val", pt.isInvertIfNegative() ? 1 : 0);
                        xmlWriter.endElement();
                    }

                    if (pt.hasMarker()) {
                        // The point's marker is looked up with the series index, not the point
                        // index.
                        this.writeMarker(pt.getMarkers(), xmlWriter, cs.getIndex());
                    }

                    if (pt.hasExplosion()) {
                        xmlWriter.startElement("c:explosion");
                        xmlWriter.writeIntAttribute("val", pt.getExplosion());
                        xmlWriter.endElement();
                    }

                    CellAlignment area = pt.getBaseCategoryRange().getAlignment();
                    // When colours vary, an explicit area colour wins, and otherwise the point
                    // uses palette entry 24 + i % 8. For example, point 9 gets 25. Without varying
                    // colours, automatic fills are left out.
                    this.writeChartTextRef(pt.getBaseCategoryRange(), !vary ? null : !area.isAutomatic() && area.getColor() != null ? area.getColor() : new PaletteColor(24 + i % 8), xmlWriter);
                    xmlWriter.endElement();
                }
            }
        }

    }

    /**
     * c:dLbls is written when the series label has any show flags, or when at least one point
     * label has text or detail properties. The scan stops at the first such point.
     */
    private void writeDataLabels(SeriesFormat cs, XmlWriter xmlWriter) {
        DataLabel dataLabel = cs.getDataLabel();
        boolean flag = dataLabel.getOptions().flags != 0;
        int n = cs.getPointCount();
        if (!flag) {
            for(int i = 0; i < n; ++i) {
                ChartSeries dataPoint = cs.getLabelPoint(i);
                if (dataPoint.labelOptions.hasTextProps() || dataPoint.labelOptions.hasDetailProps()) {
                    flag = true;
                    break;
                }
            }
        }

        if (flag) {
            xmlWriter.startElement("c:dLbls");

            // Per-point c:dLbl elements come first, and writeDataLabel skips points with nothing
            // to say.
            for(int i = 0; i < n; ++i) {
                this.writeDataLabel(cs, i, xmlWriter);
            }

            // When the series has show flags, its own options, leader lines and custom fragment
            // follow. With no flags, c:delete 1 removes the series-level labels while the point
            // labels written above stay.
            if (dataLabel.getOptions().flags != 0) {
                this.writeLabelOptions(dataLabel, xmlWriter, true);
                if (dataLabel.getLeaderLines().isVisible()) {
                    xmlWriter.startElement("c:showLeaderLines");
                    xmlWriter.writeIntAttribute("val", 1);
                    xmlWriter.endElement();
                    this.writeOptionalElement("c:leaderLines", dataLabel.getLeaderLines(), xmlWriter);
                } else {
                    xmlWriter.writeElement("c:showLeaderLines", "val", "0");
                }

                String c = dataLabel.customText;
                if (c != null) {
                    xmlWriter.writeContent(c, true);
                }
            } else {
                this.writeDeleteTrue(xmlWriter);
            }

            xmlWriter.endElement();
        }

    }

    /**
     * The element is written only when the item is visible, and it can end up empty when the
     * item's shape format has nothing to write.
     */
    private void writeOptionalElement(String name, FormattedCell formattedCell, XmlWriter xmlWriter) {
        if (formattedCell.isVisible()) {
            xmlWriter.startElement(name);
            ShapeFormat shapeFormat = formattedCell.getShapeFormat();
            this.writeShapeProperties(shapeFormat, xmlWriter);
            xmlWriter.endElement();
        }

    }

    /**
     * A deleted point label writes only idx and delete. Otherwise the layout and text are written
     * for labels with text properties, or with detail properties whose text is not automatic.
     */
    private void writeDataLabel(SeriesFormat cs, int dataPointType, XmlWriter xmlWriter) {
        ChartSeries cp = cs.getLabelPoint(dataPointType);
        if (cp.labelOptions.hasTextProps() || cp.labelOptions.hasDetailProps() || cp.labelOptions.isDeleted()) {
            xmlWriter.startElement("c:dLbl");
            xmlWriter.writeElement("c:idx", "val", String.valueOf(dataPointType));
            if (cp.labelOptions.isDeleted()) {
                this.writeDeleteTrue(xmlWriter);
            } else {
                if (cp.labelOptions.hasTextProps() || cp.labelOptions.hasDetailProps() && !cp.labelOptions.getOptions().isAutoText()) {
                    DrawingObject layout = cp.labelOptions.getLayout();
                    this.writeLayout(layout, xmlWriter);
                    String s = null;
                    // Text from the options is used only when textChanged is set. A null string
                    // makes writeTitleText build a rich text body instead of a formula reference.
                    if (cp.labelOptions.textChanged) {
                        s = cp.labelOptions.getOptions().getText();
                    }

                    if (!cp.labelOptions.getOptions().isAutoText()) {
                        CellAnchor cellAnchor = null;
                        CellLabelled labelled = cp.labelOptions.resolve(cellAnchor);
                        this.writeTitleText(layout, labelled, xmlWriter, s);
                    }
                }

                this.writeLabelOptions(cp.labelOptions, xmlWriter, false);
                String c = cp.labelOptions.customText;
                if (c != null) {
                    xmlWriter.writeContent(c, true);
                }
            }

            xmlWriter.endElement();
        }

    }

    /**
     * Label positions indexed by position code minus 1: code 1 is outEnd, 3 is ctr and 9 is
     * bestFit.
     */
    private static String[] dataLabelPositions = new String[]{
            "outEnd", "inEnd", "ctr", "inBase",
            "t", "b", "l", "r",
            "bestFit"};

    /**
     * Writes the shared label options in the order numFmt, spPr, txPr, dLblPos, the show flags and
     * separator. Both the per-point and the series-level callers rely on this order.
     */
    private void writeLabelOptions(DataLabel dataLabel, XmlWriter xmlWriter, boolean b) {
        DrawingObject d = dataLabel.getLayout();
        if (dataLabel.hasTextProps()) {
            this.writeNumberFormat(d, xmlWriter);
        }

        String s;
        if (dataLabel.hasTextProps()) {
            if (!new CellBinding(null, d.getFillFormat(), d.getAlignment()).isDefault()) {
                this.writeLabelFont(d, xmlWriter);
            }

            // Labels that belong to a chart group write their stored caption fragment as the text
            // part.
            if (dataLabel.hasChartGroup()) {
                s = dataLabel.caption;
                if (s != null) {
                    xmlWriter.writeContent(s, true);
                }
            } else {
                LabelText labelled = dataLabel.resolve((CellAnchor)null);
                boolean hasNoText = labelled.getFormatting().count() == 0 && labelled.isDefault();
                s = labelled.getCustomText();
                // Custom text that contains one of these field names is treated as a formula, and
                // no c:txPr is written for it. Options with bit 32 set also suppress c:txPr.
                boolean hasFormula = s != null && s.length() > 0 && (s.contains("CELLRANGE")
                        || s.contains("VALUE") || s.contains("SERIESNAME") || s.contains("CATEGORYNAME")
                        || s.contains("XVALUE") || s.contains("YVALUE"));
                boolean flag3 = (dataLabel.getOptions().flags & 32) != 0;
                if ((s != null && s.length() > 0 || !hasNoText) && !hasFormula && !flag3) {
                    this.writeAxisTextProperties(d, dataLabel.resolve((CellAnchor)null), xmlWriter);
                }
            }
        }

        // The dLblPos rules are applied as filters. Positions outside 1 to 9 are dropped, and so
        // is any position on a 3D non-bubble chart. Pie allows 1, 2, 3 and 9, bars 1 to 4, and
        // line, scatter and bubble allow 3 and 5 to 8.
        short p = dataLabel.getChartType();
        short c = dataLabel.getOptions().getPosition();
        boolean overrideLabels = c != 0;
        if (this.is3D && p != 9) {
            overrideLabels = false;
        }

        if (c <= -1 || c >= 10) {
            overrideLabels = false;
        }

        if (p == 6 && c != 1 && c != 2 && c != 3 && c != 9) {
            overrideLabels = false;
        }

        if (p == 0 || p == 4) {
            if (c != 1 && c != 2 && c != 3 && c != 4) {
                overrideLabels = false;
            }
        }

        if (p == 1 || p == 8 || p == 9) {
            if (c != 5 && c != 6 && c != 7 && c != 8 && c != 3) {
                overrideLabels = false;
            }
        }

        // Example: a 2D bar label with position 3 writes "ctr", while a pie label with position 5
        // writes nothing. Types without a rule, such as area, pass any position from 1 to 9.
        if (overrideLabels) {
            xmlWriter.writeElement("c:dLblPos", "val", dataLabelPositions[c - 1]);
        }

        // The show flags are a bit set: 4 is value (written only when the text is automatic), 2 is
        // category name, 1 is series name, 8 is percent and 16 is bubble size. For example, flags
        // 6 with automatic text turn on both showVal and showCatName.
        if (dataLabel.hasTextProps() || dataLabel.hasDetailProps()) {
            // defaultValue is a Boolean, so null and false both write showLegendKey 0.
            if (dataLabel.defaultValue != null && dataLabel.defaultValue) {
                xmlWriter.writeElement("c:showLegendKey", "val", "1");
            } else {
                xmlWriter.writeElement("c:showLegendKey", "val", "0");
            }

            int n = dataLabel.getOptions().flags;
            boolean result = dataLabel.getOptions().isAutoText();
            if ((n & 4) != 0 && result) {
                xmlWriter.writeElement("c:showVal", "val", "1");
            } else {
                xmlWriter.writeElement("c:showVal", "val", "0");
            }

            if ((n & 2) != 0) {
                xmlWriter.writeElement("c:showCatName", "val", "1");
            } else {
                xmlWriter.writeElement("c:showCatName", "val", "0");
            }

            if ((n & 1) != 0) {
                xmlWriter.writeElement("c:showSerName", "val", "1");
            } else {
                xmlWriter.writeElement("c:showSerName", "val", "0");
            }

            if ((n & 8) != 0) {
                xmlWriter.writeElement("c:showPercent", "val", "1");
            } else {
                xmlWriter.writeElement("c:showPercent", "val", "0");
            }

            if ((n & 16) != 0) {
                xmlWriter.writeElement("c:showBubbleSize", "val", "1");
            } else {
                xmlWriter.writeElement("c:showBubbleSize", "val", "0");
            }

            // A separator equal to the default is left out. With flags exactly 10 (category name
            // and percent) the default is a newline, and otherwise it is a comma, so flags 10 with
            // ", " still writes c:separator.
            String c2 = dataLabel.getOptions().separator;
            if (c2 != null) {
                boolean sep;
                if (n == 10) {
                    sep = "\n".equals(c2);
                } else {
                    sep = ",".equals(c2);
                }

                if (!sep) {
                    xmlWriter.writeTextElement("c:separator", XmlEscaper.escape(c2));
                }
            }
        }

    }

    /**
     * c:numFmt is written only when the object is not settled. The format code is rendered by the
     * object's criteria into a buffer, escaped, and written with sourceLinked taken from autoSize.
     */
    private void writeNumberFormat(DrawingObject drawingObject, XmlWriter xmlWriter) {
        if (!drawingObject.isSettled()) {
            xmlWriter.startElement("c:numFmt");
            Criteria criteria = drawingObject.format;
            TextBuffer textBuffer = new TextBuffer();
            CellContext cp = drawingObject.getPool();
            criteria.format(cp, cp.getSettingsFor(1073741828), textBuffer);
            textBuffer.toString();
            String value = XmlEscaper.escape(textBuffer.toString());
            xmlWriter.writeStringAttribute("formatCode", value);
            boolean b = drawingObject.autoSize;
            xmlWriter.writeStringAttribute("sourceLinked", b ? "1" : "0");
            xmlWriter.endElement();
        }

    }

    private void writeDeleteTrue(XmlWriter xmlWriter) {
        xmlWriter.startElement("c:delete");
        xmlWriter.writeStringAttribute("val", "1");
        xmlWriter.endElement();
    }

    /**
     * Writes c:delete as 1 or 0, unlike writeDeleteTrue, which always writes 1.
     */
    private void writeDelete(XmlWriter xmlWriter, boolean flag) {
        xmlWriter.startElement("c:delete");
        xmlWriter.writeStringAttribute("val", flag ? "1" : "0");
        xmlWriter.endElement();
    }

    /**
     * Every axis chart gets the X and Y ids of its axis group. A group that is 3D itself adds the
     * Z id, which must match the Z axis written by writeAxes.
     */
    private void writeAxisIds(ChartGroup chart, XmlWriter xmlWriter) {
        CellRange chartTypes = chart.getAxisGroup();
        xmlWriter.startElement("c:axId");
        xmlWriter.writeIntAttribute("val", this.axisId(chartTypes, 0));
        xmlWriter.endElement();
        xmlWriter.startElement("c:axId");
        xmlWriter.writeIntAttribute("val", this.axisId(chartTypes, 1));
        xmlWriter.endElement();
        if (chart.is3D()) {
            xmlWriter.startElement("c:axId");
            xmlWriter.writeIntAttribute("val", this.axisId(chartTypes, 2));
            xmlWriter.endElement();
        }

    }

    // axis ids come from the axis objects' hash codes; a missing x axis gets id 1
    private int axisId(CellRange cellRange, int axisIndex) {
        // Index 0 is X, 1 is Y and 2 is Z, and any other index returns -1. The Y and Z axes must
        // exist when asked for, because their hashCode is taken without a null check.
        int result = -1;
        switch(axisIndex) {
            case 0:
                if (cellRange.hasXAxis()) {
                    result = cellRange.getXAxis().hashCode();
                } else {
                    result = 1;
                }
                break;
            case 1:
                CellBase yAxis = cellRange.getYAxis();
                result = yAxis.hashCode();
                break;
            case 2:
                CellBase z_axis = cellRange.getZAxis();
                result = z_axis.hashCode();
        }

        return result;
    }

    /**
     * Maps a trendline type: -1 is linear, 0 poly, 1 exp, 2 log, 3 power and 4 movingAvg, and any
     * other code gives the empty string.
     */
    private String trendlineTypeName(int num) {
        String result = "";
        switch(num) {
            case 0:
                result = "poly";
                break;
            case 1:
                result = "exp";
                break;
            case 2:
                result = "log";
                break;
            case 3:
                result = "power";
                break;
            case 4:
                result = "movingAvg";
                break;
            case -1:
                result = "linear";
        }

        return result;
    }

    /**
     * Writes a trendline with its escaped name, the type, then order for polynomials (0) or period
     * for moving averages (4).
     */
    private void writeTrendline(ColumnData cd, XmlWriter xmlWriter) {
        xmlWriter.startElement("c:trendline");
        xmlWriter.writeTextElement("c:name", XmlEscaper.escape(cd.getName()));
        short trendlineType = cd.getType();
        xmlWriter.startElement("c:trendlineType");
        xmlWriter.writeStringAttribute("val", this.trendlineTypeName(trendlineType));
        xmlWriter.endElement();
        switch(trendlineType) {
            case 0:
                xmlWriter.startElement("c:order");
                xmlWriter.writeIntAttribute("val", cd.getOrder());
                xmlWriter.endElement();
                break;
            case 4:
                xmlWriter.writeElement("c:period", "val", String.valueOf(cd.getPeriod()));
        }

        // Forward and backward projections are written only when they are not zero. For example,
        // 2.5 writes "2.5".
        double d = cd.getForward();
        if (d != 0.0) {
            xmlWriter.writeElement("c:forward", "val", String.valueOf(d));
        }

        d = cd.getBackward();
        if (d != 0.0) {
            xmlWriter.writeElement("c:backward", "val", String.valueOf(d));
        }

        // An explicit intercept is written only for exponential, linear and polynomial trendlines,
        // and only when it is not automatic.
        if (trendlineType == 1 || trendlineType == -1 || trendlineType == 0) {
            boolean isAutomatic = cd.isInterceptAuto();
            if (!isAutomatic) {
                xmlWriter.writeElement("c:intercept", "val", String.valueOf(cd.getIntercept()));
            }
        }

        // The R-squared and equation flags are always written as 0 or 1, followed by the
        // trendline's shape properties.
        xmlWriter.writeElement("c:dispRSqr", "val", !cd.isRSquaredShown() ? "0" : "1");
        xmlWriter.writeElement("c:dispEq", "val", !cd.isEquationShown() ? "0" : "1");
        ShapeFormat shapeFormat = cd.getShapeFormat();
        this.writeShapeProperties(shapeFormat, xmlWriter);
        xmlWriter.endElement();
    }

    /**
     * Maps an error amount type: 0 is cust, 1 percentage, 3 stdDev, 4 stdErr, and 2 or any unknown
     * code is fixedVal.
     */
    private String errorValueTypeName(int num) {
        String result = "fixedVal";
        switch(num) {
            case 0:
                result = "cust";
                break;
            case 1:
                result = "percentage";
                break;
            case 2:
                result = "fixedVal";
                break;
            case 3:
                result = "stdDev";
                break;
            case 4:
                result = "stdErr";
        }

        return result;
    }

    private void writeErrorBars(ErrorBars errorBarsPlus, ErrorBars errorBarsMinus, String axisIndex, XmlWriter xmlWriter) {
        // Bars that are switched on (isEnabled reports the switch; isVisible only that their line shows).
        boolean hasPlus = errorBarsPlus.isEnabled();
        boolean hasMinus = errorBarsMinus.isEnabled();
        // Example: plus on and minus off writes "plus", and both on writes "both". The value type,
        // end cap, amount and format all come from the plus side when it is on, and from the minus
        // side otherwise.
        if (hasPlus || hasMinus) {
            xmlWriter.startElement("c:errBars");
            xmlWriter.writeElement("c:errDir", "val", axisIndex);
            String val = "both";
            if (hasPlus && !hasMinus) {
                val = "plus";
            } else if (!hasPlus && hasMinus) {
                val = "minus";
            }

            xmlWriter.writeElement("c:errBarType", "val", val);
            ErrorBars plus_or_minus;
            if (hasPlus) {
                plus_or_minus = errorBarsPlus;
            } else {
                plus_or_minus = errorBarsMinus;
            }

            String type = this.errorValueTypeName(plus_or_minus.getAmountType());
            xmlWriter.writeElement("c:errValType", "val", type);
            boolean serifs = plus_or_minus.hasEndCap();
            if (!serifs) {
                xmlWriter.writeElement("c:noEndCap", "val", "1");
            }

            double amount = plus_or_minus.getAmount();
            // The amount is written in Java's default double form, so 5 becomes "5.0".
            xmlWriter.writeElement("c:val", "val", String.valueOf(amount));
            if (hasPlus) {
                this.writeShapeProperties(errorBarsPlus.getShapeFormat(), xmlWriter);
            } else {
                this.writeShapeProperties(errorBarsMinus.getShapeFormat(), xmlWriter);
            }

            xmlWriter.endElement();
        }

    }

    /**
     * c:txPr is written when the text has custom text or formatting that is not the default, and
     * nothing is written otherwise.
     */
    private void writeTextProperties(CellLabelled labelled, XmlWriter xmlWriter) {
        boolean hasNoText = labelled.getFormatting().count() == 0 && labelled.isDefault();

        if (labelled.getCustomText() != null || !hasNoText) {
            xmlWriter.startElement("c:txPr");
            TextBodyWriter textBodyWriter = new TextBodyWriter(this.styleSheet, this);
            textBodyWriter.writeCellTxBody(labelled, xmlWriter);
            xmlWriter.endElement();
        }

    }

    /**
     * An object with extraSpacing -1 and first cell size 0 takes the plain text-properties path.
     * Other objects use the override body, and are written also when the low four bits of
     * extraSpacing are not zero.
     */
    private void writeAxisTextProperties(DrawingObject drawingObject, CellLabelled labelled, XmlWriter xmlWriter) {
        if (drawingObject.extraSpacing == -1 && drawingObject.cellSizes[0] == 0) {
            this.writeTextProperties(labelled, xmlWriter);
        } else {
            boolean hasNoText = labelled.getFormatting().count() == 0 && labelled.isDefault();
            if (labelled.getCustomText() != null || !hasNoText || (drawingObject.extraSpacing & 15) != 0) {
                xmlWriter.startElement("c:txPr");
                TextBodyWriter textBodyWriter = new TextBodyWriter(this.styleSheet, this);
                textBodyWriter.writeCellTextWithOverride(drawingObject, labelled, xmlWriter, null);
                xmlWriter.endElement();
            }

        }
    }

    /**
     * A non-empty formula gives c:tx holding a strRef with only the escaped c:f. Otherwise c:tx
     * holds a c:rich body built from the drawing object and the resolved text.
     */
    private void writeTitleText(DrawingObject drawingObject, CellLabelled labelled, XmlWriter xmlWriter, String f) {
        if (f != null && f.length() > 0) {
            xmlWriter.startElement("c:tx");
            xmlWriter.startElement("c:strRef");
            xmlWriter.startElement("c:f");
            xmlWriter.writeText(XmlEscaper.escape(f));
            xmlWriter.endElement();
            xmlWriter.endElement();
            xmlWriter.endElement();
        } else {
            xmlWriter.startElement("c:tx");
            xmlWriter.startElement("c:rich");
            TextBodyWriter textBodyWriter = new TextBodyWriter(this.styleSheet, this);
            textBodyWriter.writeDrawingTxBody(drawingObject, labelled, xmlWriter);
            xmlWriter.endElement();
            xmlWriter.endElement();
        }

    }

    private void writeAxes(CellRange cellRange, XmlWriter xmlWriter) {
        // With an X axis the order is X, Y, then Z if present; without one, Y is written before X.
        // Each axis names the other of the pair as its crossing axis, and Z crosses Y. A
        // CellException is passed on, as the other write loops pass it, so no axis is left half
        // written and none skipped in a part that saves as if whole.
        try {
            // Z is written only when the range has a Z axis and the chart-level 3D flag is on as
            // well.
            if (cellRange.hasXAxis()) {
                this.writeAxis(cellRange, xAxisIndex, yAxisIndex, xmlWriter);
                this.writeAxis(cellRange, yAxisIndex, xAxisIndex, xmlWriter);
                boolean xyz = cellRange.hasZAxis() && this.is3D;
                if (xyz) {
                    this.writeAxis(cellRange, zAxisIndex, yAxisIndex, xmlWriter);
                }
            } else {
                this.writeAxis(cellRange, yAxisIndex, xAxisIndex, xmlWriter);
                this.writeAxis(cellRange, xAxisIndex, yAxisIndex, xmlWriter);
            }
        } catch (CellException e) {
            throw e;
        }

    }

    /**
     * The axis element is chosen by content type: 1 is valAx, 2 dateAx, 3 serAx and anything else
     * catAx. Children follow the axis schema order from axId and scaling down to the type-specific
     * units.
     */
    private void writeAxis(CellRange cellRange, int axisIndex, int n, XmlWriter xmlWriter) throws CellException {
        CellBase axis;
        if (axisIndex == yAxisIndex) {
            axis = cellRange.getYAxis();
        } else if (axisIndex == zAxisIndex) {
            axis = cellRange.getZAxis();
        } else {
            axis = cellRange.getXAxis();
        }

        // The crossing axis is Y when n is yAxisIndex and X otherwise, so the Z axis, which passes
        // yAxisIndex, is crossed by Y.
        CellBase cell2;
        if (n == yAxisIndex) {
            cell2 = cellRange.getYAxis();
        } else {
            cell2 = cellRange.getXAxis();
        }

        String axisElementName;
        BandMetrics metrics = axis.getContent();
        short d = axis.getContent().getAxisType();
        switch(d) {
            case 1:
                axisElementName = "c:valAx";
                break;
            case 2:
                axisElementName = "c:dateAx";
                break;
            case 3:
                axisElementName = "c:serAx";
                break;
            default:
                axisElementName = "c:catAx";
        }

        xmlWriter.startElement(axisElementName);
        int axisId = this.axisId(cellRange, axisIndex);
        xmlWriter.writeElement("c:axId", "val", String.valueOf(axisId));
        xmlWriter.startElement("c:scaling");
        // Category and series axes write only their orientation. Value and date axes also write
        // min and max, and value axes add logBase.
        switch(d) {
            case 0:
            case 3:
                this.writeAxisOrientation(metrics, xmlWriter);
                break;
            case 1:
                this.writeValueAxisScaling(axis.getValueAxis(), xmlWriter);
                break;
            case 2:
                this.writeDateAxisScaling(axis.getDateAxis(), xmlWriter);
        }

        xmlWriter.endElement();
        // axisId returns 1 for a missing X axis, so that axis is still written but marked deleted.
        // An axis deleted in the file (c:delete) is marked deleted as well.
        boolean del = axisId == 1;
        if (!axis.isShown()) {
            del = true;
        }

        this.writeDelete(xmlWriter, del);
        xmlWriter.writeElement("c:axPos", "val", this.axisPosName(cellRange, axisIndex));
        this.writeOptionalElement("c:majorGridlines", axis.getMajorGridlines(), xmlWriter);
        this.writeOptionalElement("c:minorGridlines", axis.getMinorGridlines(), xmlWriter);
        String s = null;
        if (this.chartModel instanceof Worksheet) {
            Worksheet at = (Worksheet)this.chartModel;
            at.sync();
            // The axis title's reference is read with 0 when the range has an X axis and 1 when it
            // does not, and the same argument is passed to resolveAxisTitle.
            s = at.textAt((int)((short)axisIndex), cellRange.hasXAxis() ? 0 : 1);
            at.resolveAxisTitle((short)axisIndex, cellRange.hasXAxis() ? 0 : 1);
        }

        // A category-type axis in a range without an X axis gets no title element.
        if (d != 0 || cellRange.hasXAxis()) {
            this.writeTitle(axis.getTitle(), xmlWriter, s);
        }

        this.writeNumberFormat(axis.getLabelFormat(), xmlWriter);
        short majorTick = (short)axis.getMajorTicks().getMarkType();
        // A mark type of 0 writes no element, so an axis with no explicit mark type carries
        // neither c:majorTickMark nor c:minorTickMark.
        if (majorTick != 0) {
            xmlWriter.writeElement("c:majorTickMark", "val", this.tickMarkName(majorTick));
        }

        short minorTick = (short)axis.getMinorTicks().getMarkType();
        if (minorTick != 0) {
            xmlWriter.writeElement("c:minorTickMark", "val", this.tickMarkName(minorTick));
        }

        xmlWriter.writeElement("c:tickLblPos", "val", this.tickLblPosName(axis.getMajorTicks().getLabelPosition()));
        // The axis's spPr comes from the label format's fill paired with the axis's own alignment,
        // and the label format with the resolved text gives the txPr.
        this.writeAxisLabelFont(axis.getLabelFormat(), axis.getAlignment(), xmlWriter);
        this.writeAxisTextProperties(axis.getLabelFormat(), axis.resolve((CellAnchor)null), xmlWriter);
        xmlWriter.writeElement("c:crossAx", "val", String.valueOf(this.axisId(cellRange, n)));
        this.writeCrossing(cell2, cellRange.hasXAxis(), xmlWriter);
        if (d == 1) {
            ValueAxis valueAxis = axis.getValueAxis();
            if (!valueAxis.isMajorUnitAuto()) {
                xmlWriter.writeElement("c:majorUnit", "val", String.valueOf(valueAxis.getMajorUnit()));
            }

            if (!valueAxis.isMinorUnitAuto()) {
                xmlWriter.writeElement("c:minorUnit", "val", String.valueOf(valueAxis.getMinorUnit()));
            }

            // Display unit 0 writes nothing, -1 writes the custom unit value, and 1 to 9 write a
            // built-in unit name.
            if (valueAxis.displayUnit != 0) {
                if (valueAxis.displayUnit == -1) {
                    xmlWriter.startElement("c:dispUnits");
                    xmlWriter.writeElement("c:custUnit", "val", String.valueOf(valueAxis.customUnit));
                    xmlWriter.endElement();
                } else {
                    String displayUnitName = this.displayUnitName(valueAxis.displayUnit);
                    xmlWriter.startElement("c:dispUnits");
                    xmlWriter.writeElement("c:builtInUnit", "val", displayUnitName);
                    xmlWriter.endElement();
                }
            }
        } else {
            // An explicit auto Boolean is written as it is. When it is unset, c:auto 1 is written
            // for category and date axes but not for series axes.
            Boolean auto = axis.getAuto();
            if (auto != null) {
                xmlWriter.writeElement("c:auto", "val", !auto ? "0" : "1");
            } else if (d != 3) {
                xmlWriter.writeElement("c:auto", "val", "1");
            }

            Boolean noMultiLevel = axis.getNoMultiLevelLabels();
            if (d == 0) {
                // A label offset of -1 means unset and writes nothing, and the same holds for the
                // date axis below.
                int m = axis.getCategoryScale().getLabelOffset();
                if (m != -1) {
                    xmlWriter.writeElement("c:lblOffset", "val", String.valueOf(m));
                }
            }

            int offset;
            if (d == 2) {
                DateAxis dateAxis = axis.getDateAxis();
                offset = dateAxis.getLabelOffset();
                if (offset != -1) {
                    xmlWriter.writeElement("c:lblOffset", "val", String.valueOf(offset));
                }

                // Each time unit is written only when it is not automatic. Major and minor units
                // are written as a step paired with its time unit.
                if (!dateAxis.isBaseTimeUnitAuto()) {
                    String unit = this.timeUnitName(dateAxis.getBaseTimeUnit());
                    xmlWriter.writeElement("c:baseTimeUnit", "val", unit);
                }

                if (!dateAxis.isMajorUnitAuto()) {
                    xmlWriter.writeElement("c:majorUnit", "val", String.valueOf(dateAxis.getMajorStep()));
                    String unit = this.timeUnitName(dateAxis.getMajorTimeUnit());
                    xmlWriter.writeElement("c:majorTimeUnit", "val", unit);
                }

                if (!dateAxis.isMinorUnitAuto()) {
                    xmlWriter.writeElement("c:minorUnit", "val", String.valueOf(dateAxis.getMinorStep()));
                    String unit = this.timeUnitName(dateAxis.getMinorTimeUnit());
                    xmlWriter.writeElement("c:minorTimeUnit", "val", unit);
                }
            }

            // Skip counts are written for category and series axes unless noMultiLevel is true,
            // and noMultiLvlLbl is echoed when it has a value.
            if ((noMultiLevel == null || !noMultiLevel) && (d == 0 || d == 3)) {
                CategoryScale scale = axis.getCategoryScale();
                xmlWriter.writeElement("c:tickLblSkip", "val", String.valueOf(scale.getTickLabelSkip()));
                xmlWriter.writeElement("c:tickMarkSkip", "val", String.valueOf(scale.getTickMarkSkip()));
                if (noMultiLevel != null) {
                    xmlWriter.writeElement("c:noMultiLvlLbl", "val", !noMultiLevel ? "0" : "1");
                }
            }
        }

        xmlWriter.endElement();
    }

    /**
     * Maps a display unit code from 1 (hundreds) to 9 (trillions). Any other code returns null.
     */
    private String displayUnitName(int num) {
        String result = null;
        switch(num) {
            case 1:
                result = "hundreds";
                break;
            case 2:
                result = "thousands";
                break;
            case 3:
                result = "tenThousands";
                break;
            case 4:
                result = "hundredThousands";
                break;
            case 5:
                result = "millions";
                break;
            case 6:
                result = "tenMillions";
                break;
            case 7:
                result = "hundredMillions";
                break;
            case 8:
                result = "billions";
                break;
            case 9:
                result = "trillions";
        }

        return result;
    }

    /**
     * Maps time unit codes: 0 to 4 give days, 5 and 6 give months, 7 gives years, and anything
     * else gives null.
     */
    private String timeUnitName(int num) {
        String result = null;
        switch(num) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                result = "days";
                break;
            case 5:
            case 6:
                result = "months";
                break;
            case 7:
                result = "years";
        }

        return result;
    }

    private void writeAxisOrientation(BandMetrics bandMetrics, XmlWriter xmlWriter) {
        xmlWriter.writeElement("c:orientation", "val", !bandMetrics.isReversed() ? "minMax" : "maxMin");
    }

    /**
     * Writes logBase 10 for log scales, then the orientation, then max and min only when they are
     * not automatic. A CellException is printed and the remaining scaling children are skipped,
     * while the caller still closes c:scaling.
     */
    private void writeValueAxisScaling(ValueAxis numberAxis, XmlWriter xmlWriter) {
        try {
            if (numberAxis.isLogScale()) {
                xmlWriter.writeElement("c:logBase", "val", "10");
            }

            this.writeAxisOrientation(numberAxis, xmlWriter);
            if (!numberAxis.isMaxAuto()) {
                xmlWriter.writeElement("c:max", "val", String.valueOf(numberAxis.getMax()));
            }

            if (!numberAxis.isMinAuto()) {
                xmlWriter.writeElement("c:min", "val", String.valueOf(numberAxis.getMin()));
            }
        } catch (CellException e) {
            e.printStackTrace();
        }

    }

    /**
     * Same pattern as value axes but with no logBase. A CellException leaves out the remaining max
     * and min.
     */
    private void writeDateAxisScaling(DateAxis dateAxis, XmlWriter xmlWriter) {
        try {
            this.writeAxisOrientation(dateAxis, xmlWriter);
            if (!dateAxis.isMaxAuto()) {
                xmlWriter.writeElement("c:max", "val", String.valueOf(dateAxis.getMax()));
            }

            if (!dateAxis.isMinAuto()) {
                xmlWriter.writeElement("c:min", "val", String.valueOf(dateAxis.getMin()));
            }
        } catch (CellException e) {
            e.printStackTrace();
        }

    }

    /**
     * The crossing name is chosen in this priority: max, then min, then autoZero, otherwise null.
     */
    private String crossesName(BandMetrics bandMetrics) {
        String result = null;
        if (bandMetrics.crossesAtMax()) {
            result = "max";
        } else if (bandMetrics.crossesAtMin) {
            result = "min";
        } else if (bandMetrics.autoZero) {
            result = "autoZero";
        }

        return result;
    }

    /**
     * Maps a tick label position: 0 none, 1 low, 2 high, 3 nextTo, and any other value null.
     */
    private String tickLblPosName(int num) {
        String result = null;
        switch(num) {
            case 0:
                result = "none";
                break;
            case 1:
                result = "low";
                break;
            case 2:
                result = "high";
                break;
            case 3:
                result = "nextTo";
        }

        return result;
    }

    /**
     * Maps a tick mark type: 1 in, 2 none, 3 out, and 0 or any unknown value cross.
     */
    private String tickMarkName(int num) {
        String result = "cross";
        switch(num) {
            case 0:
                result = "cross";
                break;
            case 1:
                result = "in";
                break;
            case 2:
                result = "none";
                break;
            case 3:
                result = "out";
        }

        return result;
    }

    /**
     * With an X axis present, Y is at l when opposite and at b otherwise. Without an X axis, Y is
     * at r when opposite and at t otherwise. The X axis is at b, or at l when opposite.
     */
    private String axisPosName(CellRange cellRange, int axisIndex) {
        String result = null;
        if (axisIndex == yAxisIndex) {
            CellBase yAxis = cellRange.getYAxis();
            boolean isReversed = cellRange.hasXAxis();
            if (yAxis.isOpposite()) {
                result = isReversed ? "l" : "r";
            } else {
                result = !isReversed ? "t" : "b";
            }
        } else {
            CellBase axis = cellRange.getXAxis();
            result = !axis.isOpposite() ? "b" : "l";
        }

        return result;
    }

    private void writeCrossing(CellBase axis, boolean isReversed, XmlWriter xmlWriter) throws CellException {
        BandMetrics bandMetrics = axis.getContent();
        String crossesName = this.crossesName(bandMetrics);
        // A crossing axis whose cell type equals xAxisIndex in a range without an X axis always
        // crosses at max. After that come autoZero, then a named crossing, and otherwise crossesAt
        // with the axis's numeric cross value.
        if (axis.getCellType() == xAxisIndex && !isReversed) {
            xmlWriter.writeElement("c:crosses", "val", "max");
        } else if (bandMetrics.autoZero) {
            xmlWriter.writeElement("c:crosses", "val", "autoZero");
        } else if (crossesName != null) {
            xmlWriter.writeElement("c:crosses", "val", crossesName);
        } else {
            xmlWriter.writeElement("c:crossesAt", "val", String.valueOf(bandMetrics.getCrossValue()));
        }

        // c:crossBetween is written only when the crossing axis holds category content: between or
        // midCat, depending on isBetween.
        if (bandMetrics.getAxisType() == 0) {
            boolean isBetween = axis.getContentY().isBetween();
            xmlWriter.writeElement("c:crossBetween", "val", !isBetween ? "midCat" : "between");
        }

    }

    private void writeChartTextRef(PointFormat source, PaletteColor autoFill, XmlWriter xmlWriter) {
        // The point's fill and alignment are wrapped in a CellBinding so they are written as
        // c:spPr; autoFill, when given, is written for an automatic fill.
        CellBinding cellBinding = new CellBinding(null, source.getFillFormat(), source.getAlignment());
        this.writeShapeProperties(cellBinding, autoFill, null, xmlWriter);
    }

    /**
     * The legend is written only when shown. Inside it come legendPos, the entries, layout,
     * overlay (null counts as false), spPr and txPr.
     */
    private void writeLegend(Legend legend, XmlWriter xmlWriter) {
        LegendText legendText = legend.resolve((CellAnchor)null);
        if (legend.isShown()) {
            xmlWriter.startElement("c:legend");
            xmlWriter.startElement("c:legendPos");
            xmlWriter.writeStringAttribute("val", this.legendPositionName(legend.getPosition()));
            xmlWriter.endElement();
            ArrayList entries = legendText.getEntries();

            // Entries are written by list position, so an entry's c:idx is its index among the
            // resolved legend entries.
            for(int i = 0; i < entries.size(); ++i) {
                CellValue2 entry = (CellValue2)entries.get(i);
                this.writeLegendEntry(legend, entry, i, xmlWriter);
            }

            this.writeLayout(legend, xmlWriter);
            xmlWriter.startElement("c:overlay");
            xmlWriter.writeBooleanAttribute("val", legend.overlay != null ? legend.overlay : false);
            xmlWriter.endElement();
            this.writeLabelFont(legend, xmlWriter);
            this.writeAxisTextProperties(legend, legend.resolve((CellAnchor)null), xmlWriter);
            xmlWriter.endElement();
        }

    }

    /**
     * An entry is written only when it is hidden or has a custom format. A hidden entry with
     * custom text writes both c:delete and c:txPr.
     */
    private void writeLegendEntry(Legend legend, CellValue2 cellValue2, int n, XmlWriter xmlWriter) {
        boolean deleted = !cellValue2.isVisible();
        boolean hasCustomText = cellValue2.hasCustomFormat();
        if (deleted || hasCustomText) {
            xmlWriter.startElement("c:legendEntry");
            xmlWriter.startElement("c:idx");
            xmlWriter.writeIntAttribute("val", n);
            xmlWriter.endElement();
            if (deleted) {
                this.writeDeleteTrue(xmlWriter);
            }

            if (hasCustomText) {
                // The cast assumes every legend entry is a PageListener, whose index object
                // supplies the format.
                this.writeAxisTextProperties(((LegendEntryList.PageListener)cellValue2).getIndex().getFormat(), cellValue2, xmlWriter);
            }

            xmlWriter.endElement();
        }

    }

    /**
     * Maps a legend position: 0 b, 1 tr, 2 t, 3 r, 4 l, and any other value null.
     */
    private String legendPositionName(int num) {
        String result = null;
        switch(num) {
            case 0:
                result = "b";
                break;
            case 1:
                result = "tr";
                break;
            case 2:
                result = "t";
                break;
            case 3:
                result = "r";
                break;
            case 4:
                result = "l";
        }

        return result;
    }

    /**
     * Literal data takes precedence. Without it, the formula in the row's slot is written as a
     * multi-level string reference when it spans a block, a strRef for text data, and a numRef
     * otherwise. No formula writes no element.
     */
    private void writeDimension(SeriesFormat cs, String name, int subKind, String writeNumbers, XmlWriter xmlWriter) {
        int rowIndex = cs.getIndex();
        if (!this.writeLiteralData(cs, name, rowIndex, subKind, writeNumbers, xmlWriter)) {
            Worksheet at = (Worksheet)this.chartModel;
            String fmla = at.rowAtRaw(rowIndex).slotAt(subKind).textOf(true);
            if (fmla != null) {
                xmlWriter.startElement(name);
                if (at.spansBlock(rowIndex, subKind)) {
                    this.writeMultiLevelStrRef(fmla, xmlWriter);
                } else if (writeNumbers.equalsIgnoreCase("text")) {
                    this.writeStrRef(fmla, xmlWriter);
                } else {
                    this.writeNumRef(fmla, xmlWriter);
                }

                xmlWriter.endElement();
            }
        }

    }

    private void writeMultiLevelStrRef(String fmla, XmlWriter xmlWriter) {
        xmlWriter.startElement("c:multiLvlStrRef");
        xmlWriter.writeTextElement("c:f", XmlEscaper.escape(fmla));
        xmlWriter.endElement();
    }

    /**
     * A numeric reference carries the escaped formula and an empty c:numCache, with no cached
     * points.
     */
    private void writeNumRef(String valueRange, XmlWriter xmlWriter) {
        xmlWriter.startElement("c:numRef");
        xmlWriter.writeTextElement("c:f", XmlEscaper.escape(valueRange));
        xmlWriter.startElement("c:numCache");
        xmlWriter.endElement();
        xmlWriter.endElement();
    }

    /**
     * Writes inline data when the worksheet has a grid for this row and sub-kind. It returns
     * false, so the caller falls back to a formula, only when no grid exists.
     */
    private boolean writeLiteralData(SeriesFormat cs, String seriesDataType, int rowIndex, int subKind, String writeNumbers, XmlWriter xmlWriter) {
        Worksheet at = (Worksheet)this.chartModel;
        CellGrid database = at.richTextAt(rowIndex, subKind);
        if (database != null) {
            xmlWriter.startElement(seriesDataType);
            String literalKind = "c:strLit";
            // "numeric" data gives c:numLit and any other kind gives c:strLit.
            if (writeNumbers.equalsIgnoreCase("numeric")) {
                literalKind = "c:numLit";
            }

            xmlWriter.startElement(literalKind);
            // ptCount is the grid width, but points exist only up to the length of row 0. For
            // example, width 5 with 3 cells gives ptCount 5 and points 0 to 2.
            int n = database.getWidth();
            xmlWriter.writeElement("c:ptCount", "val", String.valueOf(n));

            for(int i = 0; i < n; ++i) {
                if (i < database.cells[0].length) {
                    xmlWriter.startElement("c:pt");
                    xmlWriter.writeIntAttribute("idx", i);
                    xmlWriter.startElement("c:v");
                    CellValue cv = database.cells[0][i];
                    // Numbers are written in Java's default double form, so 3 becomes "3.0". Text
                    // is formatted with the worksheet's format context and escaped, and any other
                    // kind leaves c:v empty.
                    if (writeNumbers.equalsIgnoreCase("numeric")) {
                        double raw = cv.rawNumber();
                        xmlWriter.writeText(String.valueOf(raw));
                    } else if (writeNumbers.equalsIgnoreCase("text")) {
                        TextBuffer textBuffer = new TextBuffer();
                        cv.fillText(textBuffer, at.getFormatContext());
                        String fmla = XmlEscaper.escape(textBuffer.toString());
                        xmlWriter.writeText(fmla);
                    }

                    xmlWriter.endElement();
                    xmlWriter.endElement();
                }
            }

            xmlWriter.endElement();
            xmlWriter.endElement();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Rotations and height percent are always written. Depth percent is left out only for
     * right-angle axes at 100, and right-angle axes write rAngAx where the others write
     * perspective.
     */
    private void writeView3D(com.mirafen.chart.View3D depthAxis, XmlWriter xmlWriter) {
        com.mirafen.chart.View3DSettings view3DProperties = depthAxis.getSettings((CellAnchor)null);
        xmlWriter.startElement("c:view3D");
        boolean autoscale = view3DProperties.isRightAngleAxes();
        xmlWriter.writeElement("c:rotX", "val", String.valueOf(view3DProperties.getRotationX()));
        xmlWriter.writeElement("c:hPercent", "val", String.valueOf(view3DProperties.getHeightPercent()));
        xmlWriter.writeElement("c:rotY", "val", String.valueOf(view3DProperties.getRotationY()));
        int depth = view3DProperties.getDepthPercent();
        if (!autoscale || depth != 100) {
            xmlWriter.writeElement("c:depthPercent", "val", String.valueOf(depth));
        }

        if (autoscale) {
            xmlWriter.writeElement("c:rAngAx", "val", "1");
        } else {
            xmlWriter.writeElement("c:perspective", "val", String.valueOf(view3DProperties.getPerspective()));
        }

        xmlWriter.endElement();
    }

    /**
     * Up-down bars are written only for 2D groups that have them, with the gap width fixed at 150
     * and up bars before down bars.
     */
    private void writeUpDownBars(ChartGroup chart, XmlWriter xmlWriter) {
        if (!chart.is3D()) {
            if (chart.hasUpDownBars()) {
                xmlWriter.startElement("c:upDownBars");
                xmlWriter.writeElement("c:gapWidth", "val", "150");
                this.writeUpBars(chart, xmlWriter);
                this.writeDownBars(chart, xmlWriter);
                xmlWriter.endElement();
            }
        }
    }

    /**
     * Called only after hasUpDownBars is checked, so a group without bars throws an AssertionError
     * here.
     */
    private void writeUpBars(ChartGroup chart, XmlWriter xmlWriter) {
        if (!chart.hasUpDownBars()) {
            throw new AssertionError();
        } else {
            xmlWriter.startElement("c:upBars");
            ChartDataPoint upBars = (ChartDataPoint)chart.getUpBars();
            this.writeShapeProperties(upBars, xmlWriter);
            xmlWriter.endElement();
        }
    }

    private void writeDownBars(ChartGroup chart, XmlWriter xmlWriter) {
        if (!chart.hasUpDownBars()) {
            throw new AssertionError();
        } else {
            xmlWriter.startElement("c:downBars");
            ChartDataPoint downBars = (ChartDataPoint)chart.getDownBars();
            this.writeShapeProperties(downBars, xmlWriter);
            xmlWriter.endElement();
        }
    }

    /**
     * Line and area groups have no clustered option: stacked and percent give percentStacked,
     * stacked alone gives stacked, and anything else gives standard.
     */
    private void writeGrouping(ChartGroup chart, XmlWriter xmlWriter) {
        String grouping;
        if (chart.isStacked()) {
            if (chart.isPercentStacked()) {
                grouping = "percentStacked";
            } else {
                grouping = "stacked";
            }
        } else {
            grouping = "standard";
        }

        xmlWriter.writeElement("c:grouping", "val", grouping);
    }

    /**
     * Writes shape properties with no automatic fill or line colour, so automatic fills are left
     * out and automatic lines are written black.
     */
    private void writeShapeProperties(ShapeFormat shapeProperties, XmlWriter xmlWriter) {
        this.writeShapeProperties(shapeProperties, null, null, xmlWriter);
    }

    /** autoFill and autoLine, when given, are the colours written for an automatic fill and line. */
    private void writeShapeProperties(ShapeFormat shapeProperties, PaletteColor autoFill, PaletteColor autoLine, XmlWriter xmlWriter) {
        boolean hasFill = shapeProperties.hasFill() && (!shapeProperties.getFill().isAutomatic() || autoFill != null);
        boolean hasOwnLine = shapeProperties.hasLine() && !shapeProperties.getLine().isAutomatic();
        // c:spPr opens only when the fill or the line is present and not automatic, or autoFill
        // colours an automatic fill. Once it is open, an automatic fill or line that is present is
        // still written.
        if (hasFill || hasOwnLine) {
            xmlWriter.startElement("c:spPr");
            if (hasFill && autoFill != null && shapeProperties.getFill().isAutomatic()) {
                this.writeSolidFill(autoFill, xmlWriter);
            } else if (shapeProperties.hasFill()) {
                this.writeFillProperties(shapeProperties.getFill(), xmlWriter);
            }

            if (shapeProperties.hasLine()) {
                this.writeLineStyle(shapeProperties.getLine(), autoLine, xmlWriter);
            }

            // Raw effect, scene and 3D-shape fragments stored in the line's attribute map are
            // copied in that fixed order. The generated shadow is used only when the map is
            // completely empty.
            HashMap map = shapeProperties.getLine().getAttributes();
            String[] keys = new String[]{"a:effectLst", "a:scene3d", "a:sp3d"};

            for(int i = 0; i < keys.length; ++i) {
                String key = keys[i];
                if (map.containsKey(key)) {
                    xmlWriter.writeContent((String)map.get(key), true);
                }
            }

            if (map.isEmpty()) {
                this.writeEffects(shapeProperties, xmlWriter);
            }

            xmlWriter.endElement();
        }

    }

    /**
     * A shape with a shadow writes its stored effects fragment when there is one. Otherwise it
     * writes a fixed black outer shadow with these distance, direction and alignment values.
     */
    private void writeEffects(ShapeFormat shapeProperties, XmlWriter xmlWriter) {
        boolean hasShadow = shapeProperties.hasShadow();
        if (hasShadow) {
            String effectsXml = shapeProperties.getEffectsXml();
            if (effectsXml != null) {
                xmlWriter.writeContent(effectsXml, true);
            } else {
                xmlWriter.startElement("a:effectLst");
                xmlWriter.startElement("a:outerShdw");
                xmlWriter.writeStringAttribute("dist", "35921");
                xmlWriter.writeStringAttribute("dir", "2700000");
                xmlWriter.writeStringAttribute("algn", "br");
                xmlWriter.writeElement("a:srgbClr", "val", "000000");
                xmlWriter.endElement();
                xmlWriter.endElement();
            }
        }

    }

    /**
     * Picture fills become an a:blipFill that stretches the image. Other fills are skipped when
     * automatic and solid, and are written as a solid, pattern, gradient or no fill.
     */
    private void writeFillProperties(FillFormat backgroundFill, XmlWriter xmlWriter) {
        if (backgroundFill.isPicture()) {
            Relationships relationships = this.chartDocument.getEnvironment().imageRels;
            ImageData image = backgroundFill.getImage();
            String imagePartName = this.imageRegistry.imageName(image.index);
            String nextId = relationships.nextId();
            // Every call adds a fresh relationship with the next id to "/" plus the image part
            // name. The same image used twice gets two relationships.
            relationships.addWithId(nextId, new Relationship("/" + imagePartName, "http://schemas.openxmlformats.org/officeDocument/2006/relationships/image", nextId));
            xmlWriter.startElement("a:blipFill");
            xmlWriter.startElement("a:blip");
            xmlWriter.writeStringAttribute("xmlns:r", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");
            xmlWriter.writeStringAttribute("r:embed", nextId);
            xmlWriter.endElement();
            xmlWriter.startElement("a:stretch");
            xmlWriter.startElement("a:fillRect");
            xmlWriter.endElement();
            xmlWriter.endElement();
            xmlWriter.endElement();
        } else if (!backgroundFill.isAutomatic() || !backgroundFill.isSolid()) {
            if (backgroundFill.isSolid()) {
                this.writeFillPaint(backgroundFill, xmlWriter);
            } else if (backgroundFill.isPattern()) {
                this.writePatternFill(backgroundFill, xmlWriter);
            } else if (backgroundFill.isGradient()) {
                GradientFill gradientFill = backgroundFill.getGradient();
                // A gradient fill with no gradient object writes nothing inside c:spPr.
                if (gradientFill != null) {
                    GradientFillWriter gradientFillWriter = new GradientFillWriter();
                    gradientFillWriter.write(xmlWriter, gradientFill);
                }
            } else if (backgroundFill.isNoFill()) {
                this.writeNoFill(xmlWriter);
            }
        }

    }

    private void writeNoFill(XmlWriter xmlWriter) {
        xmlWriter.startElement("a:noFill");
        xmlWriter.endElement();
    }

    /**
     * A stored raw fill fragment is used as it is. Otherwise the foreground colour is written with
     * an alpha derived from the transparency.
     */
    protected void writeFillPaint(FillFormat fillFormat, XmlWriter xmlWriter) {
        String p = fillFormat.getFillXml();
        if (p != null) {
            xmlWriter.writeContent(p, true);
        } else {
            PaletteColor foreground = fillFormat.getForeground();
            double n = 1.0 - fillFormat.getTransparency();
            this.writeSolidFillAlpha(foreground, n, xmlWriter);
        }

    }

    /**
     * A TransformColor writes its own colour element. Any other colour becomes an srgbClr from its
     * palette index or its RGB value, resolved through colorHex.
     */
    protected void writeSolidFill(PaletteColor paletteColor, XmlWriter xmlWriter) {
        xmlWriter.startElement("a:solidFill");
        if (paletteColor instanceof TransformColor) {
            TransformColor themeColor = (TransformColor)paletteColor;
            themeColor.writeTo(xmlWriter);
        } else {
            xmlWriter.startElement("a:srgbClr");
            if (paletteColor.isIndexOnly()) {
                xmlWriter.writeStringAttribute("val", this.colorHex(paletteColor.getIndex()));
            } else {
                xmlWriter.writeStringAttribute("val", this.colorHex(paletteColor.getRgb()));
            }

            xmlWriter.endElement();
        }

        xmlWriter.endElement();
    }

    protected void writeSolidFillAlpha(PaletteColor paletteColor, double n, XmlWriter xmlWriter) {
        xmlWriter.startElement("a:solidFill");
        if (paletteColor instanceof TransformColor) {
            TransformColor themeColor = (TransformColor)paletteColor;
            themeColor.writeTo(xmlWriter);
        } else {
            // Alpha is the opacity in thousandths of a percent. For example, transparency 0.25
            // gives (1 - 0.25) * 100000 = 75000, and the cast drops any fraction.
            int percent = (int)(n * 100000.0);
            xmlWriter.startElement("a:srgbClr");
            if (paletteColor.isIndexOnly()) {
                xmlWriter.writeStringAttribute("val", this.colorHex(paletteColor.getIndex()));
            } else {
                xmlWriter.writeStringAttribute("val", this.colorHex(paletteColor.getRgb()));
            }

            xmlWriter.startElement("a:alpha");
            xmlWriter.writeIntAttribute("val", percent);
            xmlWriter.endElement();
            xmlWriter.endElement();
        }

        xmlWriter.endElement();
    }

    /**
     * Same colour rules as writeSolidFill, wrapped in the element named by property, such as
     * a:fgClr or a:bgClr.
     */
    private void writeColorElement(String property, PaletteColor paletteColor, XmlWriter xmlWriter) {
        xmlWriter.startElement(property);
        if (paletteColor instanceof TransformColor) {
            TransformColor themeColor = (TransformColor)paletteColor;
            themeColor.writeTo(xmlWriter);
        } else {
            xmlWriter.startElement("a:srgbClr");
            if (paletteColor.isIndexOnly()) {
                xmlWriter.writeStringAttribute("val", this.colorHex(paletteColor.getIndex()));
            } else {
                xmlWriter.writeStringAttribute("val", this.colorHex(paletteColor.getRgb()));
            }

            xmlWriter.endElement();
        }

        xmlWriter.endElement();
    }

    /**
     * The colour is resolved through the chart's palette, then masked to its low 24 bits and
     * padded to six hex digits. For example, 0xFF336699 gives "336699" and 0x0000FF gives
     * "0000FF".
     */
    private String colorHex(int color) {
        int rgbColor = this.chartDocument.getPalette().resolve(color);
        rgbColor &= 16777215;
        TextBuffer textBuffer = new TextBuffer();
        textBuffer.appendHexPadded(rgbColor, 6);
        return textBuffer.toString();
    }

    /**
     * Writes a pattern preset with its foreground and background colours, in that order.
     */
    private void writePatternFill(FillFormat fillProperties, XmlWriter xmlWriter) {
        xmlWriter.startElement("a:pattFill");
        xmlWriter.writeStringAttribute("prst", this.patternPresetName(fillProperties.getPattern()));
        this.writeColorElement("a:fgClr", fillProperties.getForeground(), xmlWriter);
        this.writeColorElement("a:bgClr", fillProperties.getBackground(), xmlWriter);
        xmlWriter.endElement();
    }

    /**
     * Maps pattern codes 0 to 47 to DrawingML preset names, and any other code returns null.
     */
    private String patternPresetName(int num) {
        String result = null;
        switch(num) {
            case 0:
                result = "pct5";
                break;
            case 1:
                result = "pct50";
                break;
            case 2:
                result = "ltDnDiag";
                break;
            case 3:
                result = "vert";
                break;
            case 4:
                result = "dashDnDiag";
                break;
            case 5:
                result = "zigZag";
                break;
            case 6:
                result = "divot";
                break;
            case 7:
                result = "smGrid";
                break;
            case 8:
                result = "pct10";
                break;
            case 9:
                result = "pct60";
                break;
            case 10:
                result = "ltUpDiag";
                break;
            case 11:
                result = "horz";
                break;
            case 12:
                result = "dashUpDiag";
                break;
            case 13:
                result = "wave";
                break;
            case 14:
                result = "dotGrid";
                break;
            case 15:
                result = "lgGrid";
                break;
            case 16:
                result = "pct20";
                break;
            case 17:
                result = "pct70";
                break;
            case 18:
                result = "dkDnDiag";
                break;
            case 19:
                result = "narVert";
                break;
            case 20:
                result = "dashHorz";
                break;
            case 21:
                result = "diagBrick";
                break;
            case 22:
                result = "dotDmnd";
                break;
            case 23:
                result = "smCheck";
                break;
            case 24:
                result = "pct25";
                break;
            case 25:
                result = "pct75";
                break;
            case 26:
                result = "dkUpDiag";
                break;
            case 27:
                result = "narHorz";
                break;
            case 28:
                result = "dashVert";
                break;
            case 29:
                result = "horzBrick";
                break;
            case 30:
                result = "shingle";
                break;
            case 31:
                result = "lgCheck";
                break;
            case 32:
                result = "pct30";
                break;
            case 33:
                result = "pct80";
                break;
            case 34:
                result = "wdDnDiag";
                break;
            case 35:
                result = "dkVert";
                break;
            case 36:
                result = "smConfetti";
                break;
            case 37:
                result = "weave";
                break;
            case 38:
                result = "trellis";
                break;
            case 39:
                result = "openDmnd";
                break;
            case 40:
                result = "pct40";
                break;
            case 41:
                result = "pct90";
                break;
            case 42:
                result = "wdUpDiag";
                break;
            case 43:
                result = "dkHorz";
                break;
            case 44:
                result = "lgConfetti";
                break;
            case 45:
                result = "plaid";
                break;
            case 46:
                result = "sphere";
                break;
            case 47:
                result = "solidDmnd";
        }

        return result;
    }

    /**
     * A non-automatic line writes its width when the width is not zero, copies the cap, cmpd and
     * algn attributes from the line's map, then the fill, dash and round join.
     */
    private void writeLineStyle(LineFormat lineStyle, PaletteColor autoLine, XmlWriter xmlWriter) {
        if (!lineStyle.isAutomatic()) {
            xmlWriter.startElement("a:ln");
            int width = lineStyle.getWidth();
            if (width != 0) {
                xmlWriter.writeIntAttribute("w", lineStyle.getWidth());
            }

            HashMap map = lineStyle.getAttributes();
            String[] attributeNames = new String[]{"cap", "cmpd", "algn"};

            for(int i = 0; i < attributeNames.length; ++i) {
                String attr = attributeNames[i];
                if (map.containsKey(attr)) {
                    xmlWriter.writeStringAttribute(attr, (String)map.get(attr));
                }
            }

            boolean flag = width == 0;
            // A system-coloured line writes a windowText fill only when its width is 0, and writes
            // no fill otherwise. A "none" line writes a:noFill and no dash.
            if (!lineStyle.usesSystemColor()) {
                if (lineStyle.isNone()) {
                    this.writeNoFill(xmlWriter);
                } else {
                    if (!lineStyle.isAutomatic()) {
                        // A stored raw line fragment replaces the generated solid fill, and the
                        // preset dash is written after either one.
                        String lineRef = lineStyle.getLineXml();
                        if (lineRef != null) {
                            xmlWriter.writeContent(lineRef, true);
                        } else {
                            this.writeSolidFill(lineStyle.getColor(), xmlWriter);
                        }
                    }

                    short dashStyle = (short)lineStyle.getX();
                    xmlWriter.startElement("a:prstDash");
                    xmlWriter.writeStringAttribute("val", this.dashStyleName(dashStyle));
                    xmlWriter.endElement();
                }
            } else if (flag) {
                xmlWriter.startElement("a:solidFill");
                xmlWriter.startElement("a:sysClr");
                xmlWriter.writeStringAttribute("val", "windowText");
                xmlWriter.writeStringAttribute("lastClr", "000000");
                xmlWriter.endElement();
                xmlWriter.endElement();
            }

            if (lineStyle.isRound()) {
                xmlWriter.startElement("a:round");
                xmlWriter.endElement();
            }

            xmlWriter.endElement();
        } else {
            // An automatic line is written as a fixed thin, solid line rather than left out: black,
            // or autoLine when given.
            xmlWriter.startElement("a:ln");
            // 9525 EMU is 0.75 pt, at 12700 EMU per point.
            xmlWriter.writeIntAttribute("w", 9525);
            xmlWriter.startElement("a:solidFill");
            xmlWriter.startElement("a:srgbClr");
            xmlWriter.writeStringAttribute("val", autoLine == null ? "000000" : this.colorHex(autoLine.value()));
            xmlWriter.endElement();
            xmlWriter.endElement();
            xmlWriter.startElement("a:prstDash");
            xmlWriter.writeStringAttribute("val", "solid");
            xmlWriter.endElement();
            xmlWriter.endElement();
        }

    }

    /**
     * Maps a dash code: 2 dot, 3 sysDash, 4 dash, 5 dashDot, 6 lgDash, 7 lgDashDot, 8
     * lgDashDotDot, 9 sysDashDotDot, and any other code solid.
     */
    private String dashStyleName(int num) {
        String result = "solid";
        switch(num) {
            case 2:
                result = "dot";
                break;
            case 3:
                result = "sysDash";
                break;
            case 4:
                result = "dash";
                break;
            case 5:
                result = "dashDot";
                break;
            case 6:
                result = "lgDash";
                break;
            case 7:
                result = "lgDashDot";
                break;
            case 8:
                result = "lgDashDotDot";
                break;
            case 9:
                result = "sysDashDotDot";
        }

        return result;
    }

    /**
     * Axis slot numbers shared by axisId, writeAxis, axisPosName and writeCrossing. Each of those
     * methods compares against these values.
     */
    static int xAxisIndex = 0;
    static int yAxisIndex = 1;
    static int zAxisIndex = 2;

    /**
     * Wraps the object's fill format and alignment in a CellBinding and writes them as c:spPr,
     * with no automatic colours.
     */
    private void writeLabelFont(DrawingObject layout, XmlWriter xmlWriter) {
        CellBinding cellBinding = new CellBinding(null, layout.getFillFormat(), layout.getAlignment());
        this.writeShapeProperties(cellBinding, xmlWriter);
    }

    /**
     * Same as writeLabelFont, but takes the alignment separately, so an axis can pair its label
     * format's fill with its own alignment.
     */
    private void writeAxisLabelFont(DrawingObject layout, CellAlignment alignment, XmlWriter xmlWriter) {
        CellBinding cellBinding = new CellBinding(null, layout.getFillFormat(), alignment);
        this.writeShapeProperties(cellBinding, xmlWriter);
    }
}
