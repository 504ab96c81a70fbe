package com.mirafen.sheet;

import com.mirafen.CellException;
import com.mirafen.chart.CellAlignment;
import com.mirafen.chart.Axis;
import com.mirafen.chart.AxisUnits;
import com.mirafen.chart.BoundedShape;
import com.mirafen.chart.CategoryAxis;
import com.mirafen.chart.CellAnchor;
import com.mirafen.chart.CellBinding;
import com.mirafen.chart.CellLabelled;
import com.mirafen.chart.CellRange;
import com.mirafen.chart.CellRows;
import com.mirafen.chart.CellTextSource;
import com.mirafen.chart.ChartAction;
import com.mirafen.chart.ChartGroup;
import com.mirafen.chart.ChartSeries;
import com.mirafen.chart.ChartTitle;
import com.mirafen.chart.ColumnData;
import com.mirafen.chart.CrossSettings;
import com.mirafen.chart.DataLabel;
import com.mirafen.chart.DateAxis;
import com.mirafen.chart.DrawingObject;
import com.mirafen.chart.ErrorBarValues;
import com.mirafen.chart.ErrorBars;
import com.mirafen.chart.Legend;
import com.mirafen.chart.LegendEntries;
import com.mirafen.chart.LegendText;
import com.mirafen.chart.MarkerStyle;
import com.mirafen.chart.PageBase;
import com.mirafen.chart.PrintOptions;
import com.mirafen.chart.PlotArea;
import com.mirafen.chart.UpDownBar;
import com.mirafen.chart.ValueAxis;
import com.mirafen.chart.View3D;
import com.mirafen.chart.View3DSettings;
import com.mirafen.chart.Wall;
import com.mirafen.chart.XmlWrapper;
import com.mirafen.drawing.ImageData;
import com.mirafen.drawing.ShapeFormat;
import com.mirafen.core.CellGrid;
import com.mirafen.core.CellValue;
import com.mirafen.core.Criteria;
import com.mirafen.formula.Parser;
import com.mirafen.core.TextBuffer;
import com.mirafen.opc.PartSource;
import com.mirafen.opc.Relationship;
import com.mirafen.opc.Relationships;
import com.mirafen.opc.XmlUtils;
import com.mirafen.border.ColorTransform;
import com.mirafen.format.FillFormat;
import com.mirafen.format.LineFormat;
import com.mirafen.border.PaletteColor;
import com.mirafen.border.TextStyle;
import com.mirafen.border.TransformColor;
import com.mirafen.border.color.ColorParser;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ChartReader {

    /**
     * Per-series bookkeeping that readSeries returns to readChartGroupBody next to the CellRows it
     * created. flagged records that the c:ser had its own c:shape, which stops the group's c:shape
     * from being applied over it; cleared records that the series had its own c:dLbls.
     */
    private class SeriesState {

        private final CellRows series;
        private boolean cleared = false;
        private boolean flagged = false;

        void markCleared() {
            this.cleared = true;
        }

        void markFlagged() {
            this.flagged = true;
        }

        boolean isFlagged() {
            return this.flagged;
        }

        CellRows getSeries() {
            return this.series;
        }

        SeriesState(CellRows series) {
            this.series = series;
        }
    }
    /**
     * Worksheet that receives series formulas, cached values, the chart title and axis titles;
     * readChartSpace sets it from the BookContext before any child is read, and every reader below
     * relies on that having happened.
     */
    Worksheet chart;
    /**
     * Series by display position. A series with an acceptable c:order is stored at that index,
     * growing the vector with null gaps; one without is appended when its c:ser is done.
     * readPlotArea then hands each non-null slot's index to setOrder. Example: series A with order
     * 1, then B with order 0, gives [null, A] and then [B, A], so A gets order 1 and B order 0.
     */
    private final Vector seriesOrder = new Vector();
    /**
     * Running chart type: -1 until readChartGroup sees the first group, then that group's type, 5
     * once groups of different types are mixed, and 4 when readChartGroupBody finds horizontal
     * bars on a chart still at 0; readPlotArea passes the final value to setChartType.
     */
    private short chartType = -1;
    /**
     * Distinct axis groups, the CellRange behind each group's first c:axId, in the order first
     * seen. readPlotArea sends a group with an unregistered first axis id to the secondary axis
     * group once this list is non-empty, and assigns these groups slots 0 or 1 when no pie-like
     * group was read.
     */
    private ArrayList chartGroups = new ArrayList();
    /**
     * Maps the decimal text of each c:axId read on a chart group to the Axis it stands for;
     * readAxis and the axis-group choice in readPlotArea look ids up here, so chart groups must be
     * read before the axis elements that name them.
     */
    private final HashMap axesById = new HashMap();
    /**
     * BookContext given to readChart; supplies the chart model, the chart object and its image
     * relationships.
     */
    private BookContext drawingContext;
    /**
     * Workbook behind the book's model: source of the default font for createTextProps, of the
     * image store in readBlipFill and of color resolution in readColor.
     */
    private Workbook fontContext;
    /**
     * Drawing state given to readChart, used for its formula resolver and for reading image part
     * bytes.
     */
    private DrawingState packageReader;
    /**
     * Relationship ids of blip fills met during the read; created on first use by readBlipFill and
     * emptied by readChart once they are registered.
     */
    private List<String> pendingImageIds;

    public ChartReader() {
    }

    /**
     * Entry point. The collaborators are stored first because every reader below takes them from
     * fields; the chart part's relationships are then placed on the chart as imageRels, where
     * readUserShapes and readBlipFill look up r:id and r:embed values, before the part is parsed
     * and its root read. Any Exception is printed and swallowed, so a failure part way leaves the
     * chart with whatever was read up to that point; an Error such as the AssertionError from
     * readAxis is not caught here.
     */
    public void readChart(DrawingState state, BookContext bk, PartSource source, String partName) {
        try {
            packageReader = state;
            drawingContext = bk;
            // Must be set before readChartSpace, since createTextProps and readColor use it.
            fontContext = Cell.of(drawingContext.model.getSource()).getWorkbook();
            // The normalized part name is what readRelationships takes to find this part's
            // relationships.
            String chartDir = PathUtil.normalize(partName);
            Relationships rels = DrawingState.readRelationships(source, chartDir);
            drawingContext.getChart().imageRels = rels;
            Document document = XmlUtils.parseDocument(source.getPart(partName));
            // A part that does not parse to a document reads nothing; imageRels stays set.
            if (document == null) {
                return;
            }
            Element root = document.getDocumentElement();
            readChartSpace(root, bk, source, partName);
            // Register the image relationship ids collected while reading the chart
            if (pendingImageIds != null && rels != null) {
                // Each pending id whose relationship exists in rels is added again under the same
                // id with addWithId; ids with no relationship there are passed over.
                for (String id : pendingImageIds) {
                    if (rels.getRelationship(id) != null) rels.addWithId(id, rels.getRelationship(id));
                }
                // Emptied so ids from this chart are not registered again by a later call on the
                // same instance.
                pendingImageIds.clear();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the chartSpace root in a fixed order: rounded corners and style onto the BookContext,
     * pivot source and alternate content kept as XML, chart-wide text properties, the c:chart
     * element with title, plot area and legend, then the whole element as raw text, the chart area
     * fill, user shapes and the extension list.
     */
    private void readChartSpace(Element chartSpace, BookContext bk, PartSource source, String partName) throws CellException {
        // Set before anything else because readChartElements, readSeries and the axis readers
        // write to this worksheet.
        chart = bk.getWorksheet();
        Element roundedCornersElement = XmlUtils.getChildElement(chartSpace, "c:roundedCorners");
        // Only a c:roundedCorners with a val attribute changes the BookContext; otherwise the
        // value it already holds stays.
        if (roundedCornersElement != null && XmlUtils.hasAttribute(roundedCornersElement, "val")) {
            bk.roundedCorners = XmlUtils.getBooleanAttribute(roundedCornersElement, "val");
        }
        Element styleElement = XmlUtils.getChildElement(chartSpace, "c:style");
        if (styleElement != null && XmlUtils.hasAttribute(styleElement, "val")) {
            bk.setStyle(XmlUtils.getIntegerAttribute(styleElement, "val"));
        }
        // Both helpers accept a null element and then do nothing, so charts without these children
        // pass through.
        readPivotSource(bk, XmlUtils.getChildElement(chartSpace, "c:pivotSource"));
        readRawXml(bk, XmlUtils.getChildElement(chartSpace, "mc:AlternateContent"));
        Element txPr = XmlUtils.getChildElement(chartSpace, "c:txPr");
        if (txPr != null) {
            // The chart-wide text properties are read into a freshly created drawing with a 10
            // point default, which createTextProps stores as 10 × 20 = 200, and into the chart
            // model's text label for a null anchor.
            DrawingObject formatObj = drawingContext.chartModel.createDrawing();
            TextStyle style = createTextProps(formatObj, 10);
            readTextProperties(formatObj, style, bk.chartModel.getTextLabel((CellAnchor) null), txPr);
        }
        readChartElements(bk, XmlUtils.getChildElement(chartSpace, "c:chart"));
        // The whole chartSpace element, children included, is serialized into the chart's
        // XmlWrapper.
        readRawText(bk.getChart().getWrapper(), chartSpace);
        // The chart area's own c:spPr, read after readShapeFill sets defaults on the binding.
        readShapeFill(bk.getChart().drawing, chartSpace);
        readUserShapes(bk, chartSpace, source, partName);
        readExtLst(bk, chartSpace, source, partName);
    }

    /**
     * Keeps the mc:AlternateContent element as raw XML on the chart. After serializing, each
     * occurrence of the default namespace declaration held in namespaceStr is cut out; the search
     * restarts from the beginning after every cut, so all occurrences go, and the loop ends when
     * indexOf returns -1.
     */
    private void readRawXml(BookContext bk, Element element) {
        if (element != null) {
            String s = serializeElement(element);
            String namespaceStr = "xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\"";
            int namespacePos = s.indexOf(namespaceStr);
            while (namespacePos != -1) {
                s = s.substring(0, namespacePos) + s.substring(namespacePos + namespaceStr.length());
                namespacePos = s.indexOf(namespaceStr);
            }
            bk.getChart().setRawXml(s);
        }
    }

    /**
     * Follows c:userShapes to the separate drawing part of shapes placed over the chart. The r:id
     * is looked up in the chart's imageRels, its target resolved to a part path and that part
     * parsed; its relationships become the chart's userShapeRels and feed the picture lookup for
     * both relative and absolute size anchors. No c:userShapes, or a null resolved path, reads
     * nothing, and any exception while parsing or reading the part is printed and swallowed.
     */
    private void readUserShapes(BookContext bk, Element chartSpace, PartSource source, String partName) throws CellException {
        Element userShapesElement = XmlUtils.getChildElement(chartSpace, "c:userShapes");
        if (userShapesElement == null) {
            return;
        }
        String userRelId = XmlUtils.getAttribute(userShapesElement, "r:id");
        PathUtil.normalize(partName);
        Relationship userRel = drawingContext.getChart().imageRels.getRelationship(userRelId);
        String raw = userRel.getTarget();
        String resolvedPath = TargetResolver.resolve(raw);
        String userDir = PathUtil.normalize(resolvedPath);

        if (resolvedPath == null) {
            return;
        }
        try {
            Document userDoc = XmlUtils.parseDocument(source.getPart(resolvedPath));
            if (userDoc == null) {
                return;
            }
            Relationships rels = DrawingState.readRelationships(source, userDir);
            // Stored on the chart even when null, replacing whatever an earlier read left there.
            drawingContext.getChart().userShapeRels = rels;
            Hashtable relMap;
            // Without relationships an empty table is used for the anchor lookups.
            if (rels != null) {
                relMap = rels.getRelationships();
            } else {
                relMap = new Hashtable();
            }
            Element docElement = userDoc.getDocumentElement();
            // Relative-size anchors are read before absolute-size ones; both store into the same
            // images map.
            readUserShapeAnchors(XmlUtils.getChildElements(docElement, "cdr:relSizeAnchor"), relMap);
            readUserShapeAnchors(XmlUtils.getChildElements(docElement, "cdr:absSizeAnchor"), relMap);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps the chart space's c:extLst verbatim as serialized XML in extensionXml; nothing inside
     * it is interpreted. With no c:extLst the field is left as it was.
     */
    private void readExtLst(BookContext bk, Element chartSpace, PartSource source, String partName) throws CellException {
        Element extLstElement = XmlUtils.getChildElement(chartSpace, "c:extLst");
        if (extLstElement == null) {
            return;
        } else {
            bk.getChart().extensionXml = serializeElement(extLstElement);
            return;
        }
    }

    /**
     * Registers the pictures of user-shape anchors. Each anchor must hold cdr:pic, then
     * cdr:blipFill, then a:blip; an anchor missing a level, or a blip without r:embed, is skipped.
     * The relationship named by r:embed is put into the chart's images under "UserShape" followed
     * by the relationship's id, so an id rId4 gives the key UserShaperId4.
     */
    private void readUserShapeAnchors(NodeList anchors, Hashtable relMap) {
        for (int i = 0; i < anchors.getLength(); i++) {
            Node node = anchors.item(i);
            if (!(node instanceof Element)) {
                continue;
            }
            Element anchor = (Element) node;
            Element pic = XmlUtils.getChildElement(anchor, "cdr:pic");
            if (pic == null) {
                continue;
            }
            Element blipFill = XmlUtils.getChildElement(pic, "cdr:blipFill");
            if (blipFill == null) {
                continue;
            }
            Element blip = XmlUtils.getChildElement(blipFill, "a:blip");
            if (blip != null && XmlUtils.hasAttribute(blip, "r:embed")) {
                Relationship rel = (Relationship) relMap.get(XmlUtils.getAttribute(blip, "r:embed"));
                rel.getTarget();
                drawingContext.getChart().images.put("UserShape" + rel.getId(), rel);
            }
        }
    }

    /**
     * Serializes the element and stores the XML text in the wrapper; a null element leaves the
     * wrapper untouched.
     */
    private void readRawText(XmlWrapper wrapper, Element element) throws CellException {
        if (element == null) {
            return;
        }
        String s = serializeElement(element);
        wrapper.setXml(s);
    }

    /**
     * Keeps c:pivotSource as serialized XML on the chart; an absent element sets nothing.
     */
    private void readPivotSource(BookContext bk, Element element) throws CellException {
        if (element == null) {
            return;
        }
        String s = serializeElement(element);
        bk.getChart().setPivotSource(s);

    }

    /**
     * Keeps c:pivotFmts the same way, as the chart's pivot formats.
     */
    private void readPivotFormats(BookContext bk, Element element) throws CellException {
        if (element == null) {
            return;
        }
        String s = serializeElement(element);
        bk.getChart().setPivotFormats(s);

    }

    /**
     * Reads the children of c:chart in a fixed order: pivot formats, deleted auto title, title,
     * plot area, legend, plot-visible-only, blank display, labels over maximum, 3-D view, back
     * wall and floor. Each setting after the plot area changes the model only when its element is
     * present.
     */
    private void readChartElements(BookContext bk, Element chartParent) throws CellException {
        Element elem = XmlUtils.getChildElement(chartParent, "c:pivotFmts");
        if (elem != null) {
            readPivotFormats(bk, elem);
        }
        Element autoTitleDeleted = XmlUtils.getChildElement(chartParent, "c:autoTitleDeleted");
        // Read as an integer: a non-zero val removes the automatic title from the worksheet.
        if (autoTitleDeleted != null && XmlUtils.getIntegerAttribute(autoTitleDeleted, "val") != 0) {
            chart.deleteAutoTitle();
        }
        Element titleElement = XmlUtils.getChildElement(chartParent, "c:title");
        if (titleElement != null) {
            // The title's text source is filled by readTitle and then copied to the worksheet in
            // one of three ways below.
            ChartTitle chartTitle = bk.getChart().getTitle();
            CellTextSource source = chartTitle.getText((CellAnchor) null);
            // The chart title starts from a 14 point default, axis titles from 10 in readAxis,
            // legends and labels from 9.
            TextStyle textStyle = createTextProps(chartTitle, 14);
            readTitle(chartTitle, textStyle, source, null, titleElement);
            // A c:strRef inside c:tx leaves formula text on the source through readTextRich; when
            // present it wins and is stored resolved. A blank source goes through setEmptyTitle
            // with its text, anything else is stored as literal title text.
            String link = ((CellLabelled) source).getFormulaText();
            if (link != null) {
                chart.setTitle(packageReader.getResolver().resolveFormula(link));
            } else if (source.isBlank()) {
                chart.setEmptyTitle(source.toStringBuffer().toString());
            } else {
                chart.setTitle(source.toStringBuffer().toString());
            }
        }
        Element plotAreaElement = XmlUtils.getChildElement(chartParent, "c:plotArea");
        // Series, chart groups, axes and the data table are all read here, and the chart type is
        // applied at its end.
        readPlotArea(bk.getChart().getPlotArea(), plotAreaElement);
        Element legendElement = XmlUtils.getChildElement(chartParent, "c:legend");
        if (legendElement != null) {
            // readLegend turns the legend text visible, so a legend read here is shown.
            readLegend(bk.getChart().getLegend(), legendElement);
        } else {
            // a chart without c:legend has none
            bk.getChart().getLegend().setVisible(false);
        }
        Element plotVisOnlyElement = XmlUtils.getChildElement(chartParent, "c:plotVisOnly");
        if (plotVisOnlyElement != null) {
            bk.getChart().getOptions().setPlotVisibleOnly(XmlUtils.getBooleanAttribute(plotVisOnlyElement, "val"));
        }
        // The val goes through parseDisplayBlanks, where an unknown word gives 0 like "gap".
        Element dispBlanksElement = XmlUtils.getChildElement(chartParent, "c:dispBlanksAs");
        if (dispBlanksElement != null) {
            String s = XmlUtils.getAttribute(dispBlanksElement, "val");
            bk.getChart().getPlotArea().setDisplayBlanks(parseDisplayBlanks(s));
        }
        Element showOverMaxElement = XmlUtils.getChildElement(chartParent, "c:showDLblsOverMax");
        if (showOverMaxElement != null) {
            bk.getChart().showLabelsOverMax = XmlUtils.getBooleanAttribute(showOverMaxElement, "val");
        }
        Element view3DElement = XmlUtils.getChildElement(chartParent, "c:view3D");
        if (view3DElement != null) {
            readView3D(bk.getChart().getPlotArea().getView3D(), view3DElement);
        }
        // readShapeProps reads only the c:spPr fill and alignment of the wall, with no defaults
        // set first, unlike readShapeFill.
        Element gbElement = XmlUtils.getChildElement(chartParent, "c:backWall");
        if (gbElement != null) {
            readShapeProps(bk.getChart().getPlotArea().getBackWall(), gbElement);
        }
        Element floorElement = XmlUtils.getChildElement(chartParent, "c:floor");
        if (floorElement != null) {
            readShapeProps(bk.getChart().getPlotArea().getFloor(), floorElement);
        }

    }

    /**
     * Reads a c:title into a ChartTitle and its text source. The source is reset first so earlier
     * text does not survive; layout, overlay and text properties come next, then rich text from
     * c:tx. Without c:tx the title is marked autoText and, if s is not null, given s as its text;
     * both callers here pass null. The title's c:spPr is read last.
     */
    private void readTitle(ChartTitle title, TextStyle style, CellTextSource source, String s, Element element) {
        source.reset();
        readLayout(title, element);
        Element overlayElement = XmlUtils.getChildElement(element, "c:overlay");
        if (overlayElement != null && XmlUtils.hasAttribute(overlayElement, "val")) {
            title.overlay = XmlUtils.getBooleanAttribute(overlayElement, "val");
        }
        Element txPrElement = XmlUtils.getChildElement(element, "c:txPr");
        if (txPrElement != null) {
            readTextProperties(title, style, (CellLabelled) source, txPrElement);
        }
        Element txElement = XmlUtils.getChildElement(element, "c:tx");
        if (txElement != null) {
            readTextRich((CellLabelled) source, txElement);
        } else {
            if (s != null) {
                source.setText(s);
            }
            title.autoText = true;
        }
        readShapeFill(title, element);
    }

    /**
     * Maps c:dispBlanksAs without regard to case: gap 0, zero 1, span 2; null or any other word
     * gives 0, the same as gap.
     */
    private short parseDisplayBlanks(String s) {
        if (s != null) {
            if (s.equalsIgnoreCase("gap")) {
                return 0;
            }
            if (s.equalsIgnoreCase("zero")) {
                return 1;
            }
            if (s.equalsIgnoreCase("span")) {
                return 2;
            }
        }
        return 0;
    }

    /**
     * Reads c:printSettings, margins first and page setup second; without c:printSettings nothing
     * changes.
     */
    private void readPageSetup(PrintOptions pageSetup, Element element) throws CellException {
        Element pageSetupElem = XmlUtils.getChildElement(element, "c:printSettings");
        if (pageSetupElem == null) {
            return;
        }
        readPageMargins(pageSetup, pageSetupElem);
        readPrintSettings(pageSetup, pageSetupElem);
    }

    /**
     * Each margin is set only when its attribute is present, so absent ones keep the values
     * pageSetup already held; values are passed as read.
     */
    private void readPageMargins(PrintOptions pageSetup, Element element) {
        Element pageMarginsElement = XmlUtils.getChildElement(element, "c:pageMargins");
        if (pageMarginsElement == null) {
            return;
        }
        if (XmlUtils.hasAttribute(pageMarginsElement, "b")) {
            pageSetup.setBottomMargin(XmlUtils.getDoubleAttribute(pageMarginsElement, "b"));
        }
        if (XmlUtils.hasAttribute(pageMarginsElement, "l")) {
            pageSetup.setLeftMargin(XmlUtils.getDoubleAttribute(pageMarginsElement, "l"));
        }
        if (XmlUtils.hasAttribute(pageMarginsElement, "r")) {
            pageSetup.setRightMargin(XmlUtils.getDoubleAttribute(pageMarginsElement, "r"));
        }
        if (XmlUtils.hasAttribute(pageMarginsElement, "t")) {
            pageSetup.setTopMargin(XmlUtils.getDoubleAttribute(pageMarginsElement, "t"));
        }
        if (XmlUtils.hasAttribute(pageMarginsElement, "header")) {
            pageSetup.setHeaderMargin(XmlUtils.getDoubleAttribute(pageMarginsElement, "header"));
        }
        if (XmlUtils.hasAttribute(pageMarginsElement, "footer")) {
            pageSetup.setFooterMargin(XmlUtils.getDoubleAttribute(pageMarginsElement, "footer"));
        }
    }

    /**
     * Reads the c:pageSetup attributes one by one, each only when present. paperSize and the two
     * dpi values are narrowed to short, which keeps their low 16 bits, so 40000 would become
     * -25536.
     */
    private void readPrintSettings(PrintOptions pageSetup, Element element) throws CellException {
        Element pageSetupElement = XmlUtils.getChildElement(element, "c:pageSetup");
        if (pageSetupElement == null) {
            return;
        }
        if (XmlUtils.hasAttribute(pageSetupElement, "paperSize")) {
            pageSetup.setPaperSize((short) XmlUtils.getIntegerAttribute(pageSetupElement, "paperSize"));
        }
        if (XmlUtils.hasAttribute(pageSetupElement, "firstPageNumber")) {
            pageSetup.setFirstPageNumber(XmlUtils.getIntegerAttribute(pageSetupElement, "firstPageNumber"));
        }
        // Any orientation other than portrait, compared without case, counts as landscape;
        // "landscape" and "default" both give true.
        if (XmlUtils.hasAttribute(pageSetupElement, "orientation")) {
            pageSetup.setLandscape(!XmlUtils.getAttribute(pageSetupElement, "orientation").equalsIgnoreCase("portrait"));
        }
        if (XmlUtils.hasAttribute(pageSetupElement, "blackAndWhite")) {
            pageSetup.setBlackAndWhite(XmlUtils.getBooleanAttribute(pageSetupElement, "blackAndWhite"));
        }
        if (XmlUtils.hasAttribute(pageSetupElement, "useFirstPageNumber")) {
            pageSetup.setUseFirstPageNumber(XmlUtils.getBooleanAttribute(pageSetupElement, "useFirstPageNumber"));
        }
        if (XmlUtils.hasAttribute(pageSetupElement, "horizontalDpi")) {
            pageSetup.horizontalDpi = (short) XmlUtils.getIntegerAttribute(pageSetupElement, "horizontalDpi");
        }
        if (XmlUtils.hasAttribute(pageSetupElement, "verticalDpi")) {
            pageSetup.verticalDpi = (short) XmlUtils.getIntegerAttribute(pageSetupElement, "verticalDpi");
        }
        if (XmlUtils.hasAttribute(pageSetupElement, "copies")) {
            pageSetup.setCopies(XmlUtils.getIntegerAttribute(pageSetupElement, "copies"));
        }
    }

    /**
     * Reads c:legend. The legend text is made visible and reset, and each legend entry listener is
     * reset before any c:legendEntry is read, so entries not named in this element stay in their
     * reset state. Layout, text properties with a 9 point default, entries, position, overlay and
     * the legend's c:spPr follow in that order.
     */
    private void readLegend(Legend legend, Element element) {
        LegendText legendText = legend.getText((CellAnchor) null);
        legendText.setVisible(true);
        legendText.reset();
        // The entry list is taken once and handed to readLegendEntry, which picks entries by
        // c:idx.
        ArrayList pageListeners = legendText.getEntries();
        for (LegendEntries.PageListener pageListener : (ArrayList<LegendEntries.PageListener>) pageListeners) {
            pageListener.reset();
        }

        readLayout(legend, element);
        TextStyle textStyle = createTextProps(legend, 9);
        Element txPrElement = XmlUtils.getChildElement(element, "c:txPr");
        if (txPrElement != null) {
            readTextProperties(legend, textStyle, legendText, txPrElement);
        }
        NodeList nodelist = XmlUtils.getChildElements(element, "c:legendEntry");
        if (nodelist != null) {
            for (int i = 0; i < nodelist.getLength(); i++) {
                Element node = (Element) nodelist.item(i);
                readLegendEntry(legend, pageListeners, node);
            }

        }
        Element legendPosElement = XmlUtils.getChildElement(element, "c:legendPos");
        if (legendPosElement != null && XmlUtils.hasAttribute(legendPosElement, "val")) {
            legendText.setPosition(parseLegendPosition(XmlUtils.getAttribute(legendPosElement, "val")));
        }
        Element overlayElement = XmlUtils.getChildElement(element, "c:overlay");
        if (overlayElement != null && XmlUtils.hasAttribute(overlayElement, "val")) {
            legend.overlay = XmlUtils.getBooleanAttribute(overlayElement, "val");
        }
        readShapeFill(legend, element);
    }

    /**
     * Applies one c:legendEntry. Without c:idx, i stays -1 and the entry is ignored. The entry at
     * that index is enabled unless c:delete is true, and its own text properties are read with a 9
     * point default. An index past the end of the list throws from ArrayList.get, which travels up
     * to readChart's catch.
     */
    private void readLegendEntry(Legend legend, ArrayList pageListeners, Element element) {
        int i = -1;
        boolean flag = false;
        Element deleteElement = XmlUtils.getChildElement(element, "c:delete");
        if (deleteElement != null) {
            flag = XmlUtils.getBooleanAttribute(deleteElement, "val");
        }
        Element idxElement = XmlUtils.getChildElement(element, "c:idx");
        if (idxElement != null) {
            i = XmlUtils.getIntegerAttribute(idxElement, "val");
        }
        if (i == -1) {
            return;
        }
        LegendEntries.PageListener pageListener = (LegendEntries.PageListener) pageListeners.get(i);
        pageListener.setEnabled(!flag);
        Element txPrElement = XmlUtils.getChildElement(element, "c:txPr");
        if (txPrElement != null) {
            readTextProperties(pageListener.getFormat().getTextFormat(), createTextProps(legend, 9), pageListener, txPrElement);
        }
    }

    /**
     * Maps c:legendPos without regard to case: b 0, tr 1, t 2, r 3, l 4; null or unknown gives 0,
     * the same as b.
     */
    private short parseLegendPosition(String s) {
        if (s != null) {
            if (s.equalsIgnoreCase("b")) {
                return 0;
            }
            if (s.equalsIgnoreCase("l")) {
                return 4;
            }
            if (s.equalsIgnoreCase("r")) {
                return 3;
            }
            if (s.equalsIgnoreCase("t")) {
                return 2;
            }
            if (s.equalsIgnoreCase("tr")) {
                return 1;
            }
            if (s.equalsIgnoreCase("r")) {
                return 3;
            }
        }
        return 0;
    }

    /**
     * Reads c:plotArea. Layout and fill come first; then children are handled one at a time in
     * document order. A chart group element creates a group through readChartGroup on the axis
     * group chosen below, marks it 3-D or not and reads its body; an axis element configures an
     * axis that an earlier group registered; c:dTable formats the data table. Once all children
     * are read, series orders are applied, the plot area, series and axes are updated, axis groups
     * are assigned slots 0 and 1, and the chart type is set.
     */
    private void readPlotArea(PlotArea plotArea, Element element) throws CellException {
        readLayout(plotArea.drawing, element);
        readShapeFill(plotArea.drawing, element);
        // Axis groups of pie, 3-D pie, doughnut and of-pie groups in document order; only the
        // first two are assigned at the end.
        ArrayList pieDicers = new ArrayList(2);
        // Set by any 3-D group element and not cleared in the loop, so each group read after the
        // first 3-D one also gets setThreeD(true).
        boolean flag = false;
        // Recomputed for every child; only the chart group branches use it.
        int axisIndex = -1;
        NodeList elements = element.getChildNodes();
        // Becomes true after the first axis whose kind is primary; readAxis receives it and, for a
        // secondary axis read after that, marks the secondary axis group as not primary.
        boolean flag1 = false;
        for (int i = 0; i < elements.getLength(); i++) {
            Node node = elements.item(i);
            if (!(node instanceof Element)) {
                continue;
            }
            ChartGroup chartGroup = null;
            // Set to 1 only for c:stockChart, which makes the group call finish() after its body
            // is read.
            int type = 0;
            Element child = (Element) node;
            // a chart group stands on the axis group of its axes: the one read for its first
            // c:axId, else the primary, or the secondary once the primary has other axes
            Element firstAxis = XmlUtils.getChildElement(child, "c:axId");
            Axis known = firstAxis != null ? (Axis) axesById.get(XmlUtils.getAttribute(firstAxis, "val")) : null;
            // Example: a bar group read first whose first c:axId is 10 finds nothing registered
            // and an empty chartGroups, so 0. A line group read next with new ids gets 1, while
            // one whose first id is 10 takes getFlags() of the axis group that owns axis 10.
            axisIndex = known != null ? known.getGroup().getFlags() : firstAxis != null && !chartGroups.isEmpty() ? 1 : 0;
            String name = node.getNodeName();
            // Each chart element picks a group type for readChartGroup: bar 0, line and stock 1,
            // area 2, pie and 3-D pie 6, doughnut 7, scatter 8, bubble 9, of-pie 10, radar 11,
            // surface 13; the 3-D variants take the type of their flat ones and set flag.
            if ("c:bar3DChart".equals(name)) {
                flag = true;
                chartGroup = readChartGroup(plotArea.getSeriesFor(axisIndex), (short) 0);
            } else if ("c:barChart".equals(name)) {
                chartGroup = readChartGroup(plotArea.getSeriesFor(axisIndex), (short) 0);
            } else if ("c:area3DChart".equals(name)) {
                flag = true;
                chartGroup = readChartGroup(plotArea.getSeriesFor(axisIndex), (short) 2);
            } else if ("c:areaChart".equals(name)) {
                chartGroup = readChartGroup(plotArea.getSeriesFor(axisIndex), (short) 2);
            } else if ("c:bubbleChart".equals(name)) {
                chartGroup = readChartGroup(plotArea.getSeriesFor(axisIndex), (short) 9);
            } else if ("c:doughnutChart".equals(name)) {
                CellRange seriesGroup = plotArea.getSeriesFor(axisIndex);
                chartGroup = readChartGroup(seriesGroup, (short) 7);
                // Pie-like groups are remembered for the slot assignment after the loop.
                pieDicers.add(seriesGroup);
            } else if ("c:line3DChart".equals(name)) {
                flag = true;
                chartGroup = readChartGroup(plotArea.getSeriesFor(axisIndex), (short) 1);
            } else if ("c:lineChart".equals(name)) {
                chartGroup = readChartGroup(plotArea.getSeriesFor(axisIndex), (short) 1);
            } else if ("c:ofPieChart".equals(name)) {
                CellRange seriesGroup = plotArea.getSeriesFor(axisIndex);
                chartGroup = readChartGroup(seriesGroup, (short) 10);
                pieDicers.add(seriesGroup);
            } else if ("c:pie3DChart".equals(name)) {
                flag = true;
                CellRange seriesGroup = plotArea.getSeriesFor(axisIndex);
                chartGroup = readChartGroup(seriesGroup, (short) 6);
                pieDicers.add(seriesGroup);
            } else if ("c:pieChart".equals(name)) {
                CellRange seriesGroup = plotArea.getSeriesFor(axisIndex);
                chartGroup = readChartGroup(seriesGroup, (short) 6);
                pieDicers.add(seriesGroup);
            } else if ("c:radarChart".equals(name)) {
                chartGroup = readChartGroup(plotArea.getSeriesFor(axisIndex), (short) 11);
            } else if ("c:scatterChart".equals(name)) {
                chartGroup = readChartGroup(plotArea.getSeriesFor(axisIndex), (short) 8);
            } else if ("c:stockChart".equals(name)) {
                chartGroup = readChartGroup(plotArea.getSeriesFor(axisIndex), (short) 1);
                type = 1;
            } else if ("c:surfaceChart".equals(name)) {
                chartGroup = readChartGroup(plotArea.getSeriesFor(axisIndex), (short) 13);
            } else if ("c:surface3DChart".equals(name)) {
                flag = true;
                chartGroup = readChartGroup(plotArea.getSeriesFor(axisIndex), (short) 13);
            } else if ("c:catAx".equals(name)) {
                if (readAxis(AXIS_CATEGORY, flag1, child).getKind() == AXIS_KIND_PRIMARY) {
                    flag1 = true;
                }
            } else if ("c:valAx".equals(name)) {
                if (readAxis(AXIS_VALUE, flag1, child).getKind() == AXIS_KIND_PRIMARY) {
                    flag1 = true;
                }
            } else if ("c:dateAx".equals(name)) {
                if (readAxis(AXIS_DATE, flag1, child).getKind() == AXIS_KIND_PRIMARY) {
                    flag1 = true;
                }
            } else if ("c:serAx".equals(name)) {
                if (readAxis(AXIS_SERIES, flag1, child).getKind() == AXIS_KIND_PRIMARY) {
                    flag1 = true;
                }
            } else if ("c:dTable".equals(name)) {
                // The data table gets only fill and alignment from its c:spPr.
                readShapeProps(plotArea.dataTable, child);
            }
            // Children that matched no group branch, such as axes, c:layout or c:spPr, leave
            // chartGroup null and are passed over here.
            if (chartGroup != null) {
                chartGroup.setThreeD(flag);
                readChartGroupBody(plotArea, chartGroup, child);
                if (type != 0) {
                    chartGroup.finish();
                }
            }
        }

        // Each position in seriesOrder becomes that series' order; null gaps left by setSize are
        // skipped.
        for (int i = 0; i < this.seriesOrder.size(); i++) {
            // A CellException from one series is ignored so the remaining ones still get their
            // order.
            try {
                CellRows series = (CellRows) seriesOrder.get(i);
                if (series != null) {
                    series.setOrder(i);
                }
            } catch (CellException ignored) {
            }
        }

        plotArea.update();
        chart.updateSeries();
        chart.updateAxes();
        // With pie-like groups, the first is assigned slot 0, the second slot 1 and any more are
        // left as they are; other axis groups are not assigned in that case. Example: a doughnut
        // followed by a pie gives the doughnut 0 and the pie 1.
        if (pieDicers.size() > 0) {
            CellRange array = (CellRange) pieDicers.get(0);
            plotArea.assignGroup(array, 0);
            if (pieDicers.size() > 1) {
                array = (CellRange) pieDicers.get(1);
                plotArea.assignGroup(array, 1);
            }
        } else {
            // Without pie-like groups, every axis group seen goes to slot 0 when primary and 1
            // otherwise; readAxis may have cleared primary on a secondary group.
            for (int i = 0; i < this.chartGroups.size(); i++) {
                CellRange series = (CellRange) chartGroups.get(i);
                plotArea.assignGroup(series, series.isPrimary() ? 0 : 1);
            }

        }
        // The running type built by readChartGroup and readChartGroupBody is applied once, after
        // all groups.
        this.drawingContext.getChart().setChartType(this.chartType, false, true);
    }
    /**
     * Axis kinds passed to readAxis: category 0, value 1, date 2, series 3; readAxis stores the
     * kind as the axis type and picks the scale reader by it.
     */
    static int AXIS_CATEGORY = 0;
    static int AXIS_VALUE = 1;
    static int AXIS_DATE = 2;
    static int AXIS_SERIES = 3;
    static int AXIS_NONE = 0;
    /**
     * Values compared with Axis.getKind() in readPlotArea and readAxis.
     */
    static int AXIS_KIND_PRIMARY = 1;
    static int AXIS_KIND_SECONDARY = 2;

    /**
     * Creates a chart group of the given type on an axis group and keeps the running chartType.
     * The first group sets chartType; any later group of a different type turns it to 5. In a
     * mixed chart a type outside 0 to 3 is created as 0 instead, and when the chart had been 0
     * before, chartType goes back to 0. Example: bar (0) then pie (6): chartType becomes 5, the
     * pie is created as 0, previousType is 0, so chartType returns to 0. Line (1) then pie:
     * chartType 5, the pie is created as 0 and chartType stays 5.
     */
    private ChartGroup readChartGroup(CellRange range, short type) {
        short previousType = chartType;
        // Different chart types in one plot area make it a combination chart (type 5)
        if (type != previousType) {
            if (chartType == -1) {
                chartType = type;
            } else {
                chartType = 5;
            }
        }
        if (chartType == 5 && !isSupportedType(type)) {
            type = 0;
            if (type == previousType) {
                chartType = type;
            }
        }
        return range.createChartGroup(type);
    }

    /**
     * True only for 0, 1, 2 and 3, the types readChartGroup keeps as they are inside a mixed
     * chart.
     */
    public static boolean isSupportedType(short type) {
        return type == 0 || type == 1 || type == 2 || type == 3;
    }

    /**
     * Reads the settings inside one chart group element. Its axis ids are registered first, then
     * its series are read and added, then group-wide data labels and shapes are applied, then the
     * scalar settings, and at last the group is tied to its axis group. The local chartType is the
     * group's type as created, before c:barDir may change it to 4.
     */
    private void readChartGroupBody(PlotArea plotArea, ChartGroup chartGroup, Element element) throws CellException {
        short chartType = chartGroup.getType();
        int numAxes = 0;
        CellRange series = null;
        ArrayList series2 = new ArrayList();
        // Set before reading so a group without c:gapWidth keeps 150; a c:gapWidth below replaces
        // it.
        chartGroup.setGapWidth(150);
        NodeList axisIds = XmlUtils.getChildElements(element, "c:axId");
        if (axisIds != null) {
            for (int i = 0; i < axisIds.getLength(); i++) {
                Element axisRef = (Element) axisIds.item(i);
                int axisId = XmlUtils.getIntegerAttribute(axisRef, "val");
                Axis axis = null;
                // The first id names the group's category axis and brings its axis group into
                // chartGroups once; the second names the value axis and any further one the series
                // axis. Example: ids 10, 20, 30 map "10" to the category axis, "20" to the value
                // axis and "30" to the series axis.
                if (numAxes == 0) {
                    series = chartGroup.getGroup();
                    if (!chartGroups.contains(series)) {
                        chartGroups.add(series);
                    }
                    axis = series.getCategoryAxis();
                } else if (numAxes == 1) {
                    axis = series.getValueAxis();
                } else {
                    axis = series.getSeriesAxis();
                }
                // Keys are the decimal text of the parsed id, the form readAxis looks up; a later
                // group reusing an id replaces the mapping.
                axesById.put(String.valueOf(axisId), axis);
                numAxes++;
            }

        }
        NodeList seriesList = XmlUtils.getChildElements(element, "c:ser");
        if (seriesList != null) {
            for (int i = 0; i < seriesList.getLength(); i++) {
                // Series are read before data labels and shapes because both loop over the states
                // collected here.
                SeriesState seriesState = readSeries(plotArea, (Element) seriesList.item(i));
                series2.add(seriesState);
                chartGroup.addSeries(seriesState.getSeries());
            }

        }
        // the labels of the group's series that have none of their own
        Element groupLabels = XmlUtils.getChildElement(element, "c:dLbls");
        // Group-level labels are read only when the group has series, into the group's data labels
        // with a 9 point default from a fresh drawing.
        if (groupLabels != null && !series2.isEmpty()) {
            readDataLabelProperties(groupLabels, chartGroup.getDataLabels(), createTextProps(this.drawingContext.chartModel.createDrawing(), 9));
        }
        NodeList shapeList = XmlUtils.getChildElements(element, "c:shape");
        if (shapeList != null) {
            for (int i = 0; i < shapeList.getLength(); i++) {
                Element shapeElem = (Element) shapeList.item(i);
                int shapeValue = parseShapeType(XmlUtils.getAttribute(shapeElem, "val"));
                // Each group c:shape is applied to every series that had no c:shape of its own;
                // with several group c:shape elements, the last one applied is what remains.
                for (SeriesState seriesState : (ArrayList<SeriesState>) series2) {
                    if (!seriesState.isFlagged()) {
                        applyMarkerShape(seriesState.getSeries(), shapeValue);
                    }
                }
            }
        }
        Element varyColorsElement = XmlUtils.getChildElement(element, "c:varyColors");
        if (varyColorsElement != null) {
            chartGroup.setVaryColors(XmlUtils.getBooleanAttribute(varyColorsElement, "val"));
        }
        Element radarStyleElement = XmlUtils.getChildElement(element, "c:radarStyle");
        if (radarStyleElement != null) {
            chartGroup.radarStyle = parseRadarStyle(XmlUtils.getAttribute(radarStyleElement, "val"));
        }
        Element wireframeElement = XmlUtils.getChildElement(element, "c:wireframe");
        if (wireframeElement != null) {
            chartGroup.wireframe = XmlUtils.getBooleanAttribute(wireframeElement, "val");
        }
        Element dropLinesElement = XmlUtils.getChildElement(element, "c:dropLines");
        if (dropLinesElement != null) {
            readShapeFormat(chartGroup.getDropLines().getLineFormat(), dropLinesElement);
        }
        Element gapDepthElement = XmlUtils.getChildElement(element, "c:gapDepth");
        if (gapDepthElement != null) {
            chartGroup.setGapDepth(XmlUtils.getIntegerAttribute(gapDepthElement, "val"));
        }
        Element groupingElement = XmlUtils.getChildElement(element, "c:grouping");
        if (groupingElement != null) {
            // For group types other than 0 and 4, only percentStacked, which sets both
            // percent-stacked and stacked, and stacked are applied; standard, clustered or an
            // unknown word leave the group as it is.
            if (chartType != 4 && chartType != 0) {
                switch (parseGrouping(XmlUtils.getAttribute(groupingElement, "val"))) {
                    case 1:
                        chartGroup.setPercentStacked(true);
                        chartGroup.setStacked(true);
                        break;
                    case 2:
                        chartGroup.setStacked(true);
                        break;
                }
            } else {
                // Types 0 and 4 also take clustered. Example: "percentStacked" sets
                // percent-stacked and stacked, "stacked" only stacked, "clustered" sets clustered,
                // "standard" changes nothing.
                switch (parseGrouping(XmlUtils.getAttribute(groupingElement, "val"))) {
                    case 1:
                        chartGroup.setPercentStacked(true);
                        chartGroup.setStacked(true);
                        break;
                    case 2:
                        chartGroup.setStacked(true);
                        break;
                    case 3:
                        chartGroup.setClustered(true);
                        break;
                    case 4:
                        chartGroup.setClustered(false);
                        break;
                }
            }
        }
        Element barDirElement = XmlUtils.getChildElement(element, "c:barDir");
        // parseBarDir gives 0 both for "bar" and for any unknown word, so either makes the group
        // type 4.
        if (barDirElement != null && parseBarDir(XmlUtils.getAttribute(barDirElement, "val")) == BAR_DIR_BAR) {
            chartGroup.setType((short) 4);
            // a chart of horizontal bars only is a bar chart
            if (this.chartType == 0) {
                this.chartType = 4;
            }
        }
        Element gapWidthElement = XmlUtils.getChildElement(element, "c:gapWidth");
        if (gapWidthElement != null) {
            chartGroup.setGapWidth(XmlUtils.getIntegerAttribute(gapWidthElement, "val"));
        }
        Element overlapElement = XmlUtils.getChildElement(element, "c:overlap");
        if (overlapElement != null) {
            chartGroup.setOverlap(XmlUtils.getIntegerAttribute(overlapElement, "val"));
        }
        Element serLinesElement = XmlUtils.getChildElement(element, "c:serLines");
        if (serLinesElement != null) {
            readShapeFormat(chartGroup.getSeriesLines().getLineFormat(), serLinesElement);
        }
        Element bubbleScaleElement = XmlUtils.getChildElement(element, "c:bubbleScale");
        if (bubbleScaleElement != null) {
            int scale = XmlUtils.getIntegerAttribute(bubbleScaleElement, "val");
            chartGroup.setBubbleScale(scale);
        }
        Element firstSlice = XmlUtils.getChildElement(element, "c:firstSliceAng");
        if (firstSlice != null) {
            int degrees = XmlUtils.getIntegerAttribute(firstSlice, "val");
            chartGroup.setFirstSliceAngle(degrees);
        }
        Element holeSize = XmlUtils.getChildElement(element, "c:holeSize");
        if (holeSize != null) {
            int size = XmlUtils.getIntegerAttribute(holeSize, "val");
            chartGroup.setHoleSize(size);
        }
        Element hiLowLines = XmlUtils.getChildElement(element, "c:hiLowLines");
        if (hiLowLines != null) {
            readShapeFormat(chartGroup.getHighLowLines().getLineFormat(), hiLowLines);
        }
        Element upDownBars = XmlUtils.getChildElement(element, "c:upDownBars");
        if (upDownBars != null) {
            readUpDownBars(chartGroup, upDownBars);
        }
        Element custSplit = XmlUtils.getChildElement(element, "c:custSplit");
        if (custSplit != null) {
            readCustSplit(chartGroup, custSplit);
        }
        // "bar", or any unknown word, turns on bar of pie; "pie" turns it off.
        Element ofPieType = XmlUtils.getChildElement(element, "c:ofPieType");
        if (ofPieType != null) {
            int value = parseOfPieType(XmlUtils.getAttribute(ofPieType, "val"));
            chartGroup.setBarOfPie(value == OF_PIE_BAR);
        }
        Element secondSize = XmlUtils.getChildElement(element, "c:secondPieSize");
        if (secondSize != null) {
            int sizePct = XmlUtils.getIntegerAttribute(secondSize, "val");
            chartGroup.setSecondPieSize(sizePct);
        }
        // -1 stands for no c:splitType, and no case of the switch below matches it, so a
        // c:splitPos alone is ignored.
        short splitType = -1;
        Element splitTypeElem = XmlUtils.getChildElement(element, "c:splitType");
        if (splitTypeElem != null) {
            splitType = parseSplitType(XmlUtils.getAttribute(splitTypeElem, "val"));
            // auto, and any unknown word that parseSplitType maps to 0, turn on automatic split;
            // val, percent, pos and cust pass their codes 1 to 4 to setSplitType.
            if (splitType == SPLIT_AUTO) {
                chartGroup.setAutoSplit(true);
            } else {
                chartGroup.setSplitType(splitType);
            }
        }
        Element splitPos = XmlUtils.getChildElement(element, "c:splitPos");
        if (splitPos != null) {
            // The position is read by split type: val (1) as an integer through setSplitCustom,
            // percent (2) as an integer percent, pos (3) as a double; auto and cust (4) ignore it.
            // Example: splitType percent with splitPos 30 calls setSplitPercent(30).
            switch (splitType) {
                case 1:
                    chartGroup.setSplitCustom(XmlUtils.getIntegerAttribute(splitPos, "val"));
                    break;
                case 2:
                    chartGroup.setSplitPercent(XmlUtils.getIntegerAttribute(splitPos, "val"));
                    break;
                case 3:
                    chartGroup.setSplitPosition(XmlUtils.getDoubleAttribute(splitPos, "val"));
                    break;
            }
        }
        // Null when the group had no c:axId; such a group is not tied to any axis group.
        if (series != null) {
            chartGroup.setGroup(series);
            series.addChartGroup(chartGroup);
        }
    }
    /**
     * Codes returned by the parse methods below; BAR_DIR_BAR, OF_PIE_BAR and SPLIT_AUTO are the
     * ones readChartGroupBody compares against.
     */
    static int BAR_DIR_BAR = 0;
    static int BAR_DIR_COL = 1;
    static int OF_PIE_BAR = 0;
    static int OF_PIE_PIE = 1;
    static int SPLIT_AUTO = 0;
    static int SPLIT_VALUE = 1;
    static int SPLIT_PERCENT = 2;
    static int SPLIT_POSITION = 3;
    static int SPLIT_CUSTOM = 4;

    /**
     * Maps c:splitType: auto 0, val 1, percent 2, pos 3, cust 4; null or unknown gives 0, the same
     * as auto.
     */
    private short parseSplitType(String s) {
        if (s != null) {
            if (s.equalsIgnoreCase("auto")) {
                return 0;
            }
            if (s.equalsIgnoreCase("val")) {
                return 1;
            }
            if (s.equalsIgnoreCase("percent")) {
                return 2;
            }
            if (s.equalsIgnoreCase("pos")) {
                return 3;
            }
            if (s.equalsIgnoreCase("cust")) {
                return 4;
            }
        }
        return 0;
    }

    /**
     * Maps c:radarStyle: filled 0, marker 1, standard 2; null or unknown gives 0.
     */
    private int parseRadarStyle(String s) {
        if (s != null) {
            if (s.equalsIgnoreCase("filled")) {
                return 0;
            }
            if (s.equalsIgnoreCase("marker")) {
                return 1;
            }
            if (s.equalsIgnoreCase("standard")) {
                return 2;
            }
        }
        return 0;
    }

    /**
     * Maps c:ofPieType: bar 0, pie 1; null or unknown gives 0, the same as bar.
     */
    private int parseOfPieType(String s) {
        if (s != null) {
            if (s.equalsIgnoreCase("bar")) {
                return 0;
            }
            if (s.equalsIgnoreCase("pie")) {
                return 1;
            }
        }
        return 0;
    }

    /**
     * Maps c:shape: box 0, cone 1, coneToMax 2, cylinder 3, pyramid 4, pyramidToMax 5; null or
     * unknown gives 0, the same as box.
     */
    private int parseShapeType(String s) {
        if (s != null) {
            if (s.equalsIgnoreCase("box")) {
                return 0;
            }
            if (s.equalsIgnoreCase("cone")) {
                return 1;
            }
            if (s.equalsIgnoreCase("coneToMax")) {
                return 2;
            }
            if (s.equalsIgnoreCase("cylinder")) {
                return 3;
            }
            if (s.equalsIgnoreCase("pyramid")) {
                return 4;
            }
            if (s.equalsIgnoreCase("pyramidToMax")) {
                return 5;
            }
        }
        return 0;
    }

    /**
     * Sets a series' shape ratio and style from a shape code. Cone sets ratio 100 and style 4;
     * coneToMax and cylinder set ratio 1 and style 48; pyramid sets style 48 and keeps the ratio;
     * pyramidToMax sets ratio 1 and style 4. Box (0) has no case, so a box leaves the series as it
     * was.
     */
    private void applyMarkerShape(CellRows s, int i) {
        switch (i) {
            case 1:
                s.setShapeRatio(100);
                s.setShapeStyle(4);
                break;
            case 2:
            case 3:
                s.setShapeRatio(1);
                s.setShapeStyle(48);
                break;
            case 4:
                s.setShapeStyle(48);
                break;
            case 5:
            case 6:
                s.setShapeRatio(1);
                s.setShapeStyle(4);
                break;
        }
    }

    /**
     * Maps c:barDir: bar 0, col 1; null or unknown gives 0, the same as bar.
     */
    private int parseBarDir(String s) {
        if (s != null) {
            if (s.equalsIgnoreCase("bar")) {
                return 0;
            }
            if (s.equalsIgnoreCase("col")) {
                return 1;
            }
        }
        return 0;
    }

    /**
     * Maps c:grouping: standard 0, percentStacked 1, stacked 2, clustered 3; null or unknown gives
     * 0.
     */
    private int parseGrouping(String s) {
        if (s != null) {
            if (s.equalsIgnoreCase("standard")) {
                return 0;
            }
            if (s.equalsIgnoreCase("percentStacked")) {
                return 1;
            }
            if (s.equalsIgnoreCase("stacked")) {
                return 2;
            }
            if (s.equalsIgnoreCase("clustered")) {
                return 3;
            }
        }
        return 0;
    }

    /**
     * Adds the point index held by the c:secondPiePt that getChildElement returns to the group's
     * second pie.
     */
    private void readCustSplit(ChartGroup chartGroup, Element element) {
        Element secondPiePtElement = XmlUtils.getChildElement(element, "c:secondPiePt");
        int i = XmlUtils.getIntegerAttribute(secondPiePtElement, "val");
        chartGroup.addSecondPiePoint(i);
    }

    /**
     * Marks the group as having up-down bars and reads both bars, each through readBarFill whether
     * or not its element is present.
     */
    private void readUpDownBars(ChartGroup chartGroup, Element element) {
        chartGroup.setHasUpDownBars(true);
        Element upBarsElement = XmlUtils.getChildElement(element, "c:upBars");
        readBarFill(chartGroup.getUpBars(), upBarsElement);
        Element downBarsElement = XmlUtils.getChildElement(element, "c:downBars");
        readBarFill(chartGroup.getDownBars(), downBarsElement);
    }

    /**
     * Activates the bar and reads its c:spPr; the action is cast to ShapeFormat, so it must
     * implement that type.
     */
    private void readBarFill(ChartAction.CellAction action, Element element) {
        action.setState(true);
        readShapeFormat((ShapeFormat) action, element);
    }

    /**
     * Reads one c:ser into a new series from the plot area. Children are handled in document order
     * with names compared without case; c:cat and c:xVal both go to categories, c:val and c:yVal
     * both to values. currentIndex stays 1 unless a usable c:order places the series, and only
     * then is it not appended to seriesOrder at the end. The returned state carries the flags
     * readChartGroupBody needs.
     */
    private SeriesState readSeries(PlotArea plotArea, Element element) throws CellException {
        CellRows s = plotArea.createSeries();
        SeriesState ss = new SeriesState(s);
        int currentIndex = 1;
        NodeList children = element.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node node = children.item(i);
            if (!(node instanceof Element)) {
                continue;
            }
            Element child = (Element) node;
            String name = node.getNodeName();
            if (name.equalsIgnoreCase("c:idx")) {
                int idx = XmlUtils.getIntegerAttribute(child, "val");
                s.setIndex(idx);
                s.index = idx;
            } else if (name.equalsIgnoreCase("c:cat")) {
                readCategories(s, child);
            } else if (name.equalsIgnoreCase("c:xVal")) {
                readCategories(s, child);
            } else if (name.equalsIgnoreCase("c:order")) {
                int order = XmlUtils.getIntegerAttribute(child, "val");
                // Counts every c:ser in the whole part, across all groups, not just this one.
                int seriesCount = element.getOwnerDocument().getElementsByTagName("c:ser").getLength();
                // A negative order, or one not below the larger of that count and the current
                // vector size, is skipped, and the series is appended at the end instead. Example:
                // with 3 series in the part and an empty vector, order 2 is kept and order 3
                // skipped.
                if (order < 0 || order >= Math.max(seriesCount, seriesOrder.size())) {
                    continue;
                }
                // setSize pads with nulls up to the slot, so a series may land ahead of ones not
                // yet read; a later series with the same order replaces it in that slot.
                if (order >= seriesOrder.size()) {
                    seriesOrder.setSize(order + 1);
                }
                seriesOrder.set(order, s);
                currentIndex = 0;
            } else if (name.equalsIgnoreCase("c:val")) {
                readValues(s, child);
            } else if (name.equalsIgnoreCase("c:yVal")) {
                readValues(s, child);
            } else if (name.equalsIgnoreCase("c:tx")) {
                readSeriesText(s, child);
            } else if (name.equalsIgnoreCase("c:dLbls")) {
                readDataLabels(s, child);
                ss.markCleared();
            } else if (name.equalsIgnoreCase("c:errBars")) {
                // false means custom values, and the element is then kept as XML on the series;
                // otherwise the bars were read into the model.
                boolean exists = readErrorBars(s, child);
                if (!exists) {
                    s.errorBarsXml = serializeElement(child);
                }
            } else if (name.equalsIgnoreCase("c:trendline")) {
                readTrendline(s.getTrendline(), child);
            } else if (name.equalsIgnoreCase("c:invertIfNegative")) {
                s.setInvertIfNegative(XmlUtils.getBooleanAttribute(child, "val"));
            } else if (name.equalsIgnoreCase("c:bubbleSize")) {
                readBubbleSize(s, child);
            } else if (name.equalsIgnoreCase("c:bubble3D")) {
                s.bubble3D = XmlUtils.getBooleanAttribute(child, "val");
            } else if (name.equalsIgnoreCase("c:marker")) {
                // The marker is read into the point of markerStyle at this series' index, and
                // automatic markers are turned off.
                readMarker(s.markerStyle, child, s.getSeriesIndex());
                s.setMarkerAuto(false);
            } else if (name.equalsIgnoreCase("c:explosion")) {
                s.setExplosion(XmlUtils.getIntegerAttribute(child, "val"));
            } else if (name.equalsIgnoreCase("c:dPt")) {
                readDataPoint(s, child);
            } else if (name.equalsIgnoreCase("c:shape")) {
                int shapeType = parseShapeType(XmlUtils.getAttribute(child, "val"));
                applyMarkerShape(s, shapeType);
                // Recorded so the group's c:shape does not override the series' own.
                ss.markFlagged();
            } else if (name.equalsIgnoreCase("c:spPr")) {
                // readShapeFormat looks up the c:spPr child itself, so the c:ser element is passed
                // rather than the c:spPr.
                readShapeFormat(s.getShapeFormat(), element);
            } else if (name.equalsIgnoreCase("c:smooth")) {
                s.setSmooth(XmlUtils.getBooleanAttribute(child, "val"));
            } else if (name.equalsIgnoreCase("c:extLst")) {
                s.extLst = serializeElement(child);
                readSeriesExtensions(s, child);
            }
        }

        // Series not placed by c:order go after those already in the vector, in reading order.
        if (currentIndex != 0) {
            seriesOrder.add(s);
        }
        return ss;
    }

    /**
     * Finds datalabelsRange elements inside each ext child of a series' extension list, matching
     * by local name so any prefix is accepted. Each one's c:f text, or its own text when it has no
     * c:f, is resolved and stored in the series' VALUE_LABEL_RANGE slot; with several, the last
     * one stored remains.
     */
    private void readSeriesExtensions(CellRows s, Element extLst) {
        NodeList children = extLst.getChildNodes();
        int childCount = children.getLength();
        for (int i = 0; i < childCount; i++) {
            Node child = children.item(i);
            if (!(child instanceof Element)) {
                continue;
            }
            Element ext = (Element) child;
            if (!ext.getLocalName().equals("ext")) {
                continue;
            }
            NodeList extChildren = ext.getChildNodes();
            int extChildCount = extChildren.getLength();
            for (int k = 0; k < extChildCount; k++) {
                Node extChild = extChildren.item(k);
                if (!(extChild instanceof Element)) {
                    continue;
                }
                Element datalabelsRange = (Element) extChild;
                if (!datalabelsRange.getLocalName().equals("datalabelsRange")) {
                    continue;
                }
                String textValue = getFormulaText(datalabelsRange);
                String formula = packageReader.getResolver().resolveFormula(textValue);
                chart.setSeriesFormula(s.getSeriesIndex(), VALUE_LABEL_RANGE, formula);
            }
        }
    }

    /**
     * Reads one c:dPt. c:idx chooses and prepares the point, and the explosion, invert and marker
     * settings after it all act on that point, so c:idx is required. The marker uses the series
     * index. A c:spPr gives the point its own format; without one the point is set to use the
     * automatic format.
     */
    private void readDataPoint(CellRows s, Element element) {
        ChartSeries dataPoint = null;
        Element idxElement = XmlUtils.getChildElement(element, "c:idx");
        if (idxElement != null) {
            int i = XmlUtils.getIntegerAttribute(idxElement, "val");
            dataPoint = s.getDataPoint(i);
            dataPoint.prepare();
        }
        Element explosion = XmlUtils.getChildElement(element, "c:explosion");
        if (explosion != null) {
            int value = XmlUtils.getIntegerAttribute(explosion, "val");
            dataPoint.setExplosion(value);
        }
        Element invertIfNeg = XmlUtils.getChildElement(element, "c:invertIfNegative");
        if (invertIfNeg != null) {
            boolean invert = XmlUtils.getBooleanAttribute(invertIfNeg, "val");
            dataPoint.setInvertIfNegative(invert);
        }
        Element dptMarker = XmlUtils.getChildElement(element, "c:marker");
        if (dptMarker != null) {
            readMarker(dataPoint.getMarkerStyle(), dptMarker, s.getSeriesIndex());
        }
        Element spPrElement = XmlUtils.getChildElement(element, "c:spPr");
        if (spPrElement != null) {
            readShapeFormat(dataPoint.getShapeFormat(), element);
        } else {
            dataPoint.useAutoFormat();
        }
    }

    /**
     * Reads a c:marker into the point of markerStyle at index i: size, symbol through
     * parseMarkerSymbol, then the marker's own c:spPr.
     */
    private void readMarker(MarkerStyle markerStyle, Element element, int i) {
        MarkerStyle.MarkerPoint markerPoint = markerStyle.getPoint(i);
        Element sizeElement = XmlUtils.getChildElement(element, "c:size");
        if (sizeElement != null) {
            int pointSize = XmlUtils.getIntegerAttribute(sizeElement, "val");
            markerPoint.setSize(pointSize);
        }
        Element symbolElement = XmlUtils.getChildElement(element, "c:symbol");
        if (symbolElement != null) {
            short symbol = parseMarkerSymbol(XmlUtils.getAttribute(symbolElement, "val"));
            markerPoint.setSymbol(symbol);
        }
        readShapeFormat(markerPoint, element);
    }

    /**
     * Maps c:symbol: none and picture 0, square 1, diamond 2, triangle 3, x 4, star 5, dot 6, dash
     * 7, circle 8, plus 9; null or unknown also gives 0.
     */
    private short parseMarkerSymbol(String s) {
        if (s != null) {
            if (s.equalsIgnoreCase("circle")) {
                return 8;
            }
            if (s.equalsIgnoreCase("dash")) {
                return 7;
            }
            if (s.equalsIgnoreCase("diamond")) {
                return 2;
            }
            if (s.equalsIgnoreCase("dot")) {
                return 6;
            }
            if (s.equalsIgnoreCase("none") || s.equalsIgnoreCase("picture")) {
                return 0;
            }
            if (s.equalsIgnoreCase("plus")) {
                return 9;
            }
            if (s.equalsIgnoreCase("square")) {
                return 1;
            }
            if (s.equalsIgnoreCase("star")) {
                return 5;
            }
            if (s.equalsIgnoreCase("triangle")) {
                return 3;
            }
            if (s.equalsIgnoreCase("x")) {
                return 4;
            }
        }
        return 0;
    }

    /**
     * Bubble sizes take the same numRef and numLit handling as values, in the BUBBLE_SIZE slot.
     */
    private void readBubbleSize(CellRows s, Element element) throws CellException {
        readValueRef(element, s, BUBBLE_SIZE);
    }
    /**
     * Slot numbers passed with the series index to setSeriesFormula, setSeriesText and
     * setSeriesValues: name 0, values 1, category labels 2, bubble sizes 3, data-label range 4.
     */
    static int SERIES_NAME_REF = 0;
    static int SERIES_VALUES = 1;
    static int CATEGORY_LABELS = 2;
    static int BUBBLE_SIZE = 3;
    static int VALUE_LABEL_RANGE = 4;

    private void readValues(CellRows s, Element element) throws CellException {
        readValueRef(element, s, SERIES_VALUES);
    }
    /**
     * How readCachedValues stores each c:v: 0 as a number, 1 as text.
     */
    static int LITERAL_NUMBER = 0;
    static int LITERAL_STRING = 1;

    /**
     * Reads c:cat or c:xVal. Every source kind is checked on its own: multi-level and plain string
     * references write resolved formulas into the category slot, so when both exist the plain one,
     * read second, is what remains; string literals store cached text. c:numLit and c:numRef each
     * call readValueRef, which handles both, so when both are present that call runs twice.
     */
    private void readCategories(CellRows s, Element element) throws CellException {
        Element refElement = XmlUtils.getChildElement(element, "c:multiLvlStrRef");
        if (refElement != null) {
            String formula = getFormulaText(refElement);
            String resolved = packageReader.getResolver().resolveFormula(formula);
            chart.setSeriesFormula(s.getSeriesIndex(), CATEGORY_LABELS, resolved);
        }
        refElement = XmlUtils.getChildElement(element, "c:strRef");
        if (refElement != null) {
            String formula = getFormulaText(refElement);
            String resolved = packageReader.getResolver().resolveFormula(formula);
            chart.setSeriesFormula(s.getSeriesIndex(), CATEGORY_LABELS, resolved);
        }
        Element strLitElement = XmlUtils.getChildElement(element, "c:strLit");
        if (strLitElement != null) {
            readCachedValues(chart, s.getSeriesIndex(), CATEGORY_LABELS, LITERAL_STRING, strLitElement);
        }
        if (XmlUtils.getChildElement(element, "c:numLit") != null) {
            readValueRef(element, s, CATEGORY_LABELS);
        }
        if (XmlUtils.getChildElement(element, "c:numRef") != null) {
            readValueRef(element, s, CATEGORY_LABELS);
        }
    }

    /**
     * Returns the text of the c:f child, or the element's own text when it has none; the result is
     * not resolved here.
     */
    private String getFormulaText(Element parentRef) {
        Element fElement = XmlUtils.getChildElement(parentRef, "c:f");
        if (fElement != null) {
            return XmlUtils.getTextValue(fElement);
        }
        return XmlUtils.getTextValue(parentRef);
    }

    /**
     * Reads the numeric source under element into slot i: a c:numRef's formula is resolved and
     * stored, a c:numLit's points are stored as cached numbers. Both may be present and both are
     * then applied.
     */
    private void readValueRef(Element element, CellRows s, int i) throws CellException {
        Element numRefElement = XmlUtils.getChildElement(element, "c:numRef");
        if (numRefElement != null) {
            String formula = getFormulaText(numRefElement);
            String format = packageReader.getResolver().resolveFormula(formula);
            chart.setSeriesFormula(s.getSeriesIndex(), i, format);
        }
        Element numLitElement = XmlUtils.getChildElement(element, "c:numLit");
        if (numLitElement != null) {
            readCachedValues(chart, s.getSeriesIndex(), i, LITERAL_NUMBER, numLitElement);
        }
    }

    /**
     * Reads a c:trendline. Equation and R-squared display are turned on first, so a trendline
     * without c:dispEq or c:dispRSqr shows both; the elements that follow change only what they
     * name. Intercept and name are passed with both extra flags false. The trendline's c:spPr is
     * read into its line format last.
     */
    private void readTrendline(ColumnData trendLine, Element element) throws CellException {
        trendLine.setDisplayEquation(true);
        trendLine.setDisplayRSquared(true);
        Element backwardElement = XmlUtils.getChildElement(element, "c:backward");
        if (backwardElement != null) {
            double value = XmlUtils.getDoubleAttribute(backwardElement, "val");
            trendLine.setBackward(value);
        }
        Element dispEqElement = XmlUtils.getChildElement(element, "c:dispEq");
        if (dispEqElement != null) {
            boolean value = XmlUtils.getBooleanAttribute(dispEqElement, "val");
            trendLine.setDisplayEquation(value);
        }
        Element dispRSqrElement = XmlUtils.getChildElement(element, "c:dispRSqr");
        if (dispRSqrElement != null) {
            boolean value = XmlUtils.getBooleanAttribute(dispRSqrElement, "val");
            trendLine.setDisplayRSquared(value);
        }
        Element forwardElement = XmlUtils.getChildElement(element, "c:forward");
        if (forwardElement != null) {
            double value = XmlUtils.getDoubleAttribute(forwardElement, "val");
            trendLine.setForward(value);
        }
        Element interceptElement = XmlUtils.getChildElement(element, "c:intercept");
        if (interceptElement != null) {
            double value = XmlUtils.getDoubleAttribute(interceptElement, "val");
            trendLine.setIntercept(value, false, false);
        }
        Element nameElement = XmlUtils.getChildElement(element, "c:name");
        if (nameElement != null) {
            String nameValue = XmlUtils.getTextValue(nameElement);
            trendLine.setName(nameValue, false, false);
        }
        Element orderElement = XmlUtils.getChildElement(element, "c:order");
        if (orderElement != null) {
            int order = XmlUtils.getIntegerAttribute(orderElement, "val");
            trendLine.setOrder(order);
        }
        Element periodElement = XmlUtils.getChildElement(element, "c:period");
        if (periodElement != null) {
            int period = XmlUtils.getIntegerAttribute(periodElement, "val");
            trendLine.setPeriod(period);
        }
        Element typeElement = XmlUtils.getChildElement(element, "c:trendlineType");
        if (typeElement != null) {
            String typeString = XmlUtils.getAttribute(typeElement, "val");
            trendLine.type = parseTrendlineType(typeString);
        }
        readShapeFormat((ShapeFormat) trendLine.getLineFormat(), element);
    }

    /**
     * Maps c:trendlineType: linear -1, poly 0, exp 1, log 2, power 3, movingAvg 4; null or unknown
     * gives 0, the same as poly.
     */
    private short parseTrendlineType(String s) {
        if (s != null) {
            if (s.equalsIgnoreCase("exp")) {
                return 1;
            }
            if (s.equalsIgnoreCase("linear")) {
                return -1;
            }
            if (s.equalsIgnoreCase("log")) {
                return 2;
            }
            if (s.equalsIgnoreCase("movingAvg")) {
                return 4;
            }
            if (s.equalsIgnoreCase("poly")) {
                return 0;
            }
            if (s.equalsIgnoreCase("power")) {
                return 3;
            }
        }
        return 0;
    }

    /**
     * Reads one c:errBars and returns false only for custom values, before anything is changed, so
     * readSeries keeps the XML. Direction defaults to y and bar type to both; the bars are fetched
     * only when c:errValType is present. For x the plus and minus bars are 1 and 2, for y 3 and 4.
     * Example: errDir y, errBarType plus, errValType percentage fetches bars 3 and gives them
     * value type 1. Without c:errValType no bars are fetched and nothing else is set.
     */
    private boolean readErrorBars(CellRows series, Element errBarsElem) throws CellException {
        int barType = ERR_BAR_BOTH;
        int direction = ERR_DIR_Y;
        int defaultValueType = ERR_VAL_FIXED;
        ErrorBars plusErrorBars = null;
        ErrorBars minusErrorBars = null;
        Element directionElem = XmlUtils.getChildElement(errBarsElem, "c:errDir");
        // A present c:errDir with an unknown word gives 0, the x direction, while a missing one
        // keeps y.
        if (directionElem != null) {
            direction = parseErrDir(XmlUtils.getAttribute(directionElem, "val"));
        }
        Element typeElem = XmlUtils.getChildElement(errBarsElem, "c:errBarType");
        if (typeElem != null) {
            barType = parseErrBarType(XmlUtils.getAttribute(typeElem, "val"));
        }
        Element valueTypeElem = XmlUtils.getChildElement(errBarsElem, "c:errValType");
        if (valueTypeElem != null) {
            int valueType = parseErrValType(XmlUtils.getAttribute(valueTypeElem, "val"));
            if (valueType == ERR_VAL_CUSTOM) {
                return false;
            }
            // An unknown bar-type word maps to 0 and so fetches both bars.
            if (barType == ERR_BAR_BOTH) {
                plusErrorBars = series.getErrorBars(direction != ERR_DIR_Y ? 1 : 3);
                minusErrorBars = series.getErrorBars(direction != ERR_DIR_Y ? 2 : 4);
            } else if (barType == ERR_BAR_PLUS) {
                plusErrorBars = series.getErrorBars(direction != ERR_DIR_Y ? 1 : 3);
            } else if (barType == ERR_BAR_MINUS) {
                minusErrorBars = series.getErrorBars(direction != ERR_DIR_Y ? 2 : 4);
            }
            // Each fetched bar has its values made active and its value type set from the ERR_VAL
            // code, which numbers types the way ErrorBars does.
            if (plusErrorBars != null) {
                ErrorBarValues values = plusErrorBars.getValues((CellAnchor) null);
                values.setActive(true);
                plusErrorBars.setBarType((short) valueType);
            }
            if (minusErrorBars != null) {
                ErrorBarValues values = minusErrorBars.getValues((CellAnchor) null);
                values.setActive(true);
                minusErrorBars.setBarType((short) valueType);
            }
        }
        Element noEndCapElem = XmlUtils.getChildElement(errBarsElem, "c:noEndCap");
        // Without c:noEndCap the bars have end caps, the schema's default.
        if (plusErrorBars != null || minusErrorBars != null) {
            boolean noEndCap = noEndCapElem != null && XmlUtils.getBooleanAttribute(noEndCapElem, "val");
            if (plusErrorBars != null) {
                plusErrorBars.setEndCap(!noEndCap);
            }
            if (minusErrorBars != null) {
                minusErrorBars.setEndCap(!noEndCap);
            }
        }
        // One c:val amount goes to every fetched bar.
        Element valueElem = XmlUtils.getChildElement(errBarsElem, "c:val");
        if (valueElem != null) {
            double amount = XmlUtils.getDoubleAttribute(valueElem, "val");
            if (plusErrorBars != null) {
                plusErrorBars.setAmount(amount);
            }
            if (minusErrorBars != null) {
                minusErrorBars.setAmount(amount);
            }
        }
        // The line format is read into the plus bars when they exist, else the minus ones, so with
        // both only the plus bars take the c:spPr.
        if (plusErrorBars != null) {
            readShapeFormat((ShapeFormat) plusErrorBars.getLineFormat(), errBarsElem);
        } else if (minusErrorBars != null) {
            readShapeFormat((ShapeFormat) minusErrorBars.getLineFormat(), errBarsElem);
        }
        return true;
    }
    // c:errValType as ErrorBars.amountType numbers it, which the bars are drawn and written by.
    static int ERR_VAL_CUSTOM = 0;
    static int ERR_VAL_FIXED = 2;
    static int ERR_VAL_PERCENT = 1;
    static int ERR_VAL_STD_DEV = 3;
    static int ERR_VAL_STD_ERR = 4;
    static int ERR_DIR_X = 0;
    static int ERR_DIR_Y = 1;
    static int ERR_BAR_BOTH = 0;
    static int ERR_BAR_MINUS = 1;
    static int ERR_BAR_PLUS = 2;

    /**
     * Maps c:errValType: cust 0, percentage 1, fixedVal 2, stdDev 3, stdErr 4; null or unknown
     * gives 0, the custom code, which makes readErrorBars keep the XML.
     */
    private int parseErrValType(String s) {
        if (s != null) {
            if (s.equalsIgnoreCase("cust")) {
                return 0;
            }
            if (s.equalsIgnoreCase("fixedVal")) {
                return 2;
            }
            if (s.equalsIgnoreCase("percentage")) {
                return 1;
            }
            if (s.equalsIgnoreCase("stdDev")) {
                return 3;
            }
            if (s.equalsIgnoreCase("stdErr")) {
                return 4;
            }
        }
        return 0;
    }

    /**
     * Maps c:errDir: x 0, y 1; null or unknown gives 0.
     */
    private int parseErrDir(String s) {
        if (s != null) {
            if (s.equalsIgnoreCase("x")) {
                return 0;
            }
            if (s.equalsIgnoreCase("y")) {
                return 1;
            }
        }
        return 0;
    }

    /**
     * Maps c:errBarType: both 0, minus 1, plus 2; null or unknown gives 0.
     */
    private int parseErrBarType(String s) {
        if (s != null) {
            if (s.equalsIgnoreCase("both")) {
                return 0;
            }
            if (s.equalsIgnoreCase("minus")) {
                return 1;
            }
            if (s.equalsIgnoreCase("plus")) {
                return 2;
            }
        }
        return 0;
    }

    /**
     * Reads a series' c:dLbls: its shared settings go into the series' default labels with a 9
     * point default, each c:dLbl into the label of its point, then leader line visibility and
     * format, and finally the extension list, kept as XML and searched for the label-range flag.
     */
    private void readDataLabels(CellRows series, Element element) {
        DataLabel defaultLabels = series.getDataLabels();
        readDataLabelProperties(element, defaultLabels, createTextProps(this.drawingContext.chartModel.createDrawing(), 9));
        NodeList labelElements = XmlUtils.getChildElements(element, "c:dLbl");
        if (labelElements != null) {
            for (int i = 0; i < labelElements.getLength(); i++) {
                readDataLabel(series, (Element) labelElements.item(i));
            }
        }
        Element showLeaderLinesElement = XmlUtils.getChildElement(element, "c:showLeaderLines");
        if (showLeaderLinesElement != null) {
            boolean showLeader = XmlUtils.getBooleanAttribute(showLeaderLinesElement, "val");
            defaultLabels.getLeaderLines().setVisible(showLeader);
        }
        Element leaderLinesElement = XmlUtils.getChildElement(element, "c:leaderLines");
        if (leaderLinesElement != null) {
            readShapeFormat((ShapeFormat) defaultLabels.getLeaderLines().getLineFormat(), leaderLinesElement);
        }
        Element extLstElement = XmlUtils.getChildElement(element, "c:extLst");
        if (extLstElement != null) {
            defaultLabels.extLst = serializeElement(extLstElement);
            readDataLabelsExt(defaultLabels, extLstElement);
        }
    }

    /**
     * Searches the ext children of a label extension list by local name. A showDataLabelsRange
     * whose val is true adds content 32 to the labels; a false one, and showLeaderLines, change
     * nothing.
     */
    private void readDataLabelsExt(DataLabel defaultLabels, Element extLst) {
        NodeList children = extLst.getChildNodes();
        int childCount = children.getLength();
        for (int i = 0; i < childCount; i++) {
            Node child = children.item(i);
            if (!(child instanceof Element)) {
                continue;
            }
            Element ext = (Element) child;
            if (!ext.getLocalName().equals("ext")) {
                continue;
            }
            NodeList extChildren = ext.getChildNodes();
            int extChildCount = extChildren.getLength();
            for (int k = 0; k < extChildCount; k++) {
                Node extChild = extChildren.item(k);
                if (!(extChild instanceof Element)) {
                    continue;
                }
                Element child2 = (Element) extChild;
                String localName = child2.getLocalName();
                if (localName.equals("showDataLabelsRange")) {
                    boolean showRange = XmlUtils.getBooleanAttribute(child2, "val");
                    if (showRange) {
                        defaultLabels.addContent((short) 32);
                    }
                } else if (localName.equals("showLeaderLines")) {
                }
            }
        }
    }

    /**
     * Applies the settings shared by c:dLbls and c:dLbl to a DataLabel. A true c:delete resets the
     * labels and marks them deleted, and the elements after it are still read. Each show flag
     * whose val reads as a non-zero integer adds one content code: value 4, category name 2,
     * percent 8, series name 1, bubble size 16. Flags only add content; nothing here removes it.
     * c:showLegendKey goes to defaultValue. Number format, text properties and fill follow.
     */
    private void readDataLabelProperties(Element element, DataLabel defaultLabels, TextStyle textStyle) {
        Element deleteElem = XmlUtils.getChildElement(element, "c:delete");
        if (deleteElem != null) {
            boolean del = XmlUtils.getBooleanAttribute(deleteElem, "val");
            if (del) {
                defaultLabels.reset();
                defaultLabels.setDeleted(true);
            }
        }
        Element posElem = XmlUtils.getChildElement(element, "c:dLblPos");
        if (posElem != null) {
            defaultLabels.setPosition(parseLabelPosition(XmlUtils.getAttribute(posElem, "val")));
        }
        Element sepElem = XmlUtils.getChildElement(element, "c:separator");
        if (sepElem != null) {
            defaultLabels.setSeparator(XmlUtils.getTextValue(sepElem));
        }
        Element legendKeyElem = XmlUtils.getChildElement(element, "c:showLegendKey");
        if (legendKeyElem != null) {
            defaultLabels.defaultValue = XmlUtils.getBooleanAttribute(legendKeyElem, "val");
        }
        Element showValElem = XmlUtils.getChildElement(element, "c:showVal");
        if (showValElem != null && XmlUtils.getIntegerAttribute(showValElem, "val") != 0) {
            defaultLabels.addContent((short) 4);
        }
        Element catNameElem = XmlUtils.getChildElement(element, "c:showCatName");
        if (catNameElem != null && XmlUtils.getIntegerAttribute(catNameElem, "val") != 0) {
            defaultLabels.addContent((short) 2);
        }
        Element percentElem = XmlUtils.getChildElement(element, "c:showPercent");
        if (percentElem != null && XmlUtils.getIntegerAttribute(percentElem, "val") != 0) {
            defaultLabels.addContent((short) 8);
        }
        Element serNameElem = XmlUtils.getChildElement(element, "c:showSerName");
        if (serNameElem != null && XmlUtils.getIntegerAttribute(serNameElem, "val") != 0) {
            defaultLabels.addContent((short) 1);
        }
        Element bubbleElem = XmlUtils.getChildElement(element, "c:showBubbleSize");
        if (bubbleElem != null && XmlUtils.getIntegerAttribute(bubbleElem, "val") != 0) {
            defaultLabels.addContent((short) 16);
        }
        Element numFmtElem = XmlUtils.getChildElement(element, "c:numFmt");
        if (numFmtElem != null) {
            readNumberFormat(defaultLabels.getDrawing(), numFmtElem);
        }
        Element txPrElem = XmlUtils.getChildElement(element, "c:txPr");
        if (txPrElem != null) {
            // Labels that keep text XML also store the c:txPr serialized before it is applied.
            if (defaultLabels.keepsTextXml()) {
                defaultLabels.textProps = serializeElement(txPrElem);
            }
            readTextProperties(defaultLabels.getTextFormat(), textStyle, defaultLabels.getText((CellAnchor) null), txPrElem);
        }
        // readShapeFill takes element and finds the c:spPr child itself, after setting defaults on
        // the label drawing's binding.
        Element spPrElement = XmlUtils.getChildElement(element, "c:spPr");
        if (spPrElement != null) {
            readShapeFill(defaultLabels.getDrawing(), element);
        }
    }

    /**
     * Applies a c:numFmt. formatCode is parsed by the formula Parser into a Criteria with the
     * book's context and settings; when parsing fails, the parser is normalized and its text
     * becomes the criteria's format text, so a format is set either way. sourceLinked is applied
     * separately, only when present.
     */
    private void readNumberFormat(DrawingObject drawing, Element element) {
        if (XmlUtils.hasAttribute(element, "formatCode")) {
            String formatCode = XmlUtils.getAttribute(element, "formatCode");
            if (formatCode != null) {
                Parser parser = new Parser(chart.getBook().getContext(), new TextBuffer(formatCode));
                Criteria numberFormat = new Criteria();
                boolean parsed = numberFormat.parse(chart.getBook().getContext(), parser, null, chart.getBook().getContext().getSettingsFor(1073741828));
                if (!parsed) {
                    parser.normalize();
                    numberFormat.formatText = new TextBuffer(parser.toString());
                }
                drawing.setNumberFormat(numberFormat);
            }
        }
        if (XmlUtils.hasAttribute(element, "sourceLinked")) {
            boolean linked = XmlUtils.getBooleanAttribute(element, "sourceLinked");
            drawing.setSourceLinked(linked);
        }
    }

    /**
     * Maps c:dLblPos: outEnd 1, inEnd 2, ctr 3, inBase 4, t 5, b 6, l 7, r 8, bestFit 9; null or
     * unknown gives 0.
     */
    private short parseLabelPosition(String s) {
        if (s != null) {
            if (s.equalsIgnoreCase("bestFit")) {
                return 9;
            }
            if (s.equalsIgnoreCase("r")) {
                return 8;
            }
            if (s.equalsIgnoreCase("l")) {
                return 7;
            }
            if (s.equalsIgnoreCase("b")) {
                return 6;
            }
            if (s.equalsIgnoreCase("t")) {
                return 5;
            }
            if (s.equalsIgnoreCase("inBase")) {
                return 4;
            }
            if (s.equalsIgnoreCase("ctr")) {
                return 3;
            }
            if (s.equalsIgnoreCase("inEnd")) {
                return 2;
            }
            if (s.equalsIgnoreCase("outEnd")) {
                return 1;
            }
        }
        return 0;
    }

    /**
     * Builds the text style the readers start from: the workbook's default font name, bold from
     * bit value 1 and italic from bit value 2 of its default style, and defaultSize times 20 as
     * the size. A format with its own font replaces that font. Example: default style 3 with
     * defaultSize 9 gives bold italic at 180.
     */
    private TextStyle createTextProps(DrawingObject format, int defaultSize) {
        TextStyle style = new TextStyle((com.mirafen.core.CellContext) null);
        style.setFontName(fontContext.getDefaultFontName());
        style.setBold((fontContext.getDefaultFontStyle() & 1) != 0);
        style.setItalic((fontContext.getDefaultFontStyle() & 2) != 0);
        style.setSizeFromShort((short) (int) ((double) defaultSize * 20D));
        if (format.hasFont()) {
            style.setFont(format.getFont());
        }
        return style;
    }

    /**
     * Reads one c:dLbl into the label of its point, chosen by c:idx, which the following steps
     * require. The layout, the shared label settings with a 9 point default taken from the series
     * parent's drawing, the label's own rich text and its extension list are read in that order.
     */
    private void readDataLabel(CellRows series, Element element) {
        DataLabel dll = null;
        Element locElem = XmlUtils.getChildElement(element, "c:idx");
        if (locElem != null) {
            int index = XmlUtils.getIntegerAttribute(locElem, "val");
            dll = series.getDataLabel(index);
        }
        readLayout(dll.getDrawing(), element);
        TextStyle style = createTextProps(series.parent.getDrawing(), 9);
        readDataLabelProperties(element, dll, style);
        Element textElem = XmlUtils.getChildElement(element, "c:tx");
        if (textElem != null) {
            readTextRich((CellLabelled) dll.getText((CellAnchor) null), textElem);
        }

        Element extLst = XmlUtils.getChildElement(element, "c:extLst");
        if (extLst != null) {
            dll.extLst = serializeElement(extLst);
            readDataLabelsExt(dll, extLst);
        }
    }

    /**
     * Reads a series' c:tx: a c:strRef formula is resolved and stored in the name slot, and a
     * direct c:v is stored as the name's text; both are applied when both exist.
     */
    private void readSeriesText(CellRows series, Element textElement) {
        Element strRefElement = XmlUtils.getChildElement(textElement, "c:strRef");
        if (strRefElement != null) {
            String formula = getFormulaText(strRefElement);
            String resolvedFormula = packageReader.getResolver().resolveFormula(formula);
            chart.setSeriesFormula(series.getSeriesIndex(), SERIES_NAME_REF, resolvedFormula);
        }
        Element valueElement = XmlUtils.getChildElement(textElement, "c:v");
        if (valueElement != null) {
            chart.setSeriesText(series.getSeriesIndex(), SERIES_NAME_REF, XmlUtils.getTextValue(valueElement));
        }
    }

    /**
     * Reads one axis element into the Axis a chart group registered under its c:axId, and returns
     * it. An id that is not registered, for the axis or for c:crossAx, throws AssertionError,
     * which readChart's catch does not take. Defaults come first: major tick marks out, and major
     * gridlines shown exactly when c:majorGridlines is present. Scaling, crossing, gridlines,
     * ticks, text, title, fill, number format and deletion follow, and the kind picks the
     * scale-specific reader at the end.
     */
    private Axis readAxis(int kind, boolean primary, Element element) throws CellException {
        Axis axis = null;
        short axisKind = 0;
        Axis crossAxis = null;
        int axType = -1;
        Element placementElem = XmlUtils.getChildElement(element, "c:axId");
        if (placementElem != null) {
            int axId = XmlUtils.getIntegerAttribute(placementElem, "val");
            axis = (Axis) axesById.get(String.valueOf(axId));
            if (axis == null) {
                throw new AssertionError();
            }
            axisKind = axis.getKind();
            // A secondary axis read after a primary one marks its axis group as not primary, which
            // decides its slot in readPlotArea.
            if (axisKind == AXIS_KIND_SECONDARY && primary) {
                axis.getGroup().setPrimary(false);
            }
            axis.setAxisType((short) kind);
            // a value axis in the category axis' place (scatter, bubble) scales the x values
            if (kind == 1 && axis == axis.getGroup().getCategoryAxis()) {
                axis.getGroup().getXAxis().setType((short) 1);
            }
            // Out is the default tick; a c:majorTickMark below replaces it.
            axis.setMajorTickMark(TICK_OUT);
        }
        // The crossing axis receives c:crossesAt and supplies category units for c:crossBetween.
        Element crossAxElem = XmlUtils.getChildElement(element, "c:crossAx");
        if (crossAxElem != null) {
            int crossId = XmlUtils.getIntegerAttribute(crossAxElem, "val");
            crossAxis = (Axis) axesById.get(String.valueOf(crossId));
            if (crossAxis == null) {
                throw new AssertionError();
            }
        }
        Element scalingElem = XmlUtils.getChildElement(element, "c:scaling");
        if (scalingElem != null) {
            readAxisOrientation(axis, scalingElem);
        }
        // max and min set their own flags; any other word, such as autoZero, sets automatic
        // crossing.
        Element crossesElem = XmlUtils.getChildElement(element, "c:crosses");
        if (crossesElem != null) {
            String crossVal = XmlUtils.getAttribute(crossesElem, "val");
            CrossSettings crossAt = axis.getCrossSettings();
            if (crossVal.equalsIgnoreCase("max")) {
                crossAt.atMaximum = true;
            } else if (crossVal.equalsIgnoreCase("min")) {
                crossAt.atMinimum = true;
            } else {
                crossAt.autoCross = true;
            }
        }
        Element autoElem = XmlUtils.getChildElement(element, "c:auto");
        if (autoElem != null) {
            axis.setAuto(Boolean.valueOf(XmlUtils.getBooleanAttribute(autoElem, "val")));
        }
        Element multiLabelElem = XmlUtils.getChildElement(element, "c:noMultiLvlLbl");
        if (multiLabelElem != null) {
            axis.setNoMultiLevelLabels(Boolean.valueOf(XmlUtils.getBooleanAttribute(multiLabelElem, "val")));
        }
        // The crossing value is stored on the crossing axis's settings, not on this axis.
        Element crossAtElem = XmlUtils.getChildElement(element, "c:crossesAt");
        if (crossAtElem != null) {
            double crossValue = XmlUtils.getDoubleAttribute(crossAtElem, "val");
            crossAxis.getCrossSettings().setCrossesAt(crossValue);
        }
        Element majorElem = XmlUtils.getChildElement(element, "c:majorGridlines");
        // Major gridlines are hidden whenever the element is absent; minor ones are only turned on
        // here, never off.
        axis.getMajorGridlines().setVisible(majorElem != null);
        if (majorElem != null) {
            readShapeFormat(axis.getMajorGridlines().getLineFormat(), majorElem);
        }
        Element minorElem = XmlUtils.getChildElement(element, "c:minorGridlines");
        if (minorElem != null) {
            axis.getMinorGridlines().setVisible(true);
            readShapeFormat(axis.getMinorGridlines().getLineFormat(), minorElem);
        }
        Element majorTickElem = XmlUtils.getChildElement(element, "c:majorTickMark");
        if (majorTickElem != null) {
            short tickType = parseTickMark(XmlUtils.getAttribute(majorTickElem, "val"));
            axis.setMajorTickMark(tickType);
        }
        Element minorTickElem = XmlUtils.getChildElement(element, "c:minorTickMark");
        if (minorTickElem != null) {
            short tickType = parseTickMark(XmlUtils.getAttribute(minorTickElem, "val"));
            axis.setMinorTickMark(tickType);
        }
        Element tickLblElem = XmlUtils.getChildElement(element, "c:tickLblPos");
        if (tickLblElem != null) {
            short posType = parseTickLblPos(XmlUtils.getAttribute(tickLblElem, "val"));
            axis.setTickLabelPosition(posType);
        }
        Element txPrElem = XmlUtils.getChildElement(element, "c:txPr");
        if (txPrElem != null) {
            DrawingObject fmt = axis.getDrawing();
            TextStyle style = createTextProps(fmt, 9);
            readTextProperties(fmt, style, axis.getText((CellAnchor) null), txPrElem);
        }
        Element titleElem = XmlUtils.getChildElement(element, "c:title");
        if (titleElem != null) {
            ChartTitle chartTitle = axis.getTitle();
            CellTextSource source = chartTitle.getText((CellAnchor) null);
            // A vertical axis's title gets rotation code 2 before its text is read.
            if (axis.isVertical()) {
                source.getStyle().setRotationCode(2);
            }
            TextStyle style = createTextProps(axis.getDrawing(), 10);
            readTitle(chartTitle, style, source, null, titleElem);
            // the data sheet keeps an axis title's link in the slot of its axis (0 category, 1 value,
            // 2 series) and axis group, where the writer and the drawing read it
            short slot = (short) (axis == axis.getGroup().getCategoryAxis() ? 0 : axis == axis.getGroup().getValueAxis() ? 1 : 2);
            // Primary axes use index 0 and all others 1; with slot this says where the worksheet
            // keeps the title, stored as a resolved link, empty text or literal text as the chart
            // title is.
            int idx = axisKind == AXIS_KIND_PRIMARY ? 0 : 1;
            String link = ((CellLabelled) source).getFormulaText();
            if (link != null) {
                chart.getAxisTitles().setTitle(slot, idx, packageReader.getResolver().resolveFormula(link));
            } else if (source.isBlank()) {
                chart.getAxisTitles().setEmptyTitle(slot, idx, source.toStringBuffer().toString());
            } else {
                chart.getAxisTitles().setTitle(slot, idx, source.toStringBuffer().toString());
            }
        }
        // The axis fill is read with the axis's own alignment.
        readShapeFill(axis.getDrawing(), axis.getAlignment(), element);
        Element numFormatElem = XmlUtils.getChildElement(element, "c:numFmt");
        if (numFormatElem != null) {
            readNumberFormat(axis.getDrawing(), numFormatElem);
        }
        // Only a true c:delete hides the axis; absence leaves visibility as it was.
        Element deleteElem = XmlUtils.getChildElement(element, "c:delete");
        if (deleteElem != null && XmlUtils.getBooleanAttribute(deleteElem, "val")) {
            axis.setVisible(false);
        }
        // Category and series axes both read label offset and skips, into their category and
        // series scales; date axes read units and time units; value axes read units and display
        // units.
        switch (kind) {
            case 0:
                readCategoryAxis(element, axis.getCategoryScale());
                break;
            case 1: {
                AxisUnits units = null;
                // crossBetween applies only when the crossing axis has a category scale, whose
                // units then receive it; otherwise readValueAxisUnits gets null and skips it.
                if (crossAxis != null && crossAxis.getCrossSettings().getScaleKind() == SCALE_CATEGORY) {
                    units = crossAxis.getCategoryScale();
                }
                readValueAxisUnits(element, axis.getValueScale(), units);
                break;
            }
            case 2:
                readDateAxisScaling(element, axis.getDateScale());
                break;
            case 3:
                readCategoryAxis(element, axis.getSeriesScale());
                break;
        }
        return axis;
    }
    /**
     * Scale kinds as CrossSettings.getScaleKind() returns them; readAxis compares SCALE_CATEGORY,
     * and readAxisOrientation switches on 1 and 2.
     */
    static int SCALE_CATEGORY = 0;
    static int SCALE_VALUE = 1;
    static int SCALE_DATE = 2;
    static int SCALE_SERIES = 3;

    /**
     * Maps c:tickLblPos: none 0, low 1, high 2, nextTo 3; null or unknown gives 0, the same as
     * none.
     */
    private short parseTickLblPos(String s) {
        if (s != null) {
            if (s.equalsIgnoreCase("high")) {
                return 2;
            }
            if (s.equalsIgnoreCase("low")) {
                return 1;
            }
            if (s.equalsIgnoreCase("nextTo")) {
                return 3;
            }
            if (s.equalsIgnoreCase("none")) {
                return 0;
            }
        }
        return 0;
    }
    /**
     * Tick codes as parseTickMark returns them; TICK_OUT is the default readAxis sets.
     */
    static short TICK_CROSS = 0;
    static short TICK_IN = 1;
    static short TICK_NONE = 2;
    static short TICK_OUT = 3;

    /**
     * Maps tick marks: cross 0, in 1, none 2, out 3; null or unknown gives 0, the same as cross.
     */
    private short parseTickMark(String s) {
        if (s != null) {
            if (s.equalsIgnoreCase("cross")) {
                return 0;
            }
            if (s.equalsIgnoreCase("in")) {
                return 1;
            }
            if (s.equalsIgnoreCase("none")) {
                return 2;
            }
            if (s.equalsIgnoreCase("out")) {
                return 3;
            }
        }
        return 0;
    }

    /**
     * Reads label offset, tick label skip and tick mark skip, each only when present, into a
     * category-style scale.
     */
    private void readCategoryAxis(Element element, CategoryAxis catAxis) throws CellException {
        Element lblOffsetElem = XmlUtils.getChildElement(element, "c:lblOffset");
        if (lblOffsetElem != null) {
            int offset = XmlUtils.getIntegerAttribute(lblOffsetElem, "val");
            catAxis.setLabelOffset(offset);
        }
        Element tickLblSkipElem = XmlUtils.getChildElement(element, "c:tickLblSkip");
        if (tickLblSkipElem != null) {
            int skip = XmlUtils.getIntegerAttribute(tickLblSkipElem, "val");
            catAxis.setTickLabelSkip(skip);
        }
        Element tickMarkSkipElem = XmlUtils.getChildElement(element, "c:tickMarkSkip");
        if (tickMarkSkipElem != null) {
            int skip = XmlUtils.getIntegerAttribute(tickMarkSkipElem, "val");
            catAxis.setTickMarkSkip(skip);
        }
    }
    static int CROSS_BETWEEN = 0;
    static int MID_CAT_X = 1;

    /**
     * Maps c:crossBetween: between 0, midCat 1; null or unknown gives 0, the same as between.
     */
    private int parseCrossBetween(String s) {
        if (s != null) {
            if (s.equalsIgnoreCase("between")) {
                return 0;
            }
            if (s.equalsIgnoreCase("midCat")) {
                return 1;
            }
        }
        return 0;
    }

    /**
     * Reads value axis units. crossBetween needs units and sets true for between. Major and minor
     * units are doubles. A built-in display unit passes its code with 0; a custom one passes -1
     * with the value narrowed to short, so 1000 stays 1000 but 100000 becomes -31072.
     */
    private void readValueAxisUnits(Element element, ValueAxis valAxis, AxisUnits units) throws CellException {
        Element crossBetweenElem = XmlUtils.getChildElement(element, "c:crossBetween");
        if (crossBetweenElem != null && units != null) {
            int crossBetween = parseCrossBetween(XmlUtils.getAttribute(crossBetweenElem, "val"));
            units.setCrossBetween(crossBetween == CROSS_BETWEEN);
        }
        Element majorUnitElem = XmlUtils.getChildElement(element, "c:majorUnit");
        if (majorUnitElem != null) {
            double unit = XmlUtils.getDoubleAttribute(majorUnitElem, "val");
            valAxis.setMajorUnit(unit);
        }
        Element minorUnitElem = XmlUtils.getChildElement(element, "c:minorUnit");
        if (minorUnitElem != null) {
            double unit = XmlUtils.getDoubleAttribute(minorUnitElem, "val");
            valAxis.setMinorUnit(unit);
        }
        Element dispUnitsElem = XmlUtils.getChildElement(element, "c:dispUnits");
        if (dispUnitsElem != null) {
            Element builtInElem = XmlUtils.getChildElement(dispUnitsElem, "c:builtInUnit");
            if (builtInElem != null) {
                short scaleVal = parseDisplayUnit(XmlUtils.getAttribute(builtInElem, "val"));
                valAxis.setDisplayUnit(scaleVal, (short) 0);
            }
            Element custUnitElem = XmlUtils.getChildElement(dispUnitsElem, "c:custUnit");
            if (custUnitElem != null) {
                short custVal = (short) XmlUtils.getIntegerAttribute(custUnitElem, "val");
                valAxis.setDisplayUnit((short) -1, custVal);
            }
        }
    }

    /**
     * Maps c:builtInUnit: hundreds 1, thousands 2, tenThousands 3, hundredThousands 4, millions 5,
     * tenMillions 6, hundredMillions 7, billions 8, trillions 9; null or unknown gives 0.
     */
    private short parseDisplayUnit(String s) {
        if (s != null) {
            if (s.equalsIgnoreCase("hundreds")) {
                return 1;
            }
            if (s.equalsIgnoreCase("thousands")) {
                return 2;
            }
            if (s.equalsIgnoreCase("tenThousands")) {
                return 3;
            }
            if (s.equalsIgnoreCase("hundredThousands")) {
                return 4;
            }
            if (s.equalsIgnoreCase("millions")) {
                return 5;
            }
            if (s.equalsIgnoreCase("tenMillions")) {
                return 6;
            }
            if (s.equalsIgnoreCase("hundredMillions")) {
                return 7;
            }
            if (s.equalsIgnoreCase("billions")) {
                return 8;
            }
            if (s.equalsIgnoreCase("trillions")) {
                return 9;
            }
        }
        return 0;
    }

    /**
     * Reads a date axis' label offset, major and minor units and its three time units. Units are
     * read as doubles and truncated toward zero, so 2.5 becomes 2 and 0.5 becomes 0.
     */
    private void readDateAxisScaling(Element element, DateAxis dateAxis) throws CellException {
        Element lblOffsetElem = XmlUtils.getChildElement(element, "c:lblOffset");
        if (lblOffsetElem != null) {
            int offset = XmlUtils.getIntegerAttribute(lblOffsetElem, "val");
            dateAxis.setLabelOffset(offset);
        }
        Element majorUnitElem = XmlUtils.getChildElement(element, "c:majorUnit");
        if (majorUnitElem != null) {
            double unit = XmlUtils.getDoubleAttribute(majorUnitElem, "val");
            dateAxis.setMajorUnit((int) unit);
        }
        Element minorUnitElem = XmlUtils.getChildElement(element, "c:minorUnit");
        if (minorUnitElem != null) {
            double unit = XmlUtils.getDoubleAttribute(minorUnitElem, "val");
            dateAxis.setMinorUnit((int) unit);
        }
        Element baseTimeElem = XmlUtils.getChildElement(element, "c:baseTimeUnit");
        if (baseTimeElem != null) {
            short timeUnit = parseTimeUnit(XmlUtils.getAttribute(baseTimeElem, "val"));
            dateAxis.setBaseTimeUnit(timeUnit);
        }
        Element majorElem = XmlUtils.getChildElement(element, "c:majorTimeUnit");
        if (majorElem != null) {
            short timeUnit = parseTimeUnit(XmlUtils.getAttribute(majorElem, "val"));
            dateAxis.setMajorTimeUnit(timeUnit);
        }
        Element minorElem = XmlUtils.getChildElement(element, "c:minorTimeUnit");
        if (minorElem != null) {
            short timeUnit = parseTimeUnit(XmlUtils.getAttribute(minorElem, "val"));
            dateAxis.setMinorTimeUnit(timeUnit);
        }
    }

    /**
     * Maps time units: days 3, months 5, years 7; null or unknown gives 0.
     */
    private short parseTimeUnit(String val) {
        if (val != null) {
            if (val.equalsIgnoreCase("days")) {
                return 3;
            }
            if (val.equalsIgnoreCase("months")) {
                return 5;
            }
            if (val.equalsIgnoreCase("years")) {
                return 7;
            }
        }
        return 0;
    }

    /**
     * Reads c:scaling. maxMin, and any unknown word, reverses the axis; a missing c:orientation
     * leaves it as it was. A value scale (kind 1) copies that reversal and reads log base, maximum
     * and minimum; a date scale (kind 2) reads maximum and minimum; other kinds take only the
     * orientation.
     */
    private void readAxisOrientation(Axis axis, Element element) throws CellException {
        short s = axis.getCrossSettings().getScaleKind();
        Element orientationElem = XmlUtils.getChildElement(element, "c:orientation");
        if (orientationElem != null) {
            String orientationStr = XmlUtils.getAttribute(orientationElem, "val");
            int orientation = parseOrientation(orientationStr);
            axis.getCrossSettings().setReversed(orientation == ORIENT_MAX_MIN);
        }
        switch (s) {
            case 1:
                axis.getValueScale().setReversed(axis.getCrossSettings().isReversed());
                readAxisScaling(element, axis.getValueScale());
                break;
            case 2:
                readDateAxisUnits(element, axis.getDateScale());
                break;
        }
    }

    /**
     * c:logBase turns on the logarithmic scale by its presence; its value is not read here. A
     * c:max or c:min turns off the matching automatic bound and sets the value.
     */
    private void readAxisScaling(Element element, ValueAxis valAxis) throws CellException {
        Element logBaseElem = XmlUtils.getChildElement(element, "c:logBase");
        if (logBaseElem != null) {
            valAxis.setLogScale(true);
        }
        Element maxElem = XmlUtils.getChildElement(element, "c:max");
        if (maxElem != null) {
            valAxis.setAutoMaximum(false);
            double maxVal = XmlUtils.getDoubleAttribute(maxElem, "val");
            valAxis.setMaximum(maxVal);
        }
        Element minElem = XmlUtils.getChildElement(element, "c:min");
        if (minElem != null) {
            valAxis.setAutoMinimum(false);
            double minVal = XmlUtils.getDoubleAttribute(minElem, "val");
            valAxis.setMinimum(minVal);
        }
    }
    /**
     * Codes of parseOrientation; ORIENT_MAX_MIN marks a reversed axis.
     */
    static int ORIENT_MAX_MIN = 0;
    static int ORIENT_MIN_MAX = 1;

    /**
     * Maps c:orientation: maxMin 0, minMax 1; null or unknown gives 0, the reversed one.
     */
    private int parseOrientation(String val) {
        if (val != null) {
            if (val.equalsIgnoreCase("maxMin")) {
                return 0;
            }
            if (val.equalsIgnoreCase("minMax")) {
                return 1;
            }
        }
        return 0;
    }

    /**
     * The same bounds as readAxisScaling, for a date scale, with no logarithm.
     */
    private void readDateAxisUnits(Element element, DateAxis dateAxis) throws CellException {
        Element maxElem = XmlUtils.getChildElement(element, "c:max");
        if (maxElem != null) {
            dateAxis.setAutoMaximum(false);
            double maxVal = XmlUtils.getDoubleAttribute(maxElem, "val");
            dateAxis.setMaximum(maxVal);
        }
        Element minElem = XmlUtils.getChildElement(element, "c:min");
        if (minElem != null) {
            dateAxis.setAutoMinimum(false);
            double minVal = XmlUtils.getDoubleAttribute(minElem, "val");
            dateAxis.setMinimum(minVal);
        }
    }

    /**
     * Copies each c:view3D setting that is present into the view's settings for a null anchor;
     * absent ones keep their values.
     */
    private void readView3D(View3D view, Element element) {
        View3DSettings view3DSettings = view.getSettings((CellAnchor) null);
        Element rotXElem = XmlUtils.getChildElement(element, "c:rotX");
        if (rotXElem != null) {
            int rotX = XmlUtils.getIntegerAttribute(rotXElem, "val");
            view3DSettings.setRotationX(rotX);
        }
        Element heightElem = XmlUtils.getChildElement(element, "c:hPercent");
        if (heightElem != null) {
            int height = XmlUtils.getIntegerAttribute(heightElem, "val");
            view3DSettings.setHeightPercent(height);
        }
        Element rotYElem = XmlUtils.getChildElement(element, "c:rotY");
        if (rotYElem != null) {
            int rotY = XmlUtils.getIntegerAttribute(rotYElem, "val");
            view3DSettings.setRotationY(rotY);
        }
        Element depthElem = XmlUtils.getChildElement(element, "c:depthPercent");
        if (depthElem != null) {
            int depth = XmlUtils.getIntegerAttribute(depthElem, "val");
            view3DSettings.setDepthPercent(depth);
        }
        Element axAngElem = XmlUtils.getChildElement(element, "c:rAngAx");
        if (axAngElem != null) {
            boolean flag = XmlUtils.getBooleanAttribute(axAngElem, "val");
            view3DSettings.setRightAngleAxes(flag);
        }
        Element perspectiveElem = XmlUtils.getChildElement(element, "c:perspective");
        if (perspectiveElem != null) {
            int perspective = XmlUtils.getIntegerAttribute(perspectiveElem, "val");
            view3DSettings.setPerspective(perspective);
        }
    }

    /**
     * Only a c:manualLayout inside c:layout changes anything.
     */
    private void readLayout(DrawingObject drawing, Element element) {
        Element layoutElement = XmlUtils.getChildElement(element, "c:layout");
        if (layoutElement != null) {
            Element manualLayoutElement = XmlUtils.getChildElement(layoutElement, "c:manualLayout");
            if (manualLayoutElement != null) {
                readManualLayout(drawing, manualLayoutElement);
            }
        }
    }

    /**
     * Reads c:manualLayout children in document order. Each mode starts as LAYOUT_EDGE_DEFAULT (1)
     * and is replaced when its mode element is read, so a mode affects only value elements after
     * it. With the default, h goes to setTopY, w to setLeftX, x to setWidthKnown and y to
     * setHeightKnown; with edge, h and y go to setHeight, w and x to setWidth. Example: xMode
     * edge, then x 0.1, calls setWidth(0.1); x 0.1 with no xMode calls setWidthKnown(0.1).
     */
    private void readManualLayout(DrawingObject drawing, Element layoutElement) {
        int hMode = LAYOUT_EDGE_DEFAULT;
        int wMode = LAYOUT_EDGE_DEFAULT;
        int xMode = LAYOUT_EDGE_DEFAULT;
        int yMode = LAYOUT_EDGE_DEFAULT;
        BoundedShape.StateAccessor accessor = drawing.getLayout();
        NodeList children = layoutElement.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (!(child instanceof Element)) {
                continue;
            }
            Element child2 = (Element) child;
            if ("c:hMode".equals(child.getNodeName())) {
                hMode = readLayoutMode(child2);
            } else if ("c:h".equals(child.getNodeName())) {
                double h = XmlUtils.getDoubleAttribute(child2, "val");
                if (hMode == LAYOUT_EDGE_DEFAULT) {
                    accessor.setTopY(h);
                } else {
                    accessor.setHeight(h);
                }
            } else if ("c:wMode".equals(child.getNodeName())) {
                wMode = readLayoutMode(child2);
            } else if ("c:w".equals(child.getNodeName())) {
                double w = XmlUtils.getDoubleAttribute(child2, "val");
                if (wMode == LAYOUT_EDGE_DEFAULT) {
                    accessor.setLeftX(w);
                } else {
                    accessor.setWidth(w);
                }
            } else if ("c:xMode".equals(child.getNodeName())) {
                xMode = readLayoutMode(child2);
            } else if ("c:x".equals(child.getNodeName())) {
                if (xMode == LAYOUT_EDGE_DEFAULT) {
                    accessor.setWidthKnown(XmlUtils.getDoubleAttribute(child2, "val"));
                } else {
                    accessor.setWidth(XmlUtils.getDoubleAttribute(child2, "val"));
                }
            } else if ("c:yMode".equals(child.getNodeName())) {
                yMode = readLayoutMode(child2);
            } else if ("c:y".equals(child.getNodeName())) {
                if (yMode == LAYOUT_EDGE_DEFAULT) {
                    accessor.setHeightKnown(XmlUtils.getDoubleAttribute(child2, "val"));
                } else {
                    accessor.setHeight(XmlUtils.getDoubleAttribute(child2, "val"));
                }
            } else if ("c:layoutTarget".equals(child.getNodeName())) {
                // layoutTarget inner passes true; any other value, or none, passes false.
                accessor.setHeightSet("inner".equalsIgnoreCase(XmlUtils.getAttribute(child2, "val")));
            }
        }
    }

    private int readLayoutMode(Element element) {
        String val = XmlUtils.getAttribute(element, "val");
        return parseLayoutTarget(val);
    }
    /**
     * Layout mode codes; LAYOUT_EDGE_DEFAULT equals the factor code and is each mode's starting
     * value.
     */
    static int LAYOUT_EDGE = 0;
    static int LAYOUT_EDGE_DEFAULT = 1;

    /**
     * Maps layout modes: edge 0, factor 1; null or unknown gives 0, the same as edge.
     */
    private int parseLayoutTarget(String val) {
        if (val != null) {
            if (val.equalsIgnoreCase("edge")) {
                return 0;
            }
            if (val.equalsIgnoreCase("factor")) {
                return 1;
            }
        }
        return 0;
    }

    /**
     * Reads c:tx: rich text through a new DrawingTextImporter, and a c:strRef's formula text
     * stored unresolved on the text, which readChartElements and readAxis resolve when they copy
     * titles.
     */
    private void readTextRich(CellLabelled text, Element element) {
        Element richElem = XmlUtils.getChildElement(element, "c:rich");
        if (richElem != null) {
            new DrawingTextImporter(fontContext, packageReader.getResolver()).importText(text, richElem);
        }
        Element formulaElem = XmlUtils.getChildElement(element, "c:strRef");
        if (formulaElem != null) {
            text.setFormulaText(getFormulaText(formulaElem));
        }
    }

    /**
     * Each call uses a fresh DrawingTextImporter with the workbook and the package resolver to
     * apply a text body to the drawing, style and text.
     */
    private void readTextProperties(DrawingObject drawing, TextStyle style, CellLabelled text, Element element) {
        new DrawingTextImporter(fontContext, packageReader.getResolver()).importTextBody(drawing, style, text, element);
    }

    /**
     * Reads fill and alignment for a wall, floor or data table through a binding with no defaults
     * set first.
     */
    private void readShapeProps(com.mirafen.chart.ChartDataPoint pageBase, Element element) {
        readShapeFormat(new CellBinding(null, pageBase.getFillFormat(), pageBase.getAlignment()), element);
    }

    /**
     * Reads an element's c:spPr into a drawing's fill and alignment after initDefaults on the
     * binding; the element, not its c:spPr, is passed in.
     */
    private void readShapeFill(DrawingObject drawing, Element element) {
        ShapeFormat binding = new CellBinding(null, drawing.getFillFormat(), drawing.getAlignment());
        binding.initDefaults();
        readShapeFormat(binding, element);
    }

    /**
     * The same, with an alignment given apart from the drawing, as readAxis does with the axis
     * alignment.
     */
    private void readShapeFill(DrawingObject drawing, CellAlignment alignment, Element element) {
        ShapeFormat binding = new CellBinding(null, drawing.getFillFormat(), alignment);
        binding.initDefaults();
        readShapeFormat(binding, element);
    }

    /**
     * Reads the c:spPr child of parent. Fills are read in the order gradient, no fill, pattern,
     * picture, solid, so later setters run after earlier ones. The line is read only when the
     * format has one, and no fill and solid fill only when it has a fill. An outer shadow turns on
     * the shadow and keeps the effect list XML, and the effect list, 3-D scene and 3-D shape XML
     * are kept in the line style's extra map by tag.
     */
    private void readShapeFormat(ShapeFormat format, Element parent) {
        Element spPr = XmlUtils.getChildElement(parent, "c:spPr");
        if (spPr == null) {
            return;
        }
        Element gradFill = XmlUtils.getChildElement(spPr, "a:gradFill");
        if (gradFill != null) {
            readGradientFill(format, gradFill);
        }
        Element ln = XmlUtils.getChildElement(spPr, "a:ln");
        if (ln != null && format.hasLine()) {
            readLineStyle(format.getLineStyle(), ln);
        }
        if (XmlUtils.getChildElement(spPr, "a:noFill") != null && format.hasFill()) {
            format.getFill().setNoFill();
        }
        Element pattFill = XmlUtils.getChildElement(spPr, "a:pattFill");
        if (pattFill != null) {
            readPatternFill(format, pattFill);
        }
        Element blipFill = XmlUtils.getChildElement(spPr, "a:blipFill");
        if (blipFill != null) {
            readBlipFill(format, blipFill);
        }
        Element solidFill = XmlUtils.getChildElement(spPr, "a:solidFill");
        if (solidFill != null) {
            readSolidFill(format, solidFill);
        }
        // Check for outer shadow effect
        Element effectLst = XmlUtils.getChildElement(spPr, "a:effectLst");
        // An effect list counts as a shadow only when it holds a:outerShdw.
        if (effectLst != null && XmlUtils.getChildElement(effectLst, "a:outerShdw") != null) {
            format.setShadow(true);
            format.setShadowXml(serializeElement(effectLst));
        }
        // Keep the raw XML of these elements
        HashMap formatXml = format.getLineStyle().getExtraXml();
        // Each tag present replaces any earlier entry under the same key in the extra map.
        for (String tag : new String[]{"a:effectLst", "a:scene3d", "a:sp3d"}) {
            Element elem = XmlUtils.getChildElement(spPr, tag);
            if (elem != null) {
                formatXml.put(tag, serializeElement(elem));
            }
        }
    }

    /**
     * Only the first gradient stop's color becomes the fill color; the whole a:gradFill is kept as
     * XML next to it. Without a:gsLst or a stop nothing is set.
     */
    private void readGradientFill(ShapeFormat format, Element gradFill) {
        Element gsLst = XmlUtils.getChildElement(gradFill, "a:gsLst");
        if (gsLst == null) {
            return;
        }
        Element gs = XmlUtils.getChildElement(gsLst, "a:gs");
        if (gs == null) {
            return;
        }
        PaletteColor color = readColor(gs);
        FillFormat fill = format.getFill();
        fill.setColor(color);
        fill.setGradientXml(serializeElement(gradFill));
    }

    /**
     * The same for a line: the first stop's color and the whole gradient XML.
     */
    private void readLineGradient(LineFormat lineStyle, Element lineFill) {
        Element gsLst = XmlUtils.getChildElement(lineFill, "a:gsLst");
        if (gsLst == null) {
            return;
        }
        Element gs = XmlUtils.getChildElement(gsLst, "a:gs");
        if (gs == null) {
            return;
        }
        PaletteColor color = readColor(gs);
        LineFormat lineStyle2 = lineStyle;
        lineStyle2.setColor(color);
        lineStyle2.setGradientXml(serializeElement(lineFill));
    }

    /**
     * Reads a:pattFill: the prst name through parsePatternType, and fore and back colors, each
     * PaletteColor(0) when its element is missing.
     */
    private void readPatternFill(ShapeFormat format, Element pattFill) {
        String prst = XmlUtils.getAttribute(pattFill, "prst");
        int pattern = parsePatternType(prst);
        PaletteColor fgColor = new PaletteColor(0);
        PaletteColor bgColor = new PaletteColor(0);
        Element fgElem = XmlUtils.getChildElement(pattFill, "a:fgClr");
        if (fgElem != null) {
            fgColor = readColor(fgElem);
        }
        Element bgElem = XmlUtils.getChildElement(pattFill, "a:bgClr");
        if (bgElem != null) {
            bgColor = readColor(bgElem);
        }
        format.getFill().setPattern(pattern, fgColor, bgColor);
    }

    /**
     * Reads a:blipFill. The blip is found by local name, its r:embed looked up in the chart's
     * imageRels and queued in pendingImageIds, and the target resolved against xl/drawings/ to
     * read the image bytes. The image is interned in the workbook's image store, marked as a
     * metafile when the path ends in emf, and set as the fill. Any exception while reading or
     * interning is ignored and the fill keeps its earlier state.
     */
    private void readBlipFill(ShapeFormat format, Element blipFill) {
        Element blip = XmlUtils.getChildElementByLocalName(blipFill, "blip");
        if (blip != null) {
            String rId = XmlUtils.getAttribute(blip, "r:embed");
            Relationship rel = drawingContext.getChart().imageRels.getRelationship(rId);
            FillFormat fill = format.getFill();
            if (pendingImageIds == null) {
                pendingImageIds = new ArrayList<String>();
            }
            // Queued before the image is read, so readChart registers the id even when reading the
            // image fails.
            pendingImageIds.add(rId);
            String resolvedPath = TargetResolver.resolve(rel.getTarget());
            try {
                String imagePath = PathUtil.resolve("xl/drawings/", resolvedPath);
                byte[] imageBytes = packageReader.readPartBytes(imagePath);
                ImageData imageData = new ImageData(imageBytes);
                ImageData loaded = fontContext.imageStore.intern(imageData);
                if (imagePath.endsWith("emf")) {
                    loaded.setMetafile(true);
                }
                fill.setImage(loaded);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Sets a solid color on formats with a fill and derives transparency from its alpha transform.
     * Example: alpha 75000 gives 1 − 0.75 = 0.25; 100000 gives 0; without alpha, transparency is
     * not set.
     */
    private void readSolidFill(ShapeFormat format, Element solidFill) {
        if (format.hasFill()) {
            PaletteColor color = readColor(solidFill);
            FillFormat fill = format.getFill();
            fill.setColor(color);
            // Alpha is given in thousandths of a percent, 100000 being opaque
            int pct = 0;
            // The color is cast to TransformColor to read its transforms, so readColor must return
            // that type here.
            if (((TransformColor) color).transforms.containsKey(ColorTransform.alpha)) {
                pct = (Integer) ((TransformColor) color).transforms.get(ColorTransform.alpha);
                fill.setTransparency(1.0f - (float) pct / 100000f);
            }
        }
    }

    /**
     * Parses a color element with a new ColorParser, the package resolver and the workbook.
     */
    public PaletteColor readColor(Element colorElem) {
        ColorParser parser = new ColorParser();
        return parser.parse(colorElem, packageReader.getResolver(), fontContext);
    }

    /**
     * Reads a:ln. Width is taken as an integer when present; cap, cmpd and algn are kept as
     * strings in the extra map. No fill removes the line; solid fill sets dash style 1 and the
     * color; a:prstDash, read after it, replaces that dash style; a gradient and round joins
     * follow.
     */
    private void readLineStyle(LineFormat lineStyle, Element lineElem) {
        if (XmlUtils.hasAttribute(lineElem, "w")) {
            int width = XmlUtils.getIntegerAttribute(lineElem, "w");
            lineStyle.setWidth(width);
        }
        HashMap props = lineStyle.getExtraXml();
        for (String attr : new String[]{"cap", "cmpd", "algn"}) {
            if (XmlUtils.hasAttribute(lineElem, attr)) {
                props.put(attr, XmlUtils.getAttribute(lineElem, attr));
            }
        }
        Element noFill = XmlUtils.getChildElement(lineElem, "a:noFill");
        if (noFill != null) {
            lineStyle.setNoLine();
        }
        Element solidFill = XmlUtils.getChildElement(lineElem, "a:solidFill");
        if (solidFill != null) {
            lineStyle.setDashStyle(1);
            PaletteColor color = readColor(solidFill);
            lineStyle.setColor(color);
        }
        Element prstDash = XmlUtils.getChildElement(lineElem, "a:prstDash");
        if (prstDash != null) {
            String dashVal = XmlUtils.getAttribute(prstDash, "val");
            int dashStyle = parseDashStyle(dashVal);
            lineStyle.setDashStyle(dashStyle);
        }
        Element gradFill = XmlUtils.getChildElement(lineElem, "a:gradFill");
        if (gradFill != null) {
            readLineGradient(lineStyle, gradFill);
        }
        Element round = XmlUtils.getChildElement(lineElem, "a:round");
        if (round != null) {
            lineStyle.setRound(true);
        }
    }

    /**
     * Maps a:prstDash: solid 1, dot and sysDot 2, sysDash 3, dash 4, dashDot and sysDashDot 5,
     * lgDash 6, lgDashDot 7, lgDashDotDot 8, sysDashDotDot 9; null or unknown gives 1, the same as
     * solid.
     */
    private int parseDashStyle(String s) {
        if (s != null) {
            if (s.equalsIgnoreCase("solid")) {
                return 1;
            }
            if (s.equalsIgnoreCase("sysDot") || s.equalsIgnoreCase("dot")) {
                return 2;
            }
            if (s.equalsIgnoreCase("sysDash")) {
                return 3;
            }
            if (s.equalsIgnoreCase("dash")) {
                return 4;
            }
            if (s.equalsIgnoreCase("dashDot") || s.equalsIgnoreCase("sysDashDot")) {
                return 5;
            }
            if (s.equalsIgnoreCase("lgDash")) {
                return 6;
            }
            if (s.equalsIgnoreCase("lgDashDot")) {
                return 7;
            }
            if (s.equalsIgnoreCase("lgDashDotDot")) {
                return 8;
            }
            if (s.equalsIgnoreCase("sysDashDotDot")) {
                return 9;
            }
        }
        return 1;
    }

    /**
     * Maps a:pattFill prst names to pattern codes 0 to 47. Some pairs share a code, such as vert
     * and ltVert (3), lgGrid and cross (15), wdDnDiag and dnDiag (34), openDmnd and diagCross
     * (39), wdUpDiag and upDiag (42). Null or unknown gives 0, the same as pct5.
     */
    private int parsePatternType(String s) {
        if (s != null) {
            if (s.equalsIgnoreCase("pct5")) {
                return 0;
            }
            if (s.equalsIgnoreCase("pct50")) {
                return 1;
            }
            if (s.equalsIgnoreCase("ltDnDiag")) {
                return 2;
            }
            if (s.equalsIgnoreCase("vert") || s.equalsIgnoreCase("ltVert")) {
                return 3;
            }
            if (s.equalsIgnoreCase("dashDnDiag")) {
                return 4;
            }
            if (s.equalsIgnoreCase("zigZag")) {
                return 5;
            }
            if (s.equalsIgnoreCase("divot")) {
                return 6;
            }
            if (s.equalsIgnoreCase("smGrid")) {
                return 7;
            }
            if (s.equalsIgnoreCase("pct10")) {
                return 8;
            }
            if (s.equalsIgnoreCase("pct60")) {
                return 9;
            }
            if (s.equalsIgnoreCase("ltUpDiag")) {
                return 10;
            }
            if (s.equalsIgnoreCase("horz")) {
                return 11;
            }
            if (s.equalsIgnoreCase("dashUpDiag")) {
                return 12;
            }
            if (s.equalsIgnoreCase("wave")) {
                return 13;
            }
            if (s.equalsIgnoreCase("dotGrid")) {
                return 14;
            }
            if (s.equalsIgnoreCase("lgGrid") || s.equalsIgnoreCase("cross")) {
                return 15;
            }
            if (s.equalsIgnoreCase("pct20")) {
                return 16;
            }
            if (s.equalsIgnoreCase("pct70")) {
                return 17;
            }
            if (s.equalsIgnoreCase("dkDnDiag")) {
                return 18;
            }
            if (s.equalsIgnoreCase("narVert")) {
                return 19;
            }
            if (s.equalsIgnoreCase("dashHorz")) {
                return 20;
            }
            if (s.equalsIgnoreCase("diagBrick")) {
                return 21;
            }
            if (s.equalsIgnoreCase("dotDmnd")) {
                return 22;
            }
            if (s.equalsIgnoreCase("smCheck")) {
                return 23;
            }
            if (s.equalsIgnoreCase("pct25")) {
                return 24;
            }
            if (s.equalsIgnoreCase("pct75")) {
                return 25;
            }
            if (s.equalsIgnoreCase("dkUpDiag")) {
                return 26;
            }
            if (s.equalsIgnoreCase("narHorz")) {
                return 27;
            }
            if (s.equalsIgnoreCase("dashVert")) {
                return 28;
            }
            if (s.equalsIgnoreCase("horzBrick")) {
                return 29;
            }
            if (s.equalsIgnoreCase("shingle")) {
                return 30;
            }
            if (s.equalsIgnoreCase("lgCheck")) {
                return 31;
            }
            if (s.equalsIgnoreCase("pct30")) {
                return 32;
            }
            if (s.equalsIgnoreCase("pct80")) {
                return 33;
            }
            if (s.equalsIgnoreCase("wdDnDiag") || s.equalsIgnoreCase("dnDiag")) {
                return 34;
            }
            if (s.equalsIgnoreCase("dkVert")) {
                return 35;
            }
            if (s.equalsIgnoreCase("smConfetti")) {
                return 36;
            }
            if (s.equalsIgnoreCase("weave")) {
                return 37;
            }
            if (s.equalsIgnoreCase("trellis")) {
                return 38;
            }
            if (s.equalsIgnoreCase("openDmnd") || s.equalsIgnoreCase("diagCross")) {
                return 39;
            }
            if (s.equalsIgnoreCase("pct40")) {
                return 40;
            }
            if (s.equalsIgnoreCase("pct90")) {
                return 41;
            }
            if (s.equalsIgnoreCase("wdUpDiag") || s.equalsIgnoreCase("upDiag")) {
                return 42;
            }
            if (s.equalsIgnoreCase("dkHorz")) {
                return 43;
            }
            if (s.equalsIgnoreCase("lgConfetti")) {
                return 44;
            }
            if (s.equalsIgnoreCase("plaid")) {
                return 45;
            }
            if (s.equalsIgnoreCase("sphere")) {
                return 46;
            }
            if (s.equalsIgnoreCase("solidDmnd")) {
                return 47;
            }
        }
        return 0;
    }

    /**
     * Stores literal points as cached values of one series slot. The grid is sized one row by
     * c:ptCount, and each point's index must fall below that count. Each c:pt goes to the column
     * of its idx attribute, or of its position among the points when it has none, as a number or
     * text by valueType; a point without c:v leaves its cell unset. row is the series index and
     * col the slot. Example: ptCount 3 with points idx 0 and 2 fills columns 0 and 2 and leaves 1
     * empty.
     */
    private void readCachedValues(Worksheet sheet, int row, int col, int valueType, Element numElement) throws CellException {
        CellGrid dataArray = new CellGrid();
        Element ptCountElem = XmlUtils.getChildElement(numElement, "c:ptCount");
        if (ptCountElem != null) {
            int ptCount = XmlUtils.getIntegerAttribute(ptCountElem, "val");
            dataArray.resize(1, ptCount);
        }
        NodeList points = XmlUtils.getChildElements(numElement, "c:pt");
        if (points != null) {
            for (int i = 0; i < points.getLength(); i++) {
                Element point = (Element) points.item(i);
                int idx = XmlUtils.hasAttribute(point, "idx") ? XmlUtils.getIntegerAttribute(point, "idx") : i;
                CellValue cellValue = new CellValue();
                Element valueElem = XmlUtils.getChildElement(point, "c:v");
                if (valueElem != null) {
                    switch (valueType) {
                        case 0:
                            cellValue.setNumber(XmlUtils.getDoubleValue(valueElem));
                            break;
                        case 1:
                            cellValue.setText(new TextBuffer(XmlUtils.getTextValue(valueElem)));
                            break;
                    }
                    dataArray.cells[0][idx] = cellValue;
                }
            }

        }
        sheet.setSeriesValues(row, col, dataArray);
    }

    /**
     * Serializes an element with a default identity Transformer and returns the text after the
     * first ?>, which drops the XML declaration. A failure is printed and gives null, which
     * callers store as it is.
     */
    private String serializeElement(Element element) {
        try {
            StringWriter writer = new StringWriter();
            TransformerFactory.newInstance().newTransformer()
                    .transform(new DOMSource(element), new StreamResult(writer));
            String output = writer.toString();
            // Strip XML declaration
            return output.substring(output.indexOf("?>") + 2);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
