/*
 * Converts between the in-memory workbook model and xlsx packages, in both directions. Writing
 * builds each part as an XML string and hands it to a PackageWriter. Every sheet is written before
 * the styles and shared strings, because writing the cells is what fills the StyleTables with
 * fonts, fills, borders, number formats, xfs, dxfs and strings. Reading goes the other way:
 * package and workbook relationships, then shared strings and styles, then each sheet, then the
 * formulas that failed the first time, the defined names and the view. Instance state (dxfs,
 * sheetViews, unread, the pivot counter and reader, externalBooks) ties these steps together.
 */
package com.mirafen.sheet;

import com.mirafen.CellException;
import com.mirafen.border.CellBorders;
import com.mirafen.border.PaletteColor;
import com.mirafen.border.TextStyle;
import com.mirafen.core.CellValue;
import com.mirafen.core.Criteria;
import com.mirafen.core.TextBuffer;
import com.mirafen.opc.OpcPackage;
import com.mirafen.opc.PackageWriter;
import com.mirafen.opc.XmlUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * State shared by the readers and writers of one package: the VML shape types written so far, and
 * the reading of SpreadsheetML run properties.
 */
public class PackageContext implements ResourceResolver {

    /**
     * VML shape types already written, by type id.
     */
    public HashMap shapeCache = new HashMap();

    /**
     * Names of the external workbooks of the package; external reference n is at index n - 1.
     */
    public ArrayList externalBooks = new ArrayList();

    /** The options of the view that shows the book (its grid lines and zoom are the active sheet's), or null. */
    private ViewOptions view;

    /** The differential formats (of the conditional formats) of the package being read. */
    private final ArrayList<ShapeRecord> dxfs = new ArrayList<ShapeRecord>();

    /**
     * Leaves view null, so sheet views are neither written from view options nor read into them.
     */
    public PackageContext() {
    }

    /**
     * With view options, the active sheet's sheetView carries their grid lines and zoom on
     * writing, and readWorkbook sets them from that sheet's first sheetView.
     */
    public PackageContext(ViewOptions view) {
        this.view = view;
    }

    /**
     * Resolves a part name against a folder, as PathUtil.resolve does.
     */
    public static String resolvePath(String folder, String target) {
        return PathUtil.resolve(folder, target);
    }

    /**
     * Applies a run properties element (rPr) to a text style: b, i, strike, u, vertAlign, sz (in
     * points; the style keeps twips), rFont, charset and color (indexed or rgb). A null element
     * leaves the style as it is.
     */
    public void readRunProperties(Element rPr, TextStyle style) {
        // Null for an absent rPr, so callers can pass the result of child(...) without checking
        // it.
        if (rPr == null) {
            return;
        }
        // Only direct children are walked, in document order, so a later element of the same name
        // overrides an earlier one.
        NodeList children = rPr.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node node = children.item(i);
            if (!(node instanceof Element)) {
                continue;
            }
            Element e = (Element) node;
            // getLocalName is null for nodes built without namespace awareness, and the node name
            // is the fallback then.
            String name = e.getLocalName() != null ? e.getLocalName() : e.getNodeName();
            String val = XmlUtils.getAttribute(e, "val");
            if (name.equals("b")) {
                // A null val counts as on in isOn, so a bare <b/> makes the text bold, while "0"
                // or "false" turns it off.
                style.bold = isOn(val);
            } else if (name.equals("i")) {
                style.italic = isOn(val);
            } else if (name.equals("strike")) {
                style.strikethrough = isOn(val);
            } else if (name.equals("u")) {
                // Any u value other than "none", including an absent val, maps to plain underline;
                // no underline kind is kept here.
                style.setUnderline(val == null || !val.equals("none"));
            } else if (name.equals("vertAlign")) {
                // Both flags come from the one val, so "baseline" clears both and the two are
                // never set together.
                style.superscript = "superscript".equals(val);
                style.subscript = "subscript".equals(val);
            } else if (name.equals("sz") && val != null) {
                // Points become twips: sz val="11" gives 11 × 20 = 220, and "10.5" gives 210.
                style.fontSize = (int) Math.round(Double.parseDouble(val) * 20);
            } else if (name.equals("rFont") && val != null) {
                style.setFontName(val);
            } else if (name.equals("charset") && val != null) {
                // charset is kept as the number the file gives; fontXml writes it back only when
                // it is not zero.
                style.charset = Integer.parseInt(val);
            } else if (name.equals("color")) {
                // An auto, indexed or rgb colour is kept; a color element with none of these
                // yields null and leaves the style's colour alone.
                PaletteColor color = readColor(e);
                if (color != null) {
                    style.setShadowColor(color);
                }
            }
        }
    }

    /**
     * Replaces each workbook index "[n]" outside quotes by the name of external workbook n, and
     * drops "[0]", which is the package's own workbook. Unknown indexes are left as they are.
     */
    @Override
    public String resolveFormula(String formula) {
        if (formula == null) {
            return null;
        }
        StringBuilder out = new StringBuilder(formula.length());
        // True between an opening and a closing apostrophe, so a quoted sheet name such as 'Q[1]'
        // is copied untouched; a doubled apostrophe toggles twice and ends up unchanged.
        boolean quoted = false;
        for (int i = 0; i < formula.length(); i++) {
            char c = formula.charAt(i);
            // The matching ']' is looked for only at an unquoted '['. The test close > i + 1 on
            // the next line needs at least one character between the brackets, and isDigits needs
            // all of them to be digits.
            int close = c == '[' && !quoted ? formula.indexOf(']', i) : -1;
            if (close > i + 1 && isDigits(formula, i + 1, close)) {
                int index = Integer.parseInt(formula.substring(i + 1, close));
                // With externalBooks = {"Prices.xlsx"}: "[0]Sheet1!A1" becomes "Sheet1!A1",
                // "[1]Sheet1!A1" becomes "[Prices.xlsx]Sheet1!A1", and "[2]Sheet1!A1" falls
                // through and is copied as it stands.
                if (index == 0) {
                    // Setting i to close lets the loop's i++ step past the ']'.
                    i = close;
                    continue;
                }
                // Book n is stored at n - 1; an index past the list falls through to the plain
                // copy below.
                if (index <= externalBooks.size()) {
                    out.append('[').append(externalBooks.get(index - 1)).append(']');
                    i = close;
                    continue;
                }
            }
            // The quote toggle comes after the bracket test and works on the character itself, so
            // the apostrophe is still copied.
            if (c == '\'') {
                quoted = !quoted;
            }
            out.append(c);
        }
        return out.toString();
    }

    /**
     * Also true for an empty range; callers rule that out with close > i + 1.
     */
    private static boolean isDigits(String text, int start, int end) {
        for (int i = start; i < end; i++) {
            if (!Character.isDigit(text.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * An absent val (null) counts as on, matching how a bare toggle element sets its property.
     */
    private static boolean isOn(String val) {
        return val == null || val.equals("1") || val.equalsIgnoreCase("true");
    }

    private static PaletteColor readColor(Element color) {
        // auto wins over indexed and rgb when several are present, and indexed wins over rgb.
        if (XmlUtils.getBooleanAttribute(color, "auto")) {
            return new PaletteColor(true);
        }
        String indexed = XmlUtils.getAttribute(color, "indexed");
        if (indexed != null) {
            return new PaletteColor(Integer.parseInt(indexed));
        }
        String rgb = XmlUtils.getAttribute(color, "rgb");
        if (rgb != null) {
            // The rgb text is ARGB, and masking with 0xFFFFFF drops the alpha byte, so "FF1F4E79"
            // keeps 0x1F4E79.
            return new PaletteColor(XmlUtils.parseHex(rgb) & 0xFFFFFF, false);
        }
        // A color element with no auto, indexed or rgb attribute has no value the palette can take
        // here.
        return null;
    }

    // ---------------------------------------------------------------- the workbook as an xlsx package

    static final String NS_MAIN = "http://schemas.openxmlformats.org/spreadsheetml/2006/main";
    /**
     * Also the prefix of every relationship type that rel writes, for example NS_REL +
     * "/worksheet".
     */
    static final String NS_REL = "http://schemas.openxmlformats.org/officeDocument/2006/relationships";
    /**
     * Namespace of the Relationships root element of the .rels parts.
     */
    static final String NS_PKG_REL = "http://schemas.openxmlformats.org/package/2006/relationships";
    /**
     * A content type is this prefix plus the part kind, for example CT_SHEETML + "worksheet+xml".
     */
    static final String CT_SHEETML = "application/vnd.openxmlformats-officedocument.spreadsheetml.";

    /** Fill pattern names by the model's pattern number (0 none, 1 solid, then the patterns). */
    static final String[] FILL_PATTERNS = {"none", "solid", "mediumGray", "darkGray", "lightGray",
            "darkHorizontal", "darkVertical", "darkDown", "darkUp", "darkGrid", "darkTrellis", "lightHorizontal",
            "lightVertical", "lightDown", "lightUp", "lightGrid", "lightTrellis", "gray125", "gray0625"};
    /** Border line names by the model's line style. */
    static final String[] LINE_STYLES = {null, "thin", "medium", "dashed", "dotted", "thick", "double", "hair",
            "mediumDashed", "dashDot", "mediumDashDot", "dashDotDot", "mediumDashDotDot", "slantDashDot"};
    /** Error texts by the model's error code (1 #NULL! to 7 #N/A). */
    static final String[] ERROR_TEXTS = {"#VALUE!", "#NULL!", "#DIV/0!", "#VALUE!", "#REF!", "#NAME?", "#NUM!", "#N/A"};
    /**
     * Horizontal alignments by the format's alignment number. styleIndex writes only 1 to 4,
     * leaving 0 (general) as the default, and readStyles maps unknown text to 0.
     */
    static final String[] H_ALIGN = {"general", "left", "center", "right", "fill"};

    /** The vertical alignments by their border/Alignment codes. */
    static final String[] V_ALIGN = {"top", "center", "bottom"};
    /** Built-in defined names by id (6 the print area, 7 the print titles, 13 the filter area). */
    static final String[] BUILTIN_NAMES = {"Consolidate_Area", "Auto_Open", "Auto_Close", "Extract", "Database",
            "Criteria", "Print_Area", "Print_Titles", "Recorder", "Data_Form", "Auto_Activate", "Auto_Deactivate",
            "Sheet_Title", "_FilterDatabase"};
    /** Validation types and operators by the model's numbers; conditional format operators from 1. */
    static final String[] VALIDATION_TYPES = {"none", "whole", "decimal", "list", "date", "time", "textLength", "custom"};
    /**
     * Used 0-based by data validations and 1-based by conditional format rules, where operator 0
     * means none; a rule's operator n is written as OPERATORS[n - 1].
     */
    static final String[] OPERATORS = {"between", "notBetween", "equal", "notEqual", "greaterThan", "lessThan",
            "greaterThanOrEqual", "lessThanOrEqual"};
    /**
     * Validation error styles by the record's number; the reader maps unknown text to 0, stop.
     */
    static final String[] ERROR_STYLES = {"stop", "warning", "information"};
    /** The sheet protection attributes by the bit of the operation they forbid (objects 1 ... selectUnlockedCells 0x4000). */
    static final String[] PROTECTIONS = {"objects", "scenarios", "formatCells", "formatColumns", "formatRows",
            "insertColumns", "insertRows", "insertHyperlinks", "deleteColumns", "deleteRows", "selectLockedCells", "sort",
            "autoFilter", "pivotTables", "selectUnlockedCells"};

    /** The styles of a package being written: each table keyed by what its entries hold. */
    private static final class StyleTables {
        /**
         * Formats in cellXfs order: a format's index here is its s attribute, and xfXml holds the
         * matching xf elements in the same order.
         */
        final ArrayList<ShapeRecord> xfs = new ArrayList<ShapeRecord>();
        /**
         * Each of fonts, fills, borders and dxfs maps an element's XML text to its id. Equal XML
         * shares one id, and insertion order is id order, which table relies on when writing the
         * entries out.
         */
        final LinkedHashMap<String, Integer> fonts = new LinkedHashMap<String, Integer>();
        final LinkedHashMap<String, Integer> fills = new LinkedHashMap<String, Integer>();
        final LinkedHashMap<String, Integer> borders = new LinkedHashMap<String, Integer>();
        /**
         * Number format codes mapped to ids, which start at 164 so that no built-in id is taken.
         */
        final LinkedHashMap<String, Integer> numFmts = new LinkedHashMap<String, Integer>();
        final StringBuilder xfXml = new StringBuilder();
        /**
         * Shared strings in sst order; stringIndex gives each text's position, so a repeated text
         * is stored once.
         */
        final ArrayList<String> strings = new ArrayList<String>();
        final HashMap<String, Integer> stringIndex = new HashMap<String, Integer>();
        final LinkedHashMap<String, Integer> dxfs = new LinkedHashMap<String, Integer>();
    }

    /**
     * Writes the book as an xlsx package (workbook, worksheet, styles and sharedStrings parts) to
     * out; the stream is flushed, not closed.
     */
    public void writeWorkbook(Workbook book, OutputStream out) throws IOException, CellException {
        PackageWriter pkg = new PackageWriter(out);
        StyleTables st = new StyleTables();
        // One drawing state serves every sheet and pivot cache of this write.
        DrawingState drawings = new DrawingState(this, book);
        // Fill ids 0 and 1 are taken by these two entries before any format is seen. A format
        // without a pattern yields the same XML as the first entry and so gets fill id 0.
        st.fills.put("<fill><patternFill patternType=\"none\"/></fill>", 0);
        st.fills.put("<fill><patternFill patternType=\"gray125\"/></fill>", 1);
        // The book's default format is registered first, so it becomes xf 0, the style of a cell
        // without an s attribute; cellXml relies on this to skip empty default cells.
        styleIndex(book, st, book.getDefaultFormat());
        StringBuilder wb = new StringBuilder(xmlHeader()).append("<workbook xmlns=\"").append(NS_MAIN)
                .append("\" xmlns:r=\"").append(NS_REL).append("\"><bookViews><workbookView activeTab=\"")
                .append(Math.max(0, book.getActiveSheetIndex())).append("\"/></bookViews><sheets>");
        StringBuilder wbRels = new StringBuilder(xmlHeader()).append("<Relationships xmlns=\"").append(NS_PKG_REL)
                .append("\">");
        // Sheet i is written as part number i + 1 and as relationship rId(i + 1). Styles, shared
        // strings and pivot caches take the ids after count, so no ids collide.
        int count = book.getSheetCount();
        for (int i = 0; i < count; i++) {
            Cell sheet = book.getSheet(i);
            // A chart sheet gets a chartsheet part and no cell data, so it adds nothing to st.
            if (sheet.isChart()) {
                String part = "xl/chartsheets/sheet" + (i + 1) + ".xml";
                write(pkg, part, CT_SHEETML + "chartsheet+xml", chartSheetXml(book, sheet, pkg, part, drawings));
                rel(wbRels, "rId" + (i + 1), "/chartsheet", "chartsheets/sheet" + (i + 1) + ".xml", false);
            } else {
                String part = "xl/worksheets/sheet" + (i + 1) + ".xml";
                write(pkg, part, CT_SHEETML + "worksheet+xml", sheetXml(book, sheet, st, pkg, part, drawings));
                rel(wbRels, "rId" + (i + 1), "/worksheet", "worksheets/sheet" + (i + 1) + ".xml", false);
            }
            // Hidden state 1 is written as hidden, 2 as veryHidden, and any other value as
            // visible. A single append closes the sheetId value and opens the state attribute.
            wb.append("<sheet name=\"").append(esc(sheet.getName())).append("\" sheetId=\"").append(i + 1)
                    .append(sheet.getHiddenState() == 1 ? "\" state=\"hidden" : sheet.getHiddenState() == 2 ? "\" state=\"veryHidden" : "")
                    .append("\" r:id=\"rId").append(i + 1).append("\"/>");
        }
        wb.append("</sheets>");
        StringBuilder names = new StringBuilder();
        // Defined names are written after the sheets and before pivotCaches, the order the
        // workbook element needs.
        for (int i = 0; i < book.getNameCount(); i++) {
            DefinedName n = book.getDefinedNameRecord(i);
            // a built-in name ("_xlnm." and its id) is a sheet's, under its name in the format
            boolean builtin = (n.getFlags() & DefinedName.BUILTIN) != 0;
            // A name that is not built-in gets -1 and is not looked up in BUILTIN_NAMES.
            int id = builtin ? builtinId(n.getName()) : -1;
            // Skipped: a built-in name whose id is unknown or that has no sheet scope, and any
            // name without a formula. The test groups as (builtin && (...)) || formula == null.
            if (builtin && (id < 0 || n.scope == null) || n.formula == null) {
                continue;
            }
            // A workbook-level name's references are rendered as seen from the first sheet.
            Cell at = n.scope != null ? n.scope : book.getSheet(0);
            // Renders the stored formula as text at row 0, column 0 of that sheet; null text is
            // written as an empty name further down.
            TextBuffer text = book.getFormulaManager().evaluateRef(n.formula, book, at, 0, 0, book.getSettings());
            if (builtin && text != null) {
                // Built-in names are written with every reference qualified by the scope sheet:
                // "$A$1:$D$20" on sheet "Q1" becomes "'Q1'!$A$1:$D$20". readWorkbook undoes this
                // with unqualify.
                text = new TextBuffer(qualify(at.getName(), text.toString()));
            }
            names.append("<definedName name=\"").append(esc(builtin ? "_xlnm." + BUILTIN_NAMES[id] : n.getName())).append('"');
            if (n.scope != null) {
                names.append(" localSheetId=\"").append(n.scope.getIndex()).append('"');
            }
            // Of the built-in names, only id 13, the filter database, keeps its hidden flag.
            if (n.isHidden() && (!builtin || id == 13)) {
                names.append(" hidden=\"1\"");
            }
            names.append('>').append(esc(text == null ? "" : text.toString())).append("</definedName>");
        }
        // A definedNames element is written only when at least one name passed the checks above.
        if (names.length() > 0) {
            wb.append("<definedNames>").append(names).append("</definedNames>");
        }
        // the pivot caches that the sheets' pivot tables show, with their records
        com.mirafen.n.biffwriter.ShapeList caches = book.getShapeList();
        for (int i = 0; i < caches.size(); i++) {
            String part = "xl/pivotCache/pivotCacheDefinition" + (i + 1) + ".xml";
            java.io.StringWriter definition = new java.io.StringWriter();
            // The writer returns the cache definition's own relationships, which are written
            // beside the definition as its .rels part.
            com.mirafen.opc.Relationships cacheRels = new com.mirafen.n.biffwriter.PivotCacheWriter(book)
                    .writePivotCacheDefinition(caches.getShape(i), definition, pkg);
            write(pkg, part, CT_SHEETML + "pivotCacheDefinition+xml", definition.toString());
            // The drawing state is pointed at this package before its relationship writer is used.
            drawings.pkg = pkg;
            drawings.writeRelationshipsFile(PathUtil.relsPath(part), cacheRels);
            // Cache i takes rId(count + 3 + i), after the styles at count + 1 and the shared
            // strings at count + 2.
            rel(wbRels, "rId" + (count + 3 + i), "/pivotCacheDefinition", "pivotCache/pivotCacheDefinition" + (i + 1) + ".xml", false);
            // pivotCaches opens with the first cache and closes with the last, so nothing is
            // written when there are no caches. cacheId i + 1 matches the cacheId that sheetXml
            // set on the pivot tables that show this cache.
            wb.append(i == 0 ? "<pivotCaches>" : "").append("<pivotCache cacheId=\"").append(i + 1).append("\" r:id=\"rId")
                    .append(count + 3 + i).append("\"/>").append(i == caches.size() - 1 ? "</pivotCaches>" : "");
        }
        wb.append("</workbook>");
        write(pkg, "xl/workbook.xml", CT_SHEETML + "sheet.main+xml", wb.toString());
        // The styles and shared strings are written only now, because sheetXml and cellXml fill st
        // while the sheets are written.
        write(pkg, "xl/styles.xml", CT_SHEETML + "styles+xml", stylesXml(st));
        // count and uniqueCount are equal, because each text is stored once however many cells
        // show it.
        StringBuilder sst = new StringBuilder(xmlHeader()).append("<sst xmlns=\"").append(NS_MAIN)
                .append("\" count=\"").append(st.strings.size()).append("\" uniqueCount=\"")
                .append(st.strings.size()).append("\">");
        for (String s : st.strings) {
            // A literal "_x0041_" in cell text would read back as an escape, so its underscore is
            // written as "_x005F_". That gives "_x005F_x0041_", which unescape turns back into
            // "_x0041_".
            sst.append("<si><t xml:space=\"preserve\">").append(esc(s.replaceAll("_(?=x[0-9A-Fa-f]{4}_)", "_x005F_")))
                    .append("</t></si>");
        }
        write(pkg, "xl/sharedStrings.xml", CT_SHEETML + "sharedStrings+xml", sst.append("</sst>").toString());
        rel(wbRels, "rId" + (count + 1), "/styles", "styles.xml", false);
        rel(wbRels, "rId" + (count + 2), "/sharedStrings", "sharedStrings.xml", false);
        // Relationship parts are written with a null content type, which makes write use
        // getOutputStream instead of createPart.
        write(pkg, "xl/_rels/workbook.xml.rels", null, wbRels.append("</Relationships>").toString());
        StringBuilder root = new StringBuilder(xmlHeader()).append("<Relationships xmlns=\"").append(NS_PKG_REL)
                .append("\">");
        // The package root points at the workbook part; readWorkbook finds it through this
        // officeDocument relationship.
        rel(root, "rId1", "/officeDocument", "xl/workbook.xml", false);
        write(pkg, "_rels/.rels", null, root.append("</Relationships>").toString());
        // Parts are not closed one by one; closing the writer after the last part ends the
        // package.
        pkg.close();
    }

    /**
     * Builds a worksheet part's XML and, as it goes, writes the parts that part refers to:
     * drawings, pivot tables and tables, plus the sheet's .rels part.
     */
    private String sheetXml(Workbook book, Cell sheet, StyleTables st, PackageWriter pkg, String part,
            DrawingState drawings) throws IOException, CellException {
        // Child elements are appended in the order the worksheet schema fixes (sheetPr,
        // sheetViews, sheetFormatPr, cols, sheetData, protection, filter, merges, conditional
        // formats, validations, hyperlinks, page setup, drawings, tables). Moving a block breaks
        // that order.
        StringBuilder x = new StringBuilder(xmlHeader()).append("<worksheet xmlns=\"").append(NS_MAIN)
                .append("\" xmlns:r=\"").append(NS_REL).append("\">");
        SheetPageSetup setup = sheet.getPageSetup();
        // A tab colour below 0 means none; sheetPr is written only when there is a tab colour or
        // fit-to-page is set.
        if (sheet.getTabColor() >= 0 || setup.fitToPage) {
            x.append("<sheetPr>");
            if (sheet.getTabColor() >= 0) {
                x.append("<tabColor indexed=\"").append(sheet.getTabColor()).append("\"/>");
            }
            x.append(setup.fitToPage ? "<pageSetUpPr fitToPage=\"1\"/>" : "").append("</sheetPr>");
        }
        int frozenRows = sheet.getFrozenRows(), frozenCols = sheet.getFrozenCols();
        // Only the active sheet carries the view's grid line and zoom settings, and only when view
        // options were given.
        boolean active = view != null && sheet == book.getActiveSheet();
        // A sheetView is written for frozen panes, or for the active sheet when its grid lines are
        // off or its zoom is not 100.
        if (frozenRows + frozenCols > 0 || active && (!view.isShowGridLines() || view.getZoom() != 100)) {
            x.append("<sheetViews><sheetView").append(!active || view.isShowGridLines() ? "" : " showGridLines=\"0\"")
                    .append(active && view.getZoom() != 100 ? " zoomScale=\"" + view.getZoom() + '"' : "").append(" workbookViewId=\"0\">");
            if (frozenRows + frozenCols > 0) {
                // xSplit and ySplit are the frozen counts; a count of zero is left out.
                x.append("<pane").append(frozenCols > 0 ? " xSplit=\"" + frozenCols + '"' : "").append(frozenRows > 0 ? " ySplit=\"" + frozenRows + '"' : "");
                // topLeftCell is the first unfrozen cell: 2 frozen rows and 1 frozen column give
                // "B3" and the bottomRight pane, and frozen columns alone give topRight.
                x.append(" topLeftCell=\"").append(ref(frozenRows, frozenCols)).append("\" activePane=\"")
                        .append(frozenRows == 0 ? "topRight" : frozenCols == 0 ? "bottomLeft" : "bottomRight")
                        .append("\" state=\"frozen\"/>");
            }
            x.append("</sheetView></sheetViews>");
        }
        // Row sizes are in twips and column sizes in 1/256 of a character, so 300 is written as
        // 15.0 points and 2560 as a width of 10.0. The element is written only when a default
        // differs from the model's.
        if (sheet.rowAxis.getDefaultSize() != Cell.DEFAULT_ROW_HEIGHT
                || sheet.columnAxis.getDefaultSize() != Cell.DEFAULT_COLUMN_WIDTH) {
            x.append("<sheetFormatPr defaultRowHeight=\"").append(sheet.rowAxis.getDefaultSize() / 20.0)
                    .append("\" defaultColWidth=\"").append(sheet.columnAxis.getDefaultSize() / 256.0).append("\"/>");
        }
        Cell.Axis cols = sheet.columnAxis;
        // Columns are walked up to the furthest index that has a size, a hidden flag or an outline
        // level; the arrays may differ in length, hence the max.
        int lastCol = Math.max(Math.max(cols.sizes.length, cols.hidden.length), sheet.getLastOutlined(false) + 1);
        if (lastCol > 0) {
            StringBuilder c = new StringBuilder();
            for (int i = 0; i < lastCol; i++) {
                // A size of 0 means the column keeps the default width. Such a column is still
                // written when it is hidden or outlined, with its current width and no
                // customWidth.
                boolean sized = i < cols.sizes.length && cols.sizes[i] > 0;
                if (sized || cols.isHidden(i) || sheet.getOutlineLevel(false, i) > 0) {
                    // Each column gets its own col element with min equal to max; runs of equal
                    // columns are not merged.
                    c.append("<col min=\"").append(i + 1).append("\" max=\"").append(i + 1).append("\" width=\"")
                            .append(cols.getSize(i) / 256.0).append('"');
                    c.append(sized ? " customWidth=\"1\"" : "").append(cols.isHidden(i) ? " hidden=\"1\"" : "");
                    c.append(sheet.getOutlineLevel(false, i) > 0 ? " outlineLevel=\"" + sheet.getOutlineLevel(false, i) + '"' : "")
                            .append("/>");
                }
            }
            if (c.length() > 0) {
                x.append("<cols>").append(c).append("</cols>");
            }
        }
        x.append("<sheetData>");
        Cell.Axis rows = sheet.rowAxis;
        // The last row is the furthest one with cells, a size, a hidden flag or an outline level;
        // rows in between that have none of these are skipped.
        int lastRow = Math.max(Math.max(sheet.getLastRow(), Math.max(rows.sizes.length, rows.hidden.length) - 1), sheet.getLastOutlined(true));
        for (int r = 0; r <= lastRow; r++) {
            SheetRow row = sheet.existingRow(r);
            boolean sized = r < rows.sizes.length && rows.sizes[r] > 0;
            // A row without cells is still written when it is sized, hidden or outlined, so those
            // settings are kept.
            if (row == null && !sized && !rows.isHidden(r) && sheet.getOutlineLevel(true, r) == 0) {
                continue;
            }
            x.append("<row r=\"").append(r + 1).append('"');
            if (sized) {
                // Twips to points: 360 is written as 18.0.
                x.append(" ht=\"").append(rows.getSize(r) / 20.0).append("\" customHeight=\"1\"");
            }
            if (sheet.getOutlineLevel(true, r) > 0) {
                x.append(" outlineLevel=\"").append(sheet.getOutlineLevel(true, r)).append('"');
            }
            x.append(rows.isHidden(r) ? " hidden=\"1\">" : ">");
            // Only columns below row.size are visited, and null cells are skipped.
            for (int c = 0; row != null && c < row.size; c++) {
                CellData d = sheet.getCell(r, c);
                if (d != null) {
                    cellXml(book, sheet, d, r, c, st, x);
                }
            }
            x.append("</row>");
        }
        x.append("</sheetData>");
        // Protection follows sheetData. The hash is written as four upper-case hex digits, so
        // 0x83AF becomes "83AF".
        if (sheet.isProtected()) {
            x.append("<sheetProtection");
            if (sheet.passwordHash() != 0) {
                x.append(" password=\"").append(String.format("%04X", sheet.passwordHash())).append('"');
            }
            x.append(" sheet=\"1\"");
            // Attribute i is 1 when operation bit 1 << i is not allowed. With only formatCells
            // (bit 4) allowed, formatCells="0" and every other attribute is 1. readSheetSettings
            // reverses this.
            for (int i = 0; i < PROTECTIONS.length; i++) {
                x.append(' ').append(PROTECTIONS[i]).append("=\"").append(sheet.isAllowed(1 << i) ? 0 : 1).append('"');
            }
            x.append("/>");
        }
        // The autoFilter range comes from getPivotTable's range, the same place readSheetSettings
        // stores a filter read from a file.
        if (sheet.getRefreshable() != null) {
            CellRange filter = sheet.getPivotTable().getRange();
            x.append("<autoFilter ref=\"").append(ref(filter.getFirstRow(), filter.getFirstCol())).append(':')
                    .append(ref(filter.getLastRow(), filter.getLastCol())).append("\"/>");
        }
        if (sheet.getMergeCount() > 0) {
            x.append("<mergeCells count=\"").append(sheet.getMergeCount()).append("\">");
            for (int i = 0; i < sheet.getMergeCount(); i++) {
                MergeInfo m = sheet.getMerge(i);
                x.append("<mergeCell ref=\"").append(ref(m.getRow(), m.getCol())).append(':')
                        .append(ref(m.getEndRow(), m.getEndCol())).append("\"/>");
            }
            x.append("</mergeCells>");
        }
        // Conditional formats go between mergeCells and dataValidations; their dxfs are collected
        // into st as they are written.
        conditionalFormatsXml(book, sheet, st, x);
        if (sheet.getValidationCount() > 0) {
            x.append("<dataValidations count=\"").append(sheet.getValidationCount()).append("\">");
            for (int i = 0; i < sheet.getValidationCount(); i++) {
                ValidationRule rule = sheet.getValidation(i);
                DataValidationRecord v = rule.record;
                // The record's numbers index VALIDATION_TYPES, OPERATORS and ERROR_STYLES
                // directly; the reader maps unknown text to 0.
                x.append("<dataValidation type=\"").append(VALIDATION_TYPES[v.getDataType()]).append("\" operator=\"")
                        .append(OPERATORS[v.getOperator()]).append("\" errorStyle=\"").append(ERROR_STYLES[v.getErrorStyle()])
                        .append("\" allowBlank=\"1\" showInputMessage=\"1\" showErrorMessage=\"1\"");
                // attr writes nothing for null or empty texts, so absent messages stay absent.
                attr(x, "errorTitle", v.getErrorBoxTitle());
                attr(x, "error", v.getErrorBoxText());
                attr(x, "promptTitle", v.getPromptBoxTitle());
                attr(x, "prompt", v.getPromptBoxText());
                // A rule's area is written as one sqref; readSheetSettings makes one rule for each
                // area of a sqref.
                x.append(" sqref=\"").append(sqref(rule.getArea())).append("\">");
                validationFormula(x, "formula1", v.getFormula1());
                validationFormula(x, "formula2", v.getFormula2());
                x.append("</dataValidation>");
            }
            x.append("</dataValidations>");
        }
        // Gets every hyperlink of the whole sheet, from A1 to the last row and column.
        ArrayList<HyperlinkRecord> links = sheet.getHyperlinks(0, 0, Cell.MAX_ROWS, Cell.MAX_COLUMNS);
        StringBuilder rels = new StringBuilder(xmlHeader()).append("<Relationships xmlns=\"").append(NS_PKG_REL)
                .append("\">");
        // The relationship ids of this sheet's .rels part count from 1, in the order that
        // hyperlinks, drawing, VML, comments, pivot tables and tables add them.
        int id = 0;
        if (!links.isEmpty()) {
            x.append("<hyperlinks>");
            for (HyperlinkRecord link : links) {
                x.append("<hyperlink ref=\"").append(ref(link.row1, link.col1));
                if (link.row2 != link.row1 || link.col2 != link.col1) {
                    x.append(':').append(ref(link.row2, link.col2));
                }
                x.append('"');
                String address = link.getAddress();
                String location = link.getLocation();
                // A link with an address gets an external relationship; a link with only a
                // location in the book needs none.
                if (address != null && address.length() > 0) {
                    rel(rels, "rId" + ++id, "/hyperlink", address, true);
                    x.append(" r:id=\"rId").append(id).append('"');
                }
                attr(x, "location", location);
                attr(x, "display", link.getText());
                attr(x, "tooltip", link.getToolTip());
                x.append("/>");
            }
            x.append("</hyperlinks>");
        }
        // The page setup elements come after the hyperlinks and before the drawing elements.
        pageSetupXml(setup, x);
        // the sheet's pictures, shapes, charts and comments, through the drawing writer
        if (sheet.getObjects() != null && sheet.getObjects().size() > 0) {
            // The drawing writer writes the drawing, VML and comments parts; this method only adds
            // the relationships and elements for the parts it reports.
            com.mirafen.drawing.DrawingWriter writer = new com.mirafen.drawing.DrawingWriter(this, book);
            writer.writeAll(pkg, drawings, sheet);
            if (writer.getDrawingPart() != null) {
                // Targets start with "/" so they are absolute within the package, not relative to
                // the worksheet folder.
                rel(rels, "rId" + ++id, "/drawing", "/" + writer.getDrawingPart(), false);
                x.append("<drawing r:id=\"rId").append(id).append("\"/>");
            }
            if (writer.getVmlPart() != null) {
                rel(rels, "rId" + ++id, "/vmlDrawing", "/" + writer.getVmlPart(), false);
                x.append("<legacyDrawing r:id=\"rId").append(id).append("\"/>");
            }
            // Comments get a relationship but no element in the worksheet.
            if (writer.getCommentsPart() != null) {
                rel(rels, "rId" + ++id, "/comments", "/" + writer.getCommentsPart(), false);
            }
        }
        // the sheet's pivot tables, a part each, tied to the definition of the cache they show
        for (int t = 0; t < sheet.getRecordCount(); t++) {
            com.mirafen.n.biffwriter.SheetRecord pivot = sheet.getRecord(t);
            int cache = 0;
            // Finds the cache by identity in the book's shape list. A cache shared with an earlier
            // pivot table keeps its index, and a new one is added at the end.
            while (cache < book.getShapeList().size() && book.getShapeList().getShape(cache) != pivot.getCache()) {
                cache++;
            }
            if (cache == book.getShapeList().size()) {
                book.getShapeList().add(pivot.getCache());
            }
            // cacheId is the cache's position + 1, matching the pivotCache entry and the
            // definition part number that writeWorkbook uses for it.
            pivot.getCacheDefinition().cacheId = cache + 1;
            // pivotTableCount lives on the context and is not reset for each sheet, so part names
            // stay unique across sheets: the third pivot table written is pivotTable3.xml.
            String pivotPart = "xl/pivotTables/pivotTable" + ++pivotTableCount + ".xml";
            java.io.StringWriter pivotXml = new java.io.StringWriter();
            new com.mirafen.n.biffwriter.PivotTableWriter().writeTo(pivot, pivotXml);
            write(pkg, pivotPart, CT_SHEETML + "pivotTable+xml", pivotXml.toString());
            StringBuilder pivotRels = new StringBuilder(xmlHeader()).append("<Relationships xmlns=\"").append(NS_PKG_REL)
                    .append("\">");
            // Each pivot table part points at its cache definition through its own .rels part.
            rel(pivotRels, "rId1", "/pivotCacheDefinition", "/xl/pivotCache/pivotCacheDefinition" + (cache + 1) + ".xml", false);
            write(pkg, PathUtil.relsPath(pivotPart), null, pivotRels.append("</Relationships>").toString());
            rel(rels, "rId" + ++id, "/pivotTable", "/" + pivotPart, false);
        }
        // the sheet's tables, a part each, with their columns and style
        TableRegistry tables = sheet.getTableRegistry();
        if (tables.getTableCount() > 0) {
            x.append("<tableParts count=\"").append(tables.getTableCount()).append("\">");
            for (int t = 0; t < tables.getTableCount(); t++) {
                // The table id written inside the part is made of the digits of its path, so a
                // path ending in table2.xml with no other digits gives id "2".
                String tablePart = drawings.nextTablePath(false);
                write(pkg, tablePart, CT_SHEETML + "table+xml", tableXml(tables.getTable(t),
                        tablePart.replaceAll("\\D", "")));
                rel(rels, "rId" + ++id, "/table", "/" + tablePart, false);
                x.append("<tablePart r:id=\"rId").append(id).append("\"/>");
            }
            x.append("</tableParts>");
        }
        // The .rels part is written only when at least one relationship was added.
        if (id > 0) {
            write(pkg, PathUtil.relsPath(part), null, rels.append("</Relationships>").toString());
        }
        return x.append("</worksheet>").toString();
    }

    /** A table part: its range, the totals rows at its end, its columns (named by their headers) and style. */
    private static String tableXml(Table table, String id) {
        CellRange range = table.getRange();
        String ref = ref(range.getLeft(), range.getTop()) + ":" + ref(range.getRight(), range.getBottom());
        StringBuilder x = new StringBuilder(xmlHeader()).append("<table xmlns=\"").append(NS_MAIN).append("\" id=\"")
                .append(id).append('"');
        attr(x, "name", table.getName());
        attr(x, "displayName", table.getName());
        x.append(" ref=\"").append(ref).append('"');
        // A positive end row count is written as totalsRowCount, which readSheet sets back with
        // setEndRow.
        if (table.getEndRow() > 0) {
            x.append(" totalsRowCount=\"").append(table.getEndRow()).append('"');
        }
        x.append("><tableColumns count=\"").append(table.getColumns().size()).append("\">");
        for (int i = 0; i < table.getColumns().size(); i++) {
            String name = ((TableColumn) table.getColumns().get(i)).getName();
            // A column without a header name is written as Column1, Column2 and so on, by its
            // 1-based position.
            x.append("<tableColumn id=\"").append(i + 1).append("\" name=\"")
                    .append(esc(name == null || name.isEmpty() ? "Column" + (i + 1) : name)).append("\"/>");
        }
        x.append("</tableColumns>");
        // Style info is written only when the table has a style. The name is the enum constant's
        // name, which readSheet turns back into the constant with valueOf.
        if (table.getPrintSettings() != null) {
            x.append("<tableStyleInfo name=\"").append(table.getPrintSettings().name())
                    .append("\" showFirstColumn=\"0\" showLastColumn=\"0\" showRowStripes=\"1\" showColumnStripes=\"0\"/>");
        }
        return x.append("</table>").toString();
    }

    /** A chart sheet: its chart goes in a drawing part of its own. */
    private String chartSheetXml(Workbook book, Cell sheet, PackageWriter pkg, String part, DrawingState drawings)
            throws IOException, CellException {
        StringBuilder x = new StringBuilder(xmlHeader()).append("<chartsheet xmlns=\"").append(NS_MAIN)
                .append("\" xmlns:r=\"").append(NS_REL).append("\"><sheetViews><sheetView workbookViewId=\"0\"/></sheetViews>");
        com.mirafen.drawing.DrawingWriter writer = new com.mirafen.drawing.DrawingWriter(this, book);
        // Only a sheet with a chart asks the drawing writer for parts; without one, no drawing
        // element or .rels part is written.
        if (sheet.getChart() != null) {
            writer.parseAll(pkg, drawings, sheet);
        }
        if (writer.getDrawingPart() != null) {
            StringBuilder rels = new StringBuilder(xmlHeader()).append("<Relationships xmlns=\"").append(NS_PKG_REL)
                    .append("\">");
            // A chart sheet has a single relationship here, so its id is fixed at rId1.
            rel(rels, "rId1", "/drawing", "/" + writer.getDrawingPart(), false);
            write(pkg, PathUtil.relsPath(part), null, rels.append("</Relationships>").toString());
            x.append("<drawing r:id=\"rId1\"/>");
        }
        return x.append("</chartsheet>").toString();
    }

    /**
     * Writes one c element, or nothing for an empty cell with the default format, and adds
     * constant texts to the shared strings in st as they are met.
     */
    private void cellXml(Workbook book, Cell sheet, CellData d, int r, int c, StyleTables st, StringBuilder x) {
        // mode 1: the formula text as a file holds it, newer functions with their "_xlfn." prefix; an
        // array formula is written once, in the first cell of its block
        boolean array = d.formula != null && d.formula.isArray();
        // Cells of an array block other than its top-left cell get no formula and are written as
        // plain values. Mode 1 asks for the text as a file stores it.
        String formula = d.formula != null && (!array || r == d.formula.getRow1() && c == d.formula.getCol1())
                ? ((com.mirafen.formula.SheetEngine) book.getFormulaManager()).evaluateRef(d.formula,
                book, sheet, r, c, book.getSettings(), 1).toString() : null;
        int style = styleIndex(book, st, d.format);
        // A cell with no formula, no value and the default format (style 0) is not written at all.
        if (formula == null && d.isEmpty() && style == 0) {
            return;
        }
        x.append("<c r=\"").append(ref(r, c)).append('"');
        if (style != 0) {
            x.append(" s=\"").append(style).append('"');
        }
        String value = null;
        if (d.isText()) {
            String text = d.text == null ? "" : d.text.toString();
            // A text result of a formula is written inline as t="str"; constant text goes to the
            // shared string table.
            if (formula != null) {
                x.append(" t=\"str\"");
                value = esc(text);
            } else {
                // Equal texts share one index, so "East" in A1 and in C9 both point at the same si
                // entry.
                Integer index = st.stringIndex.get(text);
                if (index == null) {
                    index = st.strings.size();
                    st.strings.add(text);
                    st.stringIndex.put(text, index);
                }
                x.append(" t=\"s\"");
                value = index.toString();
            }
        } else if (d.isBool()) {
            x.append(" t=\"b\"");
            // A boolean is held as a number, and any non-zero value is written as 1.
            value = d.number != 0 ? "1" : "0";
        } else if (d.isError()) {
            x.append(" t=\"e\"");
            int code = d.errorCode();
            // Codes outside 1 to 7 fall back to entry 0, "#VALUE!".
            value = ERROR_TEXTS[code > 0 && code < ERROR_TEXTS.length ? code : 0];
        } else if (d.isNumber()) {
            // number writes whole values without a decimal point.
            value = number(d.number);
        }
        x.append('>');
        if (formula != null) {
            // An array formula carries its block as ref, for example t="array" ref="B2:B6", and is
            // written only in B2.
            x.append(array ? "<f t=\"array\" ref=\"" + sqref(new CellArea(d.formula.getRow1(), d.formula.getCol1(),
                    d.formula.getRow2(), d.formula.getCol2())) + "\">" : "<f>").append(esc(formula)).append("</f>");
        }
        if (value != null) {
            x.append("<v>").append(value).append("</v>");
        }
        x.append("</c>");
    }

    /** The cellXfs index of a format, adding it (with its font, fill, border and number format). */
    private int styleIndex(Workbook book, StyleTables st, ShapeRecord f) {
        // A cell without a format uses xf 0, the default format that was registered first.
        if (f == null) {
            return 0;
        }
        for (int i = 0; i < st.xfs.size(); i++) {
            // An entry is reused when it is the same object or sameAs it, so each distinct format
            // is written once; the scan is linear in the number of formats written so far.
            if (st.xfs.get(i) == f || st.xfs.get(i).sameAs(f)) {
                return i;
            }
        }
        // A format without its own font uses the book's default font, and the font XML is
        // deduplicated through index.
        int font = index(st.fonts, fontXml(f.font != null ? f.font : book.getDefaultFont()));
        // A pattern number outside the table is written as "none".
        StringBuilder fill = new StringBuilder("<fill><patternFill patternType=\"")
                .append(FILL_PATTERNS[f.fillPattern >= 0 && f.fillPattern < FILL_PATTERNS.length ? f.fillPattern : 0])
                .append('"');
        // Patterned fills carry fillColor as fgColor and patternColor as bgColor, and readStyles
        // maps them back the same way.
        if (f.fillPattern > 0) {
            fill.append('>');
            color(fill, "fgColor", f.fillColor);
            color(fill, "bgColor", f.patternColor);
            fill.append("</patternFill></fill>");
        } else {
            fill.append("/></fill>");
        }
        int fillId = index(st.fills, fill.toString());
        CellBorders b = f.border;
        StringBuilder border = new StringBuilder("<border>");
        // All five edges are always written, empty ones as bare elements, so equal borders give
        // identical XML and share one id.
        edge(border, "left", b.leftStyle, b.leftEdge);
        edge(border, "right", b.rightStyle, b.rightEdge);
        edge(border, "top", b.topStyle, b.topEdge);
        edge(border, "bottom", b.bottomStyle, b.bottomEdge);
        edge(border, "diagonal", b.diagonalStyle, b.diagonalEdge);
        int borderId = index(st.borders, border.append("</border>").toString());
        int numFmt = 0;
        // A format with default number criteria keeps numFmtId 0. Other criteria are turned back
        // into a code string and given a custom id.
        if (f.criteria != null && !f.criteria.isDefault()) {
            TextBuffer code = new TextBuffer();
            f.criteria.format(book.getContext(), book.getSettings(), code);
            String text = code.toString();
            Integer id = st.numFmts.get(text);
            if (id == null) {
                // Ids follow first-seen order: the first custom code gets 164 and the second 165.
                id = 164 + st.numFmts.size();
                st.numFmts.put(text, id);
            }
            numFmt = id;
        }
        // xfs and xfXml grow together, so the new format's index is the last position.
        st.xfs.add(f);
        st.xfXml.append("<xf numFmtId=\"").append(numFmt).append("\" fontId=\"").append(font)
                .append("\" fillId=\"").append(fillId).append("\" borderId=\"").append(borderId)
                .append("\" xfId=\"0\"");
        // Alignment 0 (general) and out-of-range values write no horizontal attribute.
        boolean horizontal = f.alignment > 0 && f.alignment < H_ALIGN.length;
        boolean wrap = f.font != null && f.font.wrapped;
        // Only top (0) and center (1) are written; bottom is the default, matching setTextLayout
        // on reading.
        boolean vertical = f.font != null && f.font.verticalAlignment >= 0 && f.font.verticalAlignment < 2;
        boolean aligned = horizontal || wrap || vertical;
        // The xf element is opened only when it has an alignment or protection child; otherwise it
        // is self-closed.
        boolean open = aligned || !f.isLocked() || f.hiddenFormula;
        st.xfXml.append(open ? ">" : "/>");
        if (aligned) {
            st.xfXml.append("<alignment");
            if (horizontal) {
                st.xfXml.append(" horizontal=\"").append(H_ALIGN[f.alignment]).append('"');
            }
            if (vertical) {
                st.xfXml.append(" vertical=\"").append(V_ALIGN[f.font.verticalAlignment]).append('"');
            }
            st.xfXml.append(wrap ? " wrapText=\"1\"/>" : "/>");
        }
        // Protection is written only when it differs from the default of locked and not hidden.
        if (!f.isLocked() || f.hiddenFormula) {
            st.xfXml.append("<protection locked=\"").append(f.isLocked() ? 1 : 0).append("\" hidden=\"")
                    .append(f.hiddenFormula ? 1 : 0).append("\"/>");
        }
        st.xfXml.append(open ? "</xf>" : "");
        return st.xfs.size() - 1;
    }

    /** The conditional formats of the sheet, a conditionalFormatting element a group, their formats as dxfs. */
    private void conditionalFormatsXml(Workbook book, Cell sheet, StyleTables st, StringBuilder x) {
        // Priorities run across all groups of the sheet, 1, 2, 3 and so on, in group and rule
        // order.
        int priority = 1;
        for (int g = 0; g < sheet.getFormatGroupCount(); g++) {
            FormatGroup group = sheet.getFormatGroup(g);
            // A group without areas or without rules writes nothing.
            if (group.getAreaCount() == 0 || group.getRuleCount() == 0) {
                continue;
            }
            StringBuilder areas = new StringBuilder();
            for (int i = 0; i < group.getAreaCount(); i++) {
                areas.append(i > 0 ? " " : "").append(sqref(group.getArea(i)));
            }
            x.append("<conditionalFormatting sqref=\"").append(areas).append("\">");
            // the formulas are written as at the top left cell of the first area
            CellArea first = group.getArea(0);
            for (int k = 0; k < group.getRuleCount(); k++) {
                FormatRule rule = group.getRule(k);
                // Rule type 2 is an expression; every other type is written as cellIs with an
                // operator.
                x.append("<cfRule type=\"").append(rule.type == 2 ? "expression" : "cellIs").append('"');
                if (rule.format != null) {
                    // dxf ids come from st.dxfs, which all sheets of the package share, so equal
                    // differential formats share one id.
                    x.append(" dxfId=\"").append(index(st.dxfs, dxfXml(rule.format))).append('"');
                }
                x.append(" priority=\"").append(priority++).append('"');
                if (rule.type != 2) {
                    // Rule operators count from 1; operator 0 is clamped to entry 0, between.
                    x.append(" operator=\"").append(OPERATORS[Math.max(rule.operator - 1, 0)]).append('"');
                }
                x.append('>');
                // Both conditions are tried, and a missing formula writes no formula element, so
                // an expression or a one-value rule writes just one.
                for (FormulaHandle f : new FormulaHandle[] {rule.condition1.formula, rule.condition2.formula}) {
                    // Relative references are rendered from the top-left cell of the first area,
                    // the same cell at which readSheetSettings parses them.
                    TextBuffer text = f == null ? null : book.getFormulaManager().evaluateRef(f, book, sheet,
                            first.getRow1(), first.getCol1(), book.getSettings());
                    if (text != null) {
                        x.append("<formula>").append(esc(text.toString())).append("</formula>");
                    }
                }
                x.append("</cfRule>");
            }
            x.append("</conditionalFormatting>");
        }
    }

    /** A differential format: the font's styles and colour, the fill and the borders. */
    private static String dxfXml(ShapeRecord f) {
        StringBuilder x = new StringBuilder("<dxf>");
        // Only bold, italic, strike, underline and colour are written; size and name are not part
        // of the differential font here.
        if (f.font != null) {
            x.append("<font>").append(f.font.bold ? "<b/>" : "").append(f.font.italic ? "<i/>" : "")
                    .append(f.font.strikethrough ? "<strike/>" : "").append(f.font.isUnderline() ? "<u/>" : "");
            color(x, "color", f.font.getShadowColorValue());
            x.append("</font>");
        }
        if (f.fillPattern > 0 && f.fillPattern < FILL_PATTERNS.length) {
            // a differential solid fill has its colour as the background colour
            x.append("<fill><patternFill").append(f.fillPattern == 1 ? ">" : " patternType=\"" + FILL_PATTERNS[f.fillPattern] + "\">");
            if (f.fillPattern != 1) {
                color(x, "fgColor", f.fillColor);
            }
            color(x, "bgColor", f.fillPattern == 1 ? f.fillColor : f.patternColor);
            x.append("</patternFill></fill>");
        }
        CellBorders b = f.border;
        // The border is written only when one of the four sides has a line; the diagonal is not
        // part of a differential border here.
        if (b.leftStyle > 0 || b.rightStyle > 0 || b.topStyle > 0 || b.bottomStyle > 0) {
            x.append("<border>");
            edge(x, "left", b.leftStyle, b.leftEdge);
            edge(x, "right", b.rightStyle, b.rightEdge);
            edge(x, "top", b.topStyle, b.topEdge);
            edge(x, "bottom", b.bottomStyle, b.bottomEdge);
            x.append("</border>");
        }
        return x.append("</dxf>").toString();
    }

    /** An area as a sqref ("B2" or "B2:C5"). */
    private static String sqref(CellArea a) {
        // A single cell gives just its address: (1,1,1,1) is "B2", and (1,1,4,2) is "B2:C5".
        String from = ref(a.getRow1(), a.getCol1());
        return a.getRow1() == a.getRow2() && a.getCol1() == a.getCol2() ? from : from + ':' + ref(a.getRow2(), a.getCol2());
    }

    /** The areas of a sqref ("A1:B2 D4"). */
    private static List<CellArea> areas(String sqref) {
        ArrayList<CellArea> areas = new ArrayList<CellArea>();
        // Areas are separated by whitespace; an empty or blank sqref gives an empty list.
        for (String part : sqref.trim().split("\\s+")) {
            if (part.length() > 0) {
                // A single cell has one end, so ends[0] serves as both corners.
                String[] ends = part.split(":");
                int[] a = parseRef(ends[0]);
                int[] b = parseRef(ends[ends.length - 1]);
                areas.add(new CellArea(a[0], a[1], b[0], b[1]));
            }
        }
        return areas;
    }

    private static void validationFormula(StringBuilder x, String tag, String formula) {
        // A leading "=" is dropped, so "=A1>0" is written as "A1>0"; a null or empty formula
        // writes no element.
        if (formula != null && formula.length() > 0) {
            x.append('<').append(tag).append('>').append(esc(formula.startsWith("=") ? formula.substring(1) : formula))
                    .append("</").append(tag).append('>');
        }
    }

    /** Headings and grid lines, margins, paper, scale or fit, first page number, page order, orientation and black and white, header and footer, page breaks. */
    private static void pageSetupXml(SheetPageSetup setup, StringBuilder x) {
        // These elements keep the schema's order after the hyperlinks: printOptions, pageMargins,
        // pageSetup, headerFooter, rowBreaks, colBreaks.
        x.append("<printOptions headings=\"").append(setup.isPrintHeadings() ? 1 : 0).append("\" gridLines=\"")
                .append(setup.isPrintGridlines() ? 1 : 0).append("\"/>");
        x.append("<pageMargins left=\"").append(setup.getLeftMargin()).append("\" right=\"").append(setup.getRightMargin())
                .append("\" top=\"").append(setup.getTopMargin()).append("\" bottom=\"").append(setup.getBottomMargin())
                .append("\" header=\"").append(setup.getHeaderMargin()).append("\" footer=\"").append(setup.getFooterMargin())
                .append("\"/>");
        x.append("<pageSetup paperSize=\"").append(setup.getPaperSize()).append("\" scale=\"").append(setup.getScalePercent())
                .append("\" fitToWidth=\"").append(setup.getHorizontalPages()).append("\" fitToHeight=\"")
                .append(setup.getVerticalPages()).append('"');
        // A first page number is written only when it is not automatic, together with
        // useFirstPageNumber so that readers apply it.
        if (!setup.isAutoFirstPageNumber()) {
            x.append(" firstPageNumber=\"").append(setup.getFirstPageNumber()).append("\" useFirstPageNumber=\"1\"");
        }
        // leftToRight maps to overThenDown; otherwise the page order attribute is left out.
        x.append(setup.leftToRight ? " pageOrder=\"overThenDown\"" : "").append(setup.isBlackAndWhite() ? " blackAndWhite=\"1\"" : "")
                .append(" orientation=\"")
                .append(setup.isLandscape() ? "landscape" : "portrait").append("\"/>");
        // Header and footer texts are written as odd-page ones, and empty texts write nothing.
        if (setup.header.length() > 0 || setup.footer.length() > 0) {
            x.append("<headerFooter>");
            if (setup.header.length() > 0) {
                x.append("<oddHeader>").append(esc(setup.header)).append("</oddHeader>");
            }
            if (setup.footer.length() > 0) {
                x.append("<oddFooter>").append(esc(setup.footer)).append("</oddFooter>");
            }
            x.append("</headerFooter>");
        }
        // A row break spans every column, so its max is the last column index; a column break's
        // max is the last row index.
        breaksXml(x, "rowBreaks", setup.rowBreaks, Cell.MAX_COLUMNS - 1);
        breaksXml(x, "colBreaks", setup.colBreaks, Cell.MAX_ROWS - 1);
    }

    /** Manual breaks: a break's id is the row (column) a new page starts at, counted from 0. */
    private static void breaksXml(StringBuilder x, String tag, java.util.TreeSet<Integer> breaks, int max) {
        // An empty set writes no element.
        if (breaks.isEmpty()) {
            return;
        }
        x.append('<').append(tag).append(" count=\"").append(breaks.size()).append("\" manualBreakCount=\"")
                .append(breaks.size()).append("\">");
        // Break ids are the 0-based row or column, and TreeSet iteration writes them in ascending
        // order.
        for (int at : breaks) {
            x.append("<brk id=\"").append(at).append("\" max=\"").append(max).append("\" man=\"1\"/>");
        }
        x.append("</").append(tag).append('>');
    }

    /** The id of a built-in name ("_xlnm.6", "_xlnm.Print_Area"), or -1. */
    static int builtinId(String name) {
        // The "_xlnm." prefix is matched case-sensitively.
        if (name == null || !name.startsWith("_xlnm.")) {
            return -1;
        }
        String id = name.substring("_xlnm.".length());
        // A numeric suffix is an id: "_xlnm.6" gives 6, and "_xlnm.20" gives -1 because it is past
        // the table. Any other suffix is looked up by name, so "_xlnm.Print_Area" gives 6 and
        // unknown text gives -1.
        if (id.matches("[0-9]+")) {
            return Integer.parseInt(id) < BUILTIN_NAMES.length ? Integer.parseInt(id) : -1;
        }
        return Arrays.asList(BUILTIN_NAMES).indexOf(id);
    }

    /** Each part of a reference list with the sheet's name before it, as a built-in name has it in a file. */
    static String qualify(String sheetName, String text) {
        StringBuilder b = new StringBuilder();
        // Parts are split at commas, and a part that already names a sheet is kept. For sheet
        // "Q'1" and "$A$1:$B$2,C3" the result is "'Q''1'!$A$1:$B$2,'Q''1'!C3", with apostrophes in
        // the name doubled.
        for (String part : text.split(",")) {
            b.append(b.length() > 0 ? "," : "").append(part.indexOf('!') >= 0 ? part
                    : "'" + sheetName.replace("'", "''") + "'!" + part);
        }
        return b.toString();
    }

    /**
     * Each part of a reference list without its sheet name; whole rows ("$1:$2") and columns
     * ("$A:$B") as the cell ranges the formula engine reads.
     */
    static String unqualify(String text) {
        StringBuilder b = new StringBuilder();
        for (String part : text.split(",")) {
            // Everything up to the last "!" is dropped, so a quoted sheet name goes as well.
            String p = part.substring(part.lastIndexOf('!') + 1);
            // Whole rows become full-width ranges: "$1:$3" becomes "$A$1:$XFD$3".
            p = p.replaceAll("^\\$?([0-9]+):\\$?([0-9]+)$", "\\$A\\$$1:\\$XFD\\$$2");
            // Whole columns become full-height ranges: "$A:$B" becomes "$A$1:$B$" followed by
            // Cell.MAX_ROWS. Only letter-only pairs match, so the output of the row rule is left
            // alone.
            p = p.replaceAll("^\\$?([A-Za-z]+):\\$?([A-Za-z]+)$", "\\$$1\\$1:\\$$2\\$" + Cell.MAX_ROWS);
            b.append(b.length() > 0 ? "," : "").append(p);
        }
        return b.toString();
    }

    private static String fontXml(TextStyle font) {
        StringBuilder x = new StringBuilder("<font>");
        x.append(font.bold ? "<b/>" : "").append(font.italic ? "<i/>" : "").append(font.strikethrough ? "<strike/>" : "")
                .append(font.isUnderline() ? "<u/>" : "");
        if (font.superscript || font.subscript) {
            x.append("<vertAlign val=\"").append(font.superscript ? "superscript" : "subscript").append("\"/>");
        }
        // Twips back to points: 220 is written as 11.0.
        x.append("<sz val=\"").append(font.fontSize / 20.0).append("\"/>");
        color(x, "color", font.getShadowColorValue());
        // A font without a name is written as Arial, the same name readStyles gives each font
        // before reading it.
        x.append("<name val=\"").append(esc(font.fontName == null ? "Arial" : font.fontName)).append("\"/>");
        // charset 0 is left out.
        if (font.charset != 0) {
            x.append("<charset val=\"").append(font.charset).append("\"/>");
        }
        return x.append("</font>").toString();
    }

    private static void edge(StringBuilder x, String name, byte style, PaletteColor color) {
        // A style of 0, or one outside LINE_STYLES, writes an empty edge element with no colour.
        if (style <= 0 || style >= LINE_STYLES.length) {
            x.append('<').append(name).append("/>");
            return;
        }
        x.append('<').append(name).append(" style=\"").append(LINE_STYLES[style]).append("\">");
        color(x, "color", color);
        x.append("</").append(name).append('>');
    }

    private static void color(StringBuilder x, String tag, PaletteColor c) {
        if (c == null) {
            return;
        }
        x.append('<').append(tag);
        // auto comes first, then an index-only colour; any other colour is written as opaque ARGB,
        // so 0x1F4E79 becomes "FF1F4E79".
        if (c.isAuto()) {
            x.append(" auto=\"1\"");
        } else if (c.isIndexOnly()) {
            x.append(" indexed=\"").append(c.value()).append('"');
        } else {
            x.append(" rgb=\"FF").append(String.format("%06X", c.getRgb() & 0xFFFFFF)).append('"');
        }
        x.append("/>");
    }

    /**
     * Ids are handed out from 0 in insertion order, and a key seen before keeps its first id.
     */
    private static int index(LinkedHashMap<String, Integer> table, String key) {
        Integer i = table.get(key);
        if (i == null) {
            i = table.size();
            table.put(key, i);
        }
        return i;
    }

    private static String stylesXml(StyleTables st) {
        StringBuilder x = new StringBuilder(xmlHeader()).append("<styleSheet xmlns=\"").append(NS_MAIN).append("\">");
        // The styleSheet children follow the schema order: numFmts, fonts, fills, borders,
        // cellStyleXfs, cellXfs, cellStyles, dxfs.
        if (!st.numFmts.isEmpty()) {
            x.append("<numFmts count=\"").append(st.numFmts.size()).append("\">");
            for (Map.Entry<String, Integer> e : st.numFmts.entrySet()) {
                x.append("<numFmt numFmtId=\"").append(e.getValue()).append("\" formatCode=\"")
                        .append(esc(e.getKey())).append("\"/>");
            }
            x.append("</numFmts>");
        }
        table(x, "fonts", st.fonts);
        table(x, "fills", st.fills);
        table(x, "borders", st.borders);
        // A single Normal style record is written as cellStyleXfs entry 0, and every xf names it
        // with xfId="0".
        x.append("<cellStyleXfs count=\"1\"><xf numFmtId=\"0\" fontId=\"0\" fillId=\"0\" borderId=\"0\"/></cellStyleXfs>");
        // The cellXfs count is taken from xfs, which grows in step with xfXml.
        x.append("<cellXfs count=\"").append(st.xfs.size()).append("\">").append(st.xfXml).append("</cellXfs>");
        x.append("<cellStyles count=\"1\"><cellStyle name=\"Normal\" xfId=\"0\" builtinId=\"0\"/></cellStyles>");
        if (!st.dxfs.isEmpty()) {
            table(x, "dxfs", st.dxfs);
        }
        return x.append("</styleSheet>").toString();
    }

    private static void table(StringBuilder x, String name, LinkedHashMap<String, Integer> table) {
        x.append('<').append(name).append(" count=\"").append(table.size()).append("\">");
        // keySet of a LinkedHashMap iterates in insertion order, which is id order, so the entry
        // at position n is the one with id n.
        for (String entry : table.keySet()) {
            x.append(entry);
        }
        x.append("</").append(name).append('>');
    }

    private static void rel(StringBuilder x, String id, String type, String target, boolean external) {
        x.append("<Relationship Id=\"").append(id).append("\" Type=\"").append(NS_REL).append(type)
                .append("\" Target=\"").append(esc(target)).append(external ? "\" TargetMode=\"External\"/>" : "\"/>");
    }

    private static void attr(StringBuilder x, String name, String value) {
        if (value != null && value.length() > 0) {
            x.append(' ').append(name).append("=\"").append(esc(value)).append('"');
        }
    }

    private static void write(PackageWriter pkg, String part, String contentType, String xml) throws IOException {
        // Parts with no content type given here are opened with getOutputStream, the others
        // through createPart with their type; the stream is not closed here.
        OutputStream out = contentType == null ? pkg.getOutputStream(part) : pkg.createPart(part, contentType);
        // Each part is written as UTF-8, matching the encoding declared in xmlHeader.
        out.write(xml.getBytes("UTF-8"));
    }

    private static String xmlHeader() {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n";
    }

    static String esc(String s) {
        StringBuilder b = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Apostrophes are not escaped; every attribute this class writes is quoted with double
            // quotes.
            switch (c) {
            case '&': b.append("&amp;"); break;
            case '<': b.append("&lt;"); break;
            case '>': b.append("&gt;"); break;
            case '"': b.append("&quot;"); break;
            default:
                // XML 1.0 cannot hold control characters other than tab, newline and carriage
                // return, so those are written as _xHHHH_: character 1 becomes "_x0001_", and
                // unescape reverses this.
                if (c < 0x20 && c != '\t' && c != '\n' && c != '\r') {
                    b.append("_x").append(String.format("%04X", (int) c)).append('_');
                } else {
                    b.append(c);
                }
            }
        }
        return b.toString();
    }

    private static String number(double v) {
        // Whole values below 1e15 in magnitude are written without a decimal point: 3.0 as "3",
        // 2.5 as "2.5", and 1e15 as "1.0E15".
        return v == Math.rint(v) && Math.abs(v) < 1e15 ? Long.toString((long) v) : Double.toString(v);
    }

    /** "A1"-style address of a 0-based cell. */
    static String ref(int row, int col) {
        String letters = "";
        // Bijective base 26: column 0 is "A", 25 is "Z", 26 is "AA" and 27 is "AB", so ref(2, 27)
        // is "AB3".
        for (int c = col + 1; c > 0; c = (c - 1) / 26) {
            letters = (char) ('A' + (c - 1) % 26) + letters;
        }
        return letters + (row + 1);
    }

    /** Parses "B12" (dollar signs allowed) into {row, col}, 0-based. */
    public static int[] parseRef(String ref) {
        int col = 0, i = 0, n = ref.length();
        // Dollar signs among the letters are skipped, and the first other non-letter ends the
        // column.
        for (; i < n; i++) {
            char c = Character.toUpperCase(ref.charAt(i));
            if (c == '$') {
                continue;
            }
            if (c < 'A' || c > 'Z') {
                break;
            }
            col = col * 26 + (c - 'A' + 1);
        }
        // The rest is the row once dollar signs are removed, so "$AB$3" gives {2, 27}. A reference
        // with no row digits makes parseInt throw NumberFormatException.
        String digits = ref.substring(i).replace("$", "");
        return new int[] {Integer.parseInt(digits) - 1, col - 1};
    }

    /** Codes of the built-in number formats a package may name without a numFmt entry. */
    private static final HashMap<Integer, String> BUILTIN_FORMATS = new HashMap<Integer, String>();
    static {
        // Pairs of a built-in id and its format code, read two at a time below.
        String[] codes = {"1", "0", "2", "0.00", "3", "#,##0", "4", "#,##0.00", "9", "0%", "10", "0.00%", "11",
                "0.00E+00", "12", "# ?/?", "13", "# ??/??", "14", "m/d/yyyy", "15", "d-mmm-yy", "16", "d-mmm", "17",
                "mmm-yy", "18", "h:mm AM/PM", "19", "h:mm:ss AM/PM", "20", "h:mm", "21", "h:mm:ss", "22",
                "m/d/yyyy h:mm", "37", "#,##0 ;(#,##0)", "38", "#,##0 ;[Red](#,##0)", "39", "#,##0.00;(#,##0.00)",
                "40", "#,##0.00;[Red](#,##0.00)", "45", "mm:ss", "46", "[h]:mm:ss", "47", "mmss.0", "48",
                "##0.0E+0", "49", "@"};
        for (int i = 0; i < codes.length; i += 2) {
            BUILTIN_FORMATS.put(Integer.valueOf(codes[i]), codes[i + 1]);
        }
    }

    /** The code of a built-in number format, or null. */
    static String builtinFormat(int id) {
        // Null for ids not in the table, such as 5 or any id from 164 up.
        return BUILTIN_FORMATS.get(id);
    }

    /**
     * Reads an xlsx package into the book: its sheets (as many as the package has, named as
     * there), cells, formats, merged areas, column widths, row heights, hyperlinks and names.
     */
    public void readWorkbook(Workbook book, OpcPackage pkg) throws IOException, CellException {
        String wbPart = "xl/workbook.xml";
        // The package's officeDocument relationship names the workbook part; without one,
        // xl/workbook.xml is tried.
        for (String[] r : readRels(pkg, "").values()) {
            if (r[0].endsWith("/officeDocument")) {
                wbPart = r[1];
            }
        }
        Element wb = parse(pkg, wbPart);
        if (wb == null) {
            // A package with no workbook part fails before the book is changed.
            throw new IOException("no workbook part in the package");
        }
        Map<String, String[]> rels = readRels(pkg, wbPart);
        DrawingState drawings = new DrawingState(this, book);
        ArrayList<String> strings = new ArrayList<String>();
        ArrayList<ShapeRecord> xfs = new ArrayList<ShapeRecord>();
        // Shared strings and styles are read before any sheet, because cells refer to them by
        // position.
        for (String[] r : rels.values()) {
            if (r[0].endsWith("/sharedStrings")) {
                for (Element si : children(parse(pkg, r[1]), "si")) {
                    strings.add(text(si));
                }
            } else if (r[0].endsWith("/styles")) {
                readStyles(book, parse(pkg, r[1]), xfs);
            }
        }
        List<Element> sheets = children(child(wb, "sheets"), "sheet");
        // A workbook with no sheets fails here, still before the book is changed.
        if (sheets.isEmpty()) {
            throw new IOException("the workbook has no sheets");
        }
        // new sheets in front of the last book's, which go: nothing of theirs stays
        int have = book.getSheetCount();
        // The new sheets are inserted at the front, and then the old ones, which now follow them,
        // are deleted.
        book.insertSheets(0, sheets.size());
        if (have > 0) {
            book.deleteSheets(sheets.size(), have);
        }
        // Names are deleted from the last index down, so each index stays valid while the list
        // shrinks.
        for (int i = book.getNameCount(); i-- > 0;) {
            book.deleteName(book.getDefinedNameRecord(i));
        }
        for (int i = 0; i < sheets.size(); i++) {
            book.getSheet(i).setName(sheets.get(i).getAttribute("name"));
            String state = sheets.get(i).getAttribute("state");
            // getAttribute returns "" for a missing state, which maps to 0, visible.
            book.getSheet(i).setHiddenState((short) (state.equals("hidden") ? 1 : state.equals("veryHidden") ? 2 : 0));
        }
        // The shape list is emptied before any sheet is read.
        book.getShapeList().clear();
        for (int i = 0; i < sheets.size(); i++) {
            // A sheet whose relationship id is unknown keeps only its name and hidden state.
            String[] r = rels.get(sheets.get(i).getAttributeNS(NS_REL, "id"));
            if (r != null) {
                readSheet(book, book.getSheet(i), pkg, r[1], strings, xfs, drawings);
            }
        }
        // Formulas that failed while their sheets were read are tried again now that every sheet
        // and table exists, so the order of the sheets no longer matters.
        for (Object[] f : unread) {
            Cell sheet = (Cell) f[0];
            // The value read from the file is saved first and put back after setFormula, so the
            // cell keeps its cached result.
            CellValue value = new CellValue();
            if (sheet.getCell((Integer) f[1], (Integer) f[2]) != null) {
                value.assign(sheet.getCell((Integer) f[1], (Integer) f[2]));
            }
            try {
                sheet.setFormula((Integer) f[1], (Integer) f[2], (String) f[3]);
                if (!value.isEmpty()) {
                    sheet.getCell((Integer) f[1], (Integer) f[2]).assign(value);
                }
            } catch (RuntimeException e) {
                // still unreadable: the value stays
            }
        }
        for (Element n : children(child(wb, "definedNames"), "definedName")) {
            String local = n.getAttribute("localSheetId");
            // An absent or out-of-range localSheetId makes the name workbook-level.
            Cell scope = local.length() > 0 && Integer.parseInt(local) < book.getSheetCount()
                    ? book.getSheet(Integer.parseInt(local)) : null;
            try {
                // A built-in name with a sheet scope is stored on that sheet by id, with its
                // references unqualified; without a scope it is added as an ordinary name.
                if (builtinId(n.getAttribute("name")) >= 0 && scope != null) {
                    scope.setDefinedName(builtinId(n.getAttribute("name")), unqualify(text(n)));
                    continue;
                }
                // Hidden names keep the HIDDEN flag, and a name the model rejects is skipped by
                // the catch below.
                book.addName(scope, text(n), 0, 0, n.getAttribute("name"), null,
                        isOn(n.getAttribute("hidden"), false) ? DefinedName.HIDDEN : 0, true);
            } catch (RuntimeException e) {
                // a name the model cannot hold (an unknown function, a broken reference) is left out
            }
        }
        Element view = child(child(wb, "bookViews"), "workbookView");
        String tab = view != null ? view.getAttribute("activeTab") : "";
        // activeTab is clamped to the last sheet, and an absent value means sheet 0.
        book.setActiveSheet(tab.length() > 0 ? Math.min(Integer.parseInt(tab), book.getSheetCount() - 1) : 0);
        if (this.view != null) {
            // The active sheet's first sheetView gives the grid lines (on when absent) and the
            // zoom (100 when absent or not positive).
            Element sheetView = sheetViews.get(book.getActiveSheet());
            this.view.setShowGridLines(sheetView == null || isOn(sheetView.getAttribute("showGridLines"), true));
            this.view.setZoom(sheetView != null && intAttr(sheetView, "zoomScale") > 0 ? intAttr(sheetView, "zoomScale") : 100);
        }
    }

    /** The first sheetView (grid lines and zoom) of each sheet read, for the view. */
    private final HashMap<Cell, Element> sheetViews = new HashMap<Cell, Element>();

    private void readSheet(Workbook book, Cell sheet, OpcPackage pkg, String part, ArrayList<String> strings,
            ArrayList<ShapeRecord> xfs, DrawingState drawings) throws IOException {
        Element ws = parse(pkg, part);
        // A missing sheet part leaves the sheet empty.
        if (ws == null) {
            return;
        }
        // A chartsheet root marks the sheet as type 1; it lacks the elements read below, so they
        // change nothing.
        if ("chartsheet".equals(ws.getLocalName())) {
            sheet.setSheetType((short) 1);
        }
        Element tabColor = child(child(ws, "sheetPr"), "tabColor");
        // The tab colour is reset first, so a sheet without one has -1, which sheetXml reads as
        // none.
        sheet.setTabColor(-1);
        if (tabColor != null && tabColor.getAttribute("indexed").length() > 0) {
            sheet.setTabColor(intAttr(tabColor, "indexed"));
        } else if (tabColor != null && tabColor.getAttribute("rgb").length() > 0) {
            // The model keeps tab colours as palette indexes, so an rgb tab colour is mapped to
            // the nearest palette entry.
            sheet.setTabColor(book.getPalette().findNearest(XmlUtils.parseHex(tabColor.getAttribute("rgb")) & 0xFFFFFF, 8));
        }
        SheetPageSetup setup = sheet.getPageSetup();
        Element setUpPr = child(child(ws, "sheetPr"), "pageSetUpPr");
        setup.fitToPage = setUpPr != null && isOn(setUpPr.getAttribute("fitToPage"), false);
        // The first sheetView is kept for each sheet, and readWorkbook applies only the active
        // sheet's to the view.
        sheetViews.put(sheet, child(child(ws, "sheetViews"), "sheetView"));
        Element pane = child(sheetViews.get(sheet), "pane");
        // Both frozen and frozenSplit count as frozen. ySplit gives the frozen rows and xSplit the
        // frozen columns, 0 when absent.
        boolean frozen = pane != null && pane.getAttribute("state").startsWith("frozen");
        sheet.setFrozen(frozen ? intAttr(pane, "ySplit") : 0, frozen ? intAttr(pane, "xSplit") : 0);
        Element format = child(ws, "sheetFormatPr");
        if (format != null && format.getAttribute("defaultRowHeight").length() > 0) {
            sheet.rowAxis.setDefaultSize((int) Math.round(Double.parseDouble(format.getAttribute("defaultRowHeight")) * 20));
        }
        if (format != null && format.getAttribute("defaultColWidth").length() > 0) {
            sheet.columnAxis.setDefaultSize((int) Math.round(Double.parseDouble(format.getAttribute("defaultColWidth")) * 256));
        }
        for (Element col : children(child(ws, "cols"), "col")) {
            // col min and max are 1-based and inclusive, and max is clamped to Cell.MAX_COLUMNS:
            // min="2" max="4" width="10" sets columns 1 to 3 to 2560.
            int min = Integer.parseInt(col.getAttribute("min")) - 1;
            int max = Math.min(Integer.parseInt(col.getAttribute("max")), Cell.MAX_COLUMNS) - 1;
            String width = col.getAttribute("width");
            if (width.length() > 0) {
                sheet.setColumnWidth(min, max, (int) Math.round(Double.parseDouble(width) * 256));
            }
            if (isOn(col.getAttribute("hidden"), false)) {
                sheet.setColumnHidden(min, max, true);
            }
            // The outline level is applied to every column of the run; the loop does nothing when
            // the level is 0 or absent.
            for (int c = min; c <= max && intAttr(col, "outlineLevel") > 0; c++) {
                sheet.setOutlineLevel(false, c, intAttr(col, "outlineLevel"));
            }
        }
        // Shared formula masters by their si id, as {text, row, column}, for this sheet only.
        HashMap<String, Object[]> shared = new HashMap<String, Object[]>();
        int r = -1;
        for (Element row : children(child(ws, "sheetData"), "row")) {
            String at = row.getAttribute("r");
            // A row without r follows the one before it, so if the first row has no r it is row 0.
            r = at.length() > 0 ? Integer.parseInt(at) - 1 : r + 1;
            String height = row.getAttribute("ht");
            // ht is applied only when customHeight is on, matching what sheetXml writes; 18 points
            // becomes 360 twips.
            if (height.length() > 0 && isOn(row.getAttribute("customHeight"), false)) {
                sheet.setRowHeight(r, r, (int) Math.round(Double.parseDouble(height) * 20));
            }
            if (isOn(row.getAttribute("hidden"), false)) {
                sheet.setHidden(r, r, true);
            }
            if (intAttr(row, "outlineLevel") > 0) {
                sheet.setOutlineLevel(true, r, intAttr(row, "outlineLevel"));
            }
            int c = -1;
            for (Element cell : children(row, "c")) {
                String ref = cell.getAttribute("r");
                // A cell without r follows the previous cell of the row, so if the first cell has
                // no r it is column 0.
                c = ref.length() > 0 ? parseRef(ref)[1] : c + 1;
                readCell(sheet, cell, r, c, strings, xfs, shared);
            }
        }
        for (Element m : children(child(ws, "mergeCells"), "mergeCell")) {
            // A single-cell ref has one end, used for both corners.
            String[] ends = m.getAttribute("ref").split(":");
            int[] a = parseRef(ends[0]);
            int[] b = parseRef(ends[ends.length - 1]);
            sheet.merge(a[0], a[1], b[0], b[1]);
        }
        readSheetSettings(book, sheet, ws);
        List<Element> links = children(child(ws, "hyperlinks"), "hyperlink");
        // Each entry holds the target resolved against the worksheet folder at index 1 and the
        // target as written at index 3.
        Map<String, String[]> rels = readRels(pkg, part);
        // the drawing, then the VML shapes (comments and controls), then the comments' text; the
        // drawing state takes part names relative to the worksheets folder
        for (String[] rel : rels.values()) {
            if (rel[0].endsWith("/drawing")) {
                drawings.readSheetDrawing(pkg, sheet, rel[3]);
            }
        }
        // A separate pass for each kind keeps the order drawing, VML, comments, whatever order the
        // relationships are listed in.
        for (String[] rel : rels.values()) {
            if (rel[0].endsWith("/vmlDrawing")) {
                drawings.readVmlShapes(pkg, sheet, rel[3], false);
            }
        }
        for (String[] rel : rels.values()) {
            if (rel[0].endsWith("/comments")) {
                drawings.readCommentsPart(pkg, sheet, rel[3], this);
            }
        }
        for (String[] rel : rels.values()) {
            Element table = rel[0].endsWith("/table") ? parse(pkg, rel[1]) : null;
            if (table != null) {
                // Only the first area of the table's ref is used.
                CellArea a = areas(table.getAttribute("ref")).get(0);
                String name = table.getAttribute("displayName");
                // displayName is preferred over name.
                Table added = sheet.getTableRegistry().addTable(name.length() > 0 ? name : table.getAttribute("name"),
                        new com.mirafen.RangeRef(new CellRange(a.getRow1(), a.getCol1(), a.getRow2(), a.getCol2()), sheet));
                String totals = table.getAttribute("totalsRowCount");
                // An absent totalsRowCount sets the end row to 0.
                added.setEndRow(totals.length() > 0 ? Integer.parseInt(totals) : 0);
                String style = child(table, "tableStyleInfo") != null ? child(table, "tableStyleInfo").getAttribute("name") : "";
                // An unknown style name leaves the table without a style.
                added.setPrintSettings(com.mirafen.TableStyle.isStyleName(style) ? com.mirafen.TableStyle.valueOf(style) : null);
            }
        }
        // the pivot tables, each with the cache definition and records it shows
        for (String[] rel : rels.values()) {
            if (rel[0].endsWith("/pivotTable")) {
                String cachePart = null;
                // The pivot table's own relationships give its cache definition, and the
                // definition's give the records part, which may be missing.
                for (String[] t : readRels(pkg, rel[1]).values()) {
                    cachePart = t[0].endsWith("/pivotCacheDefinition") ? t[1] : cachePart;
                }
                String recordsPart = null;
                for (String[] t : cachePart != null ? readRels(pkg, cachePart).values() : new ArrayList<String[]>()) {
                    recordsPart = t[0].endsWith("/pivotCacheRecords") ? t[1] : recordsPart;
                }
                try {
                    // One reader is created on first use and kept for every later pivot table of
                    // the package.
                    if (pivots == null) {
                        pivots = new com.mirafen.n.biffwriter.PivotTableReader(book);
                    }
                    pivots.readTable(sheet, parse(pkg, rel[1]), cachePart, parse(pkg, cachePart),
                            recordsPart != null ? parse(pkg, recordsPart) : null);
                } catch (Exception e) {
                    // a pivot table the model cannot hold keeps its cells as values
                }
            }
        }
        for (Element h : links) {
            String[] ends = h.getAttribute("ref").split(":");
            int[] a = parseRef(ends[0]);
            int[] b = parseRef(ends[ends.length - 1]);
            HyperlinkRecord link = new HyperlinkRecord(a[0], a[1], b[0], b[1]);
            // External targets are kept as written by readRels. A link with a relationship is type
            // 1, and one without is type 0.
            String[] target = rels.get(h.getAttributeNS(NS_REL, "id"));
            if (target != null) {
                link.setAddress(target[1]);
            }
            link.setType(target != null ? 1 : 0);
            String location = h.getAttribute("location");
            // Empty location, display and tooltip texts become null.
            link.setLocation(location.length() > 0 ? location : null);
            String display = h.getAttribute("display");
            link.setText(display.length() > 0 ? display : null);
            String tip = h.getAttribute("tooltip");
            link.setToolTip(tip.length() > 0 ? tip : null);
            sheet.addHyperlink(link);
        }
    }

    /** The pivot table parts written so far. */
    private int pivotTableCount;

    /** The reader of the package's pivot tables and their caches. */
    private com.mirafen.n.biffwriter.PivotTableReader pivots;

    /** Formulas read before the tables they name: {sheet, row, column, text}. */
    private final ArrayList<Object[]> unread = new ArrayList<Object[]>();

    /**
     * The sheet's protection (with its password's hash), filter range, conditional formats, data
     * validations and page setup.
     */
    private void readSheetSettings(Workbook book, Cell sheet, Element ws) {
        Element protection = child(ws, "sheetProtection");
        // Protection is cleared first, so a sheet without sheetProtection, or with sheet off, ends
        // up unprotected.
        sheet.setProtected(false, 0);
        if (protection != null && isOn(protection.getAttribute("sheet"), false)) {
            int allowed = 0;
            for (int i = 0; i < PROTECTIONS.length; i++) {
                // objects, scenarios and selecting cells are not forbidden unless the file says so
                boolean open = i < 2 || i == 10 || i == 14;
                // An attribute that is on forbids the operation; for all but objects, scenarios
                // and the two selection flags, an absent attribute forbids it too. formatCells="0"
                // sets allowed bit 4, and a missing formatCells leaves it clear.
                allowed |= isOn(protection.getAttribute(PROTECTIONS[i]), !open) ? 0 : 1 << i;
            }
            sheet.setProtected(true, allowed);
            String hash = protection.getAttribute("password");
            // The hash is kept as 16 bits; a missing password gives 0, which sheetXml writes as no
            // password.
            sheet.setPasswordHash(hash.length() > 0 ? XmlUtils.parseHex(hash) & 0xFFFF : 0);
        }
        Element filter = child(ws, "autoFilter");
        if (filter != null && filter.getAttribute("ref").length() > 0) {
            // Only the first area of the filter ref is kept.
            CellArea a = areas(filter.getAttribute("ref")).get(0);
            try {
                sheet.getPivotTable().setRange(new CellRange(a.getRow1(), a.getCol1(), a.getRow2(), a.getCol2()));
            } catch (CellException e) {
                // a range the filter cannot take is left out
            }
        }
        for (Element cf : children(ws, "conditionalFormatting")) {
            // Each conditionalFormatting element becomes one group, and a group left without areas
            // or rules is not added.
            FormatGroup group = FormatGroup.create(sheet);
            for (CellArea a : areas(cf.getAttribute("sqref"))) {
                group.addArea(a);
            }
            if (group.getAreaCount() == 0) {
                continue;
            }
            CellArea first = group.getArea(0);
            for (Element cfRule : children(cf, "cfRule")) {
                String type = cfRule.getAttribute("type");
                if (!type.equals("cellIs") && !type.equals("expression")) {
                    continue;
                }
                FormatRule rule = new FormatRule();
                rule.type = (short) (type.equals("expression") ? 2 : 1);
                // cellIs operators are stored from 1, so an unknown operator gives -1 + 1 = 0;
                // expressions have no operator.
                rule.operator = (short) (type.equals("expression") ? 0 : Arrays.asList(OPERATORS).indexOf(cfRule.getAttribute("operator")) + 1);
                int dxf = cfRule.getAttribute("dxfId").length() > 0 ? intAttr(cfRule, "dxfId") : -1;
                // dxfId indexes the dxfs read from the styles part; a missing or out-of-range id
                // leaves the rule without a format.
                rule.format = dxf >= 0 && dxf < dxfs.size() ? dxfs.get(dxf) : null;
                List<Element> formulas = children(cfRule, "formula");
                FormatRule.Condition[] conditions = {rule.condition1, rule.condition2};
                // At most two formulas are parsed, at the top-left cell of the first area, where
                // the writer rendered them.
                for (int i = 0; i < Math.min(2, formulas.size()); i++) {
                    conditions[i].formula = book.getFormulaManager().parse(formulas.get(i).getTextContent(), book, sheet,
                            first.getRow1(), first.getCol1(), 0, null, book.getSettings());
                }
                group.getRules().add(rule);
            }
            if (group.getRuleCount() > 0) {
                sheet.addFormatGroup(group);
            }
        }
        for (Element dv : children(child(ws, "dataValidations"), "dataValidation")) {
            DataValidationRecord record = new DataValidationRecord();
            // Unknown type, operator or error style text maps to entry 0.
            record.setDataType(Math.max(0, Arrays.asList(VALIDATION_TYPES).indexOf(dv.getAttribute("type"))));
            record.setOperator(Math.max(0, Arrays.asList(OPERATORS).indexOf(dv.getAttribute("operator"))));
            record.setErrorStyle(Math.max(0, Arrays.asList(ERROR_STYLES).indexOf(dv.getAttribute("errorStyle"))));
            record.setErrorBoxTitle(XmlUtils.getAttribute(dv, "errorTitle"));
            record.setErrorBoxText(XmlUtils.getAttribute(dv, "error"));
            record.setPromptBoxTitle(XmlUtils.getAttribute(dv, "promptTitle"));
            record.setPromptBoxText(XmlUtils.getAttribute(dv, "prompt"));
            Element f1 = child(dv, "formula1"), f2 = child(dv, "formula2");
            record.setFormula1(f1 != null ? f1.getTextContent() : null);
            record.setFormula2(f2 != null ? f2.getTextContent() : null);
            // A validation with several areas becomes one rule per area, all sharing the same
            // record.
            for (CellArea a : areas(dv.getAttribute("sqref"))) {
                sheet.addValidation(new ValidationRule(a, record));
            }
        }
        SheetPageSetup setup = sheet.getPageSetup();
        Element options = child(ws, "printOptions");
        // Print headings and grid lines are off when printOptions is absent.
        setup.setPrintHeadings(options != null && isOn(options.getAttribute("headings"), false));
        setup.setPrintGridlines(options != null && isOn(options.getAttribute("gridLines"), false));
        Element margins = child(ws, "pageMargins");
        // The six margins are read only when pageMargins is present; otherwise the setup keeps its
        // margins.
        if (margins != null) {
            setup.setLeftMargin(Double.parseDouble(margins.getAttribute("left")));
            setup.setRightMargin(Double.parseDouble(margins.getAttribute("right")));
            setup.setTopMargin(Double.parseDouble(margins.getAttribute("top")));
            setup.setBottomMargin(Double.parseDouble(margins.getAttribute("bottom")));
            setup.setHeaderMargin(Double.parseDouble(margins.getAttribute("header")));
            setup.setFooterMargin(Double.parseDouble(margins.getAttribute("footer")));
        }
        Element page = child(ws, "pageSetup");
        if (page != null) {
            if (page.getAttribute("paperSize").length() > 0) {
                try {
                    setup.setPaperSize((short) intAttr(page, "paperSize"));
                } catch (CellException e) {
                    // a paper the model does not know keeps the default
                }
            }
            if (page.getAttribute("scale").length() > 0) {
                setup.setScalePercent(intAttr(page, "scale"));
            }
            // fitToWidth and fitToHeight default to 1 when absent.
            setup.setHorizontalPages(page.getAttribute("fitToWidth").length() > 0 ? intAttr(page, "fitToWidth") : 1);
            setup.setVerticalPages(page.getAttribute("fitToHeight").length() > 0 ? intAttr(page, "fitToHeight") : 1);
            // The first page number is applied only when useFirstPageNumber is on.
            if (isOn(page.getAttribute("useFirstPageNumber"), false)) {
                setup.setUseFirstPageNumber(true);
                setup.setFirstPageNumber(intAttr(page, "firstPageNumber"));
            }
            setup.leftToRight = "overThenDown".equals(page.getAttribute("pageOrder"));
            setup.setLandscape("landscape".equals(page.getAttribute("orientation")));
            setup.setBlackAndWhite(isOn(page.getAttribute("blackAndWhite"), false));
        }
        Element headerFooter = child(ws, "headerFooter");
        // Only the odd-page header and footer are read, and absent ones become empty.
        setup.header = child(headerFooter, "oddHeader") != null ? child(headerFooter, "oddHeader").getTextContent() : "";
        setup.footer = child(headerFooter, "oddFooter") != null ? child(headerFooter, "oddFooter").getTextContent() : "";
        // The breaks are cleared before the file's are added, so none from before remain.
        setup.rowBreaks.clear();
        setup.colBreaks.clear();
        for (Element brk : children(child(ws, "rowBreaks"), "brk")) {
            setup.rowBreaks.add(intAttr(brk, "id"));
        }
        for (Element brk : children(child(ws, "colBreaks"), "brk")) {
            setup.colBreaks.add(intAttr(brk, "id"));
        }
    }

    private void readCell(Cell sheet, Element cell, int r, int c, ArrayList<String> strings, ArrayList<ShapeRecord> xfs,
            HashMap<String, Object[]> shared) {
        String type = cell.getAttribute("t");
        Element v = child(cell, "v");
        // Inline strings take their text from the is element; every other type takes it from v,
        // and null when there is no v.
        String text = "inlineStr".equals(type) ? text(child(cell, "is")) : v != null ? v.getTextContent() : null;
        CellValue value = new CellValue();
        if (text != null) {
            if (type.equals("s")) {
                // A shared string index out of range gives an empty string.
                int i = Integer.parseInt(text.trim());
                value.setString(i >= 0 && i < strings.size() ? strings.get(i) : "");
            } else if (type.equals("str") || type.equals("inlineStr")) {
                value.setString(text);
            } else if (type.equals("b")) {
                value.setBool(isOn(text.trim(), false));
            } else if (type.equals("e")) {
                // An error text not in ERROR_TEXTS becomes code 3, while "#DIV/0!" gives 2. The
                // match starts at 1, so entry 0 is never chosen.
                short code = 3;
                for (short i = 1; i < ERROR_TEXTS.length; i++) {
                    if (ERROR_TEXTS[i].equals(text.trim())) {
                        code = i;
                    }
                }
                value.setError(code);
            } else if (text.trim().length() > 0) {
                try {
                    value.setNumber(Double.parseDouble(text.trim()));
                } catch (NumberFormatException notANumber) {
                    // a value of another type (an ISO date, t="d") is kept as its text
                    value.setString(text);
                }
            }
        }
        Element f = child(cell, "f");
        String formulaText = f != null ? f.getTextContent() : "";
        if (f != null && "shared".equals(f.getAttribute("t"))) {
            // the first cell of a shared formula holds its text; the others take it moved by their offset
            Object[] master = shared.get(f.getAttribute("si"));
            if (formulaText.length() > 0) {
                shared.put(f.getAttribute("si"), new Object[] {formulaText, r, c});
            } else if (master != null) {
                formulaText = moveReferences((String) master[0], r - (Integer) master[1], c - (Integer) master[2]);
            }
        }
        // the other cells of an array formula's block hold only its values
        CellData held = sheet.getCell(r, c);
        // A cell inside an array block entered earlier already holds the block's formula, so it is
        // treated as a formula cell and only its value is set.
        boolean formula = held != null && held.formula != null && held.formula.isArray();
        if (formulaText.length() > 0) {
            try {
                // An array formula is entered over its whole ref block.
                if ("array".equals(f.getAttribute("t"))) {
                    CellArea a = areas(f.getAttribute("ref")).get(0);
                    BookModel.enterArrayFormula(sheet, a.getRow1(), a.getCol1(), a.getRow2(), a.getCol2(), formulaText);
                } else {
                    sheet.setFormula(r, c, formulaText);
                }
                formula = true;
            } catch (RuntimeException e) {
                // a formula the engine cannot read keeps its last value as a constant; it is tried
                // again once every sheet's tables are read
                unread.add(new Object[] {sheet, r, c, formulaText});
            }
        }
        CellData data;
        // Formula cells keep their formula and take the cached value; other cells are set from the
        // value, which may be empty.
        if (formula) {
            data = sheet.getCell(r, c);
            if (!value.isEmpty()) {
                data.assign(value);
            }
        } else {
            sheet.setValue(r, c, value);
            data = sheet.getCell(r, c);
        }
        String s = cell.getAttribute("s");
        int xf = s.length() > 0 ? Integer.parseInt(s) : 0;
        // xf 0 is the default format and is not assigned, and an s past the end of xfs is ignored.
        if (xf > 0 && xf < xfs.size()) {
            if (data == null) {
                // A cell with a format but no value may not exist yet, so it is created to hold
                // the format.
                data = sheet.getOrCreateCell(r, c, false, false, false);
            }
            data.format = xfs.get(xf);
        }
    }

    private void readStyles(Workbook book, Element ss, ArrayList<ShapeRecord> xfs) {
        // Built-in codes go in first and then the package's numFmts, so a numFmt with the same id
        // replaces the built-in code.
        HashMap<Integer, String> codes = new HashMap<Integer, String>(BUILTIN_FORMATS);
        for (Element n : children(child(ss, "numFmts"), "numFmt")) {
            codes.put(Integer.valueOf(n.getAttribute("numFmtId")), n.getAttribute("formatCode"));
        }
        ArrayList<TextStyle> fonts = new ArrayList<TextStyle>();
        for (Element f : children(child(ss, "fonts"), "font")) {
            // Each font starts as Arial at 200 twips (10 points) before its properties apply. The
            // name child is read separately because readRunProperties takes the name only from
            // rFont.
            TextStyle font = new TextStyle("Arial", 200, false, false);
            readRunProperties(f, font);
            Element name = child(f, "name");
            if (name != null) {
                font.setFontName(name.getAttribute("val"));
            }
            fonts.add(book.internFont(font));
        }
        // Fills are kept as elements and read for each xf that uses them.
        ArrayList<Element> fills = new ArrayList<Element>(children(child(ss, "fills"), "fill"));
        ArrayList<CellBorders> borders = new ArrayList<CellBorders>();
        for (Element b : children(child(ss, "borders"), "border")) {
            CellBorders cb = new CellBorders();
            readBorder(b, cb);
            borders.add(cb);
        }
        HashMap<Integer, Criteria> formats = new HashMap<Integer, Criteria>();
        for (Element xf : children(child(ss, "cellXfs"), "xf")) {
            ShapeRecord rec = new ShapeRecord();
            int font = intAttr(xf, "fontId");
            // fontId 0 leaves the format without a font of its own, so the book's default font
            // applies, which is also what styleIndex writes for it.
            rec.font = font > 0 && font < fonts.size() ? fonts.get(font) : null;
            int fill = intAttr(xf, "fillId");
            // A fillId past the list leaves the fill at the format's defaults.
            Element pattern = fill < fills.size() ? child(fills.get(fill), "patternFill") : null;
            if (pattern != null) {
                // The pattern text maps back to its FILL_PATTERNS number, and unknown text gives
                // 0, none.
                rec.fillPattern = Math.max(0, Arrays.asList(FILL_PATTERNS).indexOf(pattern.getAttribute("patternType")));
                PaletteColor fg = colorOf(child(pattern, "fgColor"));
                PaletteColor bg = colorOf(child(pattern, "bgColor"));
                rec.fillColor = fg != null ? fg : rec.fillColor;
                rec.patternColor = bg != null ? bg : rec.patternColor;
            }
            int border = intAttr(xf, "borderId");
            if (border < borders.size()) {
                rec.border.copyFrom(borders.get(border));
            }
            int numFmt = intAttr(xf, "numFmtId");
            // numFmtId 0, and ids with no known code, leave the criteria unset.
            if (numFmt != 0 && codes.containsKey(numFmt)) {
                // Parsed criteria are cached by id, so every xf using a code shares one object. A
                // code that fails to parse gives null criteria and is parsed again for each xf
                // that uses it.
                Criteria criteria = formats.get(numFmt);
                if (criteria == null) {
                    criteria = new Criteria();
                    TextBuffer code = new TextBuffer();
                    code.appendString(codes.get(numFmt));
                    if (criteria.parse(book.getContext(), code, null, book.getSettings())) {
                        formats.put(numFmt, criteria);
                    } else {
                        criteria = null;
                    }
                }
                rec.criteria = criteria;
            }
            Element align = child(xf, "alignment");
            if (align != null) {
                // An unknown or absent horizontal value gives 0, general; an absent vertical gives
                // -1, which setTextLayout ignores.
                rec.setAlignment(Math.max(0, Arrays.asList(H_ALIGN).indexOf(align.getAttribute("horizontal"))));
                setTextLayout(book, rec, isOn(align.getAttribute("wrapText"), false),
                        Arrays.asList(V_ALIGN).indexOf(align.getAttribute("vertical")));
            }
            Element protection = child(xf, "protection");
            if (protection != null) {
                // locked defaults to on when the attribute is absent.
                rec.setLocked(isOn(protection.getAttribute("locked"), true));
                rec.hiddenFormula = isOn(protection.getAttribute("hidden"), false);
            }
            // A first xf equal to the default format maps to the book's default format object
            // itself, so styleIndex finds it by identity and writes it as xf 0; other xfs are
            // registered with the book.
            xfs.add(xfs.isEmpty() && rec.sameAs(book.getDefaultFormat()) ? book.getDefaultFormat() : book.register(rec));
        }
        for (Element dxf : children(child(ss, "dxfs"), "dxf")) {
            ShapeRecord rec = new ShapeRecord();
            if (child(dxf, "font") != null) {
                rec.font = new TextStyle("Arial", 200, false, false);
                readRunProperties(child(dxf, "font"), rec.font);
            }
            Element pattern = child(child(dxf, "fill"), "patternFill");
            if (pattern != null) {
                // a differential solid fill (no pattern type) has its colour as the background colour
                String type = pattern.getAttribute("patternType");
                // A dxf pattern with no type is read as solid (1).
                rec.fillPattern = type.length() == 0 ? 1 : Math.max(0, Arrays.asList(FILL_PATTERNS).indexOf(type));
                PaletteColor fg = colorOf(child(pattern, "fgColor"));
                PaletteColor bg = colorOf(child(pattern, "bgColor"));
                // For solid fills the colour is bgColor, falling back to fgColor; patterned fills
                // keep bgColor as the pattern colour.
                rec.fillColor = rec.fillPattern == 1 && bg != null ? bg : fg != null ? fg : rec.fillColor;
                rec.patternColor = rec.fillPattern != 1 && bg != null ? bg : rec.patternColor;
            }
            Element b = child(dxf, "border");
            if (b != null) {
                readBorder(b, rec.border);
            }
            // The dxfs stay on the context for readSheetSettings, which runs after the styles are
            // read.
            dxfs.add(book.register(rec));
        }
    }

    /**
     * Wraps the text of the format's cells, or aligns it to the top (0) or center (1), in a copy of
     * its font; bottom (2) is the font's own default.
     */
    static void setTextLayout(Workbook book, ShapeRecord rec, boolean wrap, int vertical) {
        // Nothing changes for bottom or absent vertical alignment without wrapping, so those
        // formats keep the font they share.
        if (wrap || vertical == 0 || vertical == 1) {
            // A copy is made, so other formats using the same font keep their layout.
            rec.font = new TextStyle(rec.font != null ? rec.font : book.getDefaultFont());
            rec.font.wrapped = wrap;
            // A vertical of -1 (absent) keeps the copied font's alignment, so wrap true with -1
            // only wraps.
            rec.font.verticalAlignment = vertical >= 0 && vertical <= 2 ? vertical : rec.font.verticalAlignment;
        }
    }

    /** The edges of a border element: each side's line style and colour. */
    private static void readBorder(Element b, CellBorders cb) {
        cb.leftStyle = lineStyle(child(b, "left"));
        cb.leftEdge = edgeColor(child(b, "left"), cb.leftEdge);
        cb.rightStyle = lineStyle(child(b, "right"));
        cb.rightEdge = edgeColor(child(b, "right"), cb.rightEdge);
        cb.topStyle = lineStyle(child(b, "top"));
        cb.topEdge = edgeColor(child(b, "top"), cb.topEdge);
        cb.bottomStyle = lineStyle(child(b, "bottom"));
        cb.bottomEdge = edgeColor(child(b, "bottom"), cb.bottomEdge);
        cb.diagonalStyle = lineStyle(child(b, "diagonal"));
        cb.diagonalEdge = edgeColor(child(b, "diagonal"), cb.diagonalEdge);
    }

    private static byte lineStyle(Element edge) {
        // A missing edge or an unknown style gives 0, no line.
        return edge == null ? 0 : (byte) Math.max(0, Arrays.asList(LINE_STYLES).indexOf(edge.getAttribute("style")));
    }

    private static PaletteColor edgeColor(Element edge, PaletteColor otherwise) {
        PaletteColor color = edge != null ? colorOf(child(edge, "color")) : null;
        // A side with no usable colour keeps the border's existing colour.
        return color != null ? color : otherwise;
    }

    /** The colour of a colour element; null for none, or for one given only by theme. */
    private static PaletteColor colorOf(Element color) {
        return color != null ? readColor(color) : null;
    }

    private static int intAttr(Element e, String name) {
        String value = e.getAttribute(name);
        // An absent attribute reads as 0.
        return value.length() > 0 ? Integer.parseInt(value) : 0;
    }

    private static boolean isOn(String value, boolean otherwise) {
        // Null or empty gives the default; otherwise only "1" and "true" in any case count as on,
        // so "0" and "false" are off.
        return value == null || value.length() == 0 ? otherwise : value.equals("1") || value.equalsIgnoreCase("true");
    }

    /** The text of a string item: its t element, or the t elements of its runs (phonetic runs left out). */
    private static String text(Element e) {
        if (e == null) {
            return "";
        }
        StringBuilder b = new StringBuilder();
        // Collects all t descendants in document order; the namespace "*" matches any namespace,
        // so the texts of rich text runs are joined.
        NodeList all = e.getElementsByTagNameNS("*", "t");
        for (int i = 0; i < all.getLength(); i++) {
            Node t = all.item(i);
            // t elements under rPh hold phonetic text and are left out.
            if (!"rPh".equals(t.getParentNode().getLocalName())) {
                b.append(t.getTextContent());
            }
        }
        // Without t elements the whole text is returned with no escapes decoded; otherwise the
        // joined text is decoded.
        return all.getLength() == 0 ? e.getTextContent() : unescape(b.toString());
    }

    /** Decodes the _xHHHH_ escapes of characters XML cannot hold. */
    private static String unescape(String s) {
        int i = s.indexOf("_x");
        if (i < 0) {
            return s;
        }
        StringBuilder b = new StringBuilder();
        int from = 0;
        // i + 7 <= length makes sure a full seven-character _xHHHH_ fits before it is tested.
        for (; i >= 0 && i + 7 <= s.length(); i = s.indexOf("_x", Math.max(i + 1, from))) {
            // Only an underscore at i + 6 with four hex digits in between counts, and other "_x"
            // text is copied as it is. The search resumes after the last decoded escape, so
            // "_x005F_x0041_" yields "_x0041_".
            if (s.charAt(i + 6) == '_' && s.substring(i + 2, i + 6).matches("[0-9A-Fa-f]{4}")) {
                b.append(s, from, i).append((char) Integer.parseInt(s.substring(i + 2, i + 6), 16));
                from = i + 7;
            }
        }
        return b.append(s.substring(from)).toString();
    }

    private static Element child(Element parent, String localName) {
        // Direct children only, matched by local name; a null parent gives null, so calls can be
        // chained.
        for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && localName.equals(n.getLocalName())) {
                return (Element) n;
            }
        }
        return null;
    }

    private static List<Element> children(Element parent, String localName) {
        ArrayList<Element> found = new ArrayList<Element>();
        // A null parent gives an empty list, so loops over absent sections do nothing.
        for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && localName.equals(n.getLocalName())) {
                found.add((Element) n);
            }
        }
        return found;
    }

    /** The root element of a part, or null when the package has no such part. */
    private static Element parse(OpcPackage pkg, String part) throws IOException {
        InputStream in = pkg.getInputStream(part);
        if (in == null) {
            return null;
        }
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Namespace awareness is needed for getLocalName, which child and children match on.
            factory.setNamespaceAware(true);
            // With this feature set, a part that contains a DOCTYPE fails to parse and is reported
            // as not well-formed.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            return factory.newDocumentBuilder().parse(in).getDocumentElement();
        } catch (ParserConfigurationException | SAXException e) {
            throw new IOException("part " + part + " is not well-formed: " + e.getMessage(), e);
        } finally {
            // The part's stream is closed whether or not parsing succeeds.
            in.close();
        }
    }

    /**
     * The relationships of a part ("" for the package's own) by id: {type, target (resolved),
     * target mode, target as written}.
     */
    private static Map<String, String[]> readRels(OpcPackage pkg, String part) throws IOException {
        LinkedHashMap<String, String[]> rels = new LinkedHashMap<String, String[]>();
        // The package's own relationships are in _rels/.rels; a part's relationships are found
        // through PathUtil.relsPath.
        Element root = parse(pkg, part.length() == 0 ? "_rels/.rels" : PathUtil.relsPath(part));
        // Relative targets are resolved against the part's folder: for xl/workbook.xml the folder
        // is xl, so worksheets/sheet1.xml resolves under xl.
        String folder = part.lastIndexOf('/') > 0 ? part.substring(0, part.lastIndexOf('/')) : "";
        for (Element r : children(root, "Relationship")) {
            String mode = r.getAttribute("TargetMode");
            String target = r.getAttribute("Target");
            // External targets are kept as written, and a missing .rels part gives an empty map.
            rels.put(r.getAttribute("Id"), new String[] {r.getAttribute("Type"),
                    "External".equals(mode) ? target : PathUtil.resolve(folder, target), mode, target});
        }
        return rels;
    }

    /**
     * Formula text with its relative references moved by rows and columns: a shared formula's
     * text for another cell of its range. Text in quotes, function names and sheet names stay.
     */
    static String moveReferences(String formula, int rows, int cols) {
        StringBuilder out = new StringBuilder();
        // Quoted texts and quoted sheet names match the first two alternatives and are copied
        // unchanged. A reference must not follow a letter, digit, _, . or backslash, nor be
        // followed by a letter, digit, _, ( or !, so LOG10( and Sheet1! stay as they are.
        java.util.regex.Matcher m = java.util.regex.Pattern
                .compile("\"[^\"]*\"|'[^']*'|(?<![A-Za-z0-9_.\\\\])(\\$?)([A-Za-z]{1,3})(\\$?)([0-9]+)(?![A-Za-z0-9_(!])")
                .matcher(formula);
        int from = 0;
        while (m.find()) {
            out.append(formula, from, m.start());
            from = m.end();
            // Group 2 is null for a quoted match.
            if (m.group(2) == null) {
                out.append(m.group());
                continue;
            }
            int col = 0;
            for (char ch : m.group(2).toUpperCase().toCharArray()) {
                col = col * 26 + ch - 'A' + 1;
            }
            int row = Integer.parseInt(m.group(4));
            // A $ before the column or the row keeps that part fixed.
            if (m.group(1).isEmpty()) {
                col += cols;
            }
            if (m.group(3).isEmpty()) {
                row += rows;
            }
            String moved = ref(row - 1, col - 1);
            // Column letters hold no digits, so the first match of the row's digits is where the
            // row starts; the $ signs are put back around it, so "$A1" moved by 2 rows becomes
            // "$A3".
            int digits = moved.indexOf(Integer.toString(row));
            out.append(m.group(1)).append(moved, 0, digits).append(m.group(3)).append(row);
        }
        return out.append(formula.substring(from)).toString();
    }
}
