/*
 * Serializes rich text and cell or chart labels into DrawingML text body markup (bodyPr, lstStyle,
 * then one a:p paragraph) through an XmlWriter. Each public entry point builds or takes a
 * RichText, copies the label's text format into it and then shares the same helpers. writeBodyPr
 * turns format values into bodyPr attributes, the paragraph writers cut the plain text into font
 * runs, and writeRun or writeField emit each run. The style workbook supplies the palette for
 * colors and the default font that run fonts are compared with. Only writeTxBody opens and closes
 * its own wrapper element; the other entry points write their children into whatever element the
 * caller has open.
 */
package com.mirafen.sheet;

import com.mirafen.chart.CellLabelled;
import com.mirafen.chart.DrawingObject;
import com.mirafen.chart.FixedLabel;
import com.mirafen.chart.TextContext;
import com.mirafen.border.CellFormat2;
import com.mirafen.border.FontRuns;
import com.mirafen.border.PaletteColor;
import com.mirafen.border.RichText;
import com.mirafen.border.TextStyle;
import com.mirafen.border.TransformColor;
import com.mirafen.border.ViewSettings;
import com.mirafen.core.Guid;
import com.mirafen.core.TextBuffer;
import com.mirafen.core.Values;
import com.mirafen.core.XmlWriter;

import java.util.HashMap;

/**
 * Writes rich text as DrawingML text body elements.
 */
public class TextBodyWriter {

    /**
     * Supplies the palette read by toHexColor and the default font that every run font is compared
     * against.
     */
    Workbook style;
    Object target;

    public TextBodyWriter(Workbook sd, Object o) {
        style = sd;
        target = o;
    }

    /**
     * The null label passed on means writeParagraphs emits no defRPr inside pPr.
     */
    public void writeTxBody(RichText text, XmlWriter writer) {
        writer.startElement("xdr:txBody");
        CellFormat2 attributes = text.getFormat();
        writeBodyPr(attributes, writer);
        writeLstStyle(text, writer);
        writeParagraphs(null, text, writer);
        writer.endElement();
    }

    /**
     * The new RichText carries only the label's format and no text, so the paragraph holds pPr
     * with the label's default run properties and no runs.
     */
    public void writeCellTxBody(CellLabelled label, XmlWriter writer) {
        RichText text = new RichText();
        text.getFormat().copy(label.getTextFormat(), null);
        writeBodyPr(label.getTextFormat(), writer);
        writeLstStyle(text, writer);
        writeParagraphs(label, text, writer);
    }

    /**
     * A TransformColor writes its own color child. Any other color becomes an srgbClr whose value
     * comes from the palette, looked up by index when the color has only an index and by its RGB
     * value otherwise.
     */
    private void writeSolidFill(PaletteColor c, XmlWriter writer) {
        writer.startElement("a:solidFill");

        if (c instanceof TransformColor) {
            ((TransformColor) c).writeTo(writer);
        } else {
            writer.startElement("a:srgbClr");
            if (c.isIndexOnly()) {
                writer.writeStringAttribute("val", toHexColor(c.getIndex()));
            } else {
                writer.writeStringAttribute("val", toHexColor(c.getRgb()));
            }            
            writer.endElement();
        }
        writer.endElement();
    }

	/**
	 * Resolves the value through the workbook palette, keeps the low 24 bits and pads the result
	 * to six hex digits. A palette result of 0x1234 therefore yields 001234, and any bits above
	 * the low 24 are dropped by the mask.
	 */
	private String toHexColor(int shadowColor)
    {
        int paletteColor = style.getPalette().getColor(shadowColor);
        TextBuffer buffer = new TextBuffer();
        buffer.appendHexPadded(paletteColor & 0xFFFFFF, 6);
        return buffer.toString();
    }

    /**
     * DrawingML angles are in 60000ths of a degree, so a 45 degree rotation becomes 2700000 before
     * it is negated.
     */
    protected static double angleUnit = 60000.0;
    /**
     * Sets rot, vert and anchor in the format's attribute map, then writes only the whitelisted
     * keys in a fixed order; keys outside the list are never written.
     */
    private void writeBodyPr(CellFormat2 attributes, XmlWriter writer) {
        HashMap map = attributes.getAttributes();
        writer.startElement("a:bodyPr");

        // When rotation is automatic, rot and vert are not computed here, and any values already
        // in the map are written as they are.
        if (!attributes.isAutoRotation())
        {
            int code = attributes.getRotationCode();
            // Only code 4 uses the stored angle: 30 degrees gives -(30 * 60000) = -1800000. Every
            // other code gives 0.
            int rotation = (code == 4 ?  -(int) (attributes.getRotation() * angleUnit) : 0);
            String vertType = verticalTypeName(code);
            // Code 2 is forced to -5400000, a rotation of -90 degrees, with horz instead of the
            // vert270 from verticalTypeName.
            if (code == 2) {
                rotation = -5400000;
                vertType = "horz";
            }
            map.put("rot", String.valueOf(rotation));
            map.put("vert", vertType);
        }

        String anchor = anchorName(attributes.getVertical());
        // anchor is set only when isBit4 is false. anchorName falls back to t for any value it
        // does not list, including 0.
        if (!attributes.isBit4()) {
            map.put("anchor", anchor);
        }

        String[] standardAttrs = new String[] {
            "rot", "spcFirstLastPara", "vertOverflow", "horzOverflow", "vert",
            "wrap", "lIns", "tIns", "rIns", "bIns", "anchor", "anchorCtr"
        };
        // The loop follows the array order rather than the HashMap's iteration order, so the
        // attribute order in the output is stable.
        for (String attrName : standardAttrs) {
            if (map.containsKey(attrName)) {
                writer.writeStringAttribute(attrName, (String) map.get(attrName));
            }
        }

        writer.endElement();
    }

    /**
     * Codes 0 and 4 both map to horz, and any unlisted code gives null.
     */
    private String verticalTypeName(int vertical) {
        switch (vertical) {
            case 0:
                return "horz";
            case 2:
                return "vert270";
            case 3:
                return "eaVert";
            case 4:
                return "horz";
            case 1:
                return "wordArtVert";
            default:
                return null;
        }
    }

    private String anchorName(int anchor) {
        switch (anchor) {
            case 1:
                return "ctr";
            case 2:
                return "b";
            case 3:
                return "just";
            case 4:
                return "dist";
            default:
                return "t";
        }
    }

    /**
     * Always writes an empty a:lstStyle element.
     */
    private void writeLstStyle(RichText text, XmlWriter writer) {
        writer.startElement("a:lstStyle");
        writer.endElement();
    }

    /**
     * Writes exactly one paragraph. Runs are cut from the plain text at each run start up to the
     * next run's start, and the last run takes the rest. For "Hello world" with starts 0 and 6 the
     * runs are "Hello " and "world". Empty text gives a paragraph holding only pPr.
     */
    private void writeParagraphs(CellLabelled label, RichText richText, XmlWriter writer) {
        String plainText = richText.getPlainText();
        // Anything Values.isEmpty treats as empty is replaced by an empty string before the text
        // is split.
        String paraText = Values.isEmpty(plainText, false) ? "" : plainText;
        TextStyle defaultFont = style.getDefaultFont();

        writer.startElement("a:p");
        writeParagraphProps(label, richText, writer);
        CellFormat2 attributes = richText.getFormat();

        if (Values.hasText(paraText, false)) {
            FontRuns spans = attributes.getRuns();
            // Without runs the whole text becomes one run with a null font, so writeRun emits no
            // rPr for it.
            if (spans != null && spans.getRunCount() > 0) {
                int totalRuns = spans.getRunCount();
                int runIdx = 0;
                while (runIdx < totalRuns) {
                    int start = spans.getStart(runIdx);
                    String segment;
                    // Run starts are expected to be ascending and within the text, since substring
                    // throws otherwise.
                    if (runIdx == totalRuns - 1) {
                        segment = paraText.substring(start);
                    } else {
                        segment = paraText.substring(start, spans.getStart(runIdx + 1));
                    }
                    writeRun(richText, defaultFont, spans.getFont(runIdx), segment, writer);
                    runIdx++;
                }
            } else {
                writeRun(richText, defaultFont, null, paraText, writer);
            }
        }
        writer.endElement();
    }

    /**
     * algn is skipped when isBit3 is set, and rtl is written only when getAlignH returns 2. defRPr
     * goes inside pPr.
     */
    private void writeParagraphProps(CellLabelled label, RichText richText, XmlWriter writer) {
        CellFormat2 attributes = richText.getFormat();
        writer.startElement("a:pPr");
        if (!attributes.isBit3()) {
            int alignH = attributes.getPattern();
            writer.writeStringAttribute("algn", alignName(alignH));
        }
        if (attributes.getAlignH() == 2) {
            writer.writeStringAttribute("rtl", "1");
        }
        writeDefaultRunProps(label, richText, writer);
        writer.endElement();
    }

    /**
     * Values 0 and 1 both give l. Values 4 and 6, negative values and anything above 7 give null.
     */
    private String alignName(int alignH) {
        switch (alignH) {
            case 0:
            case 1:
                return "l";
            case 2:
                return "ctr";
            case 3:
                return "r";
            case 5:
                return "just";
            case 7:
                return "dist";
            default:
                return null;
        }
    }

    /**
     * An rPr is written only when a run font exists and compare returns 1 against the paragraph
     * font. b, i and sz are then always written, while strike, u and the fill appear only where
     * they differ from the paragraph font. The run text is escaped by TextEscaper before it is
     * written.
     */
    private void writeRun(RichText richText, TextStyle paragraphFont, TextStyle runFont,
            String runText, XmlWriter writer) {
        writer.startElement("a:r");
        if (runFont != null && runFont.compare(paragraphFont) == 1) {
            writer.startElement("a:rPr");
            writer.writeStringAttribute("b", runFont.isBold() ? "1" : "0");
            writer.writeStringAttribute("i", runFont.isItalic() ? "1" : "0");
            boolean curStrike = runFont.strikethrough;
            if (curStrike != paragraphFont.strikethrough) {
                writer.writeStringAttribute("strike", curStrike ? "sngStrike" : "noStrike");
            }
            // The font size is divided by 20 and multiplied by 100, so 240 becomes 1200, and the
            // cast truncates any fraction.
            writer.writeIntAttribute("sz", (short) (runFont.getFontSize() / 20.0 * 100.0));
            boolean curUnderline = runFont.isUnderline();
            if (curUnderline != paragraphFont.isUnderline()) {
                writer.writeStringAttribute("u", curUnderline ? "sng" : "none");
            }

            // Spacing attributes come from the property map of the font's wrapped form. Each is
            // copied only if present, in the fixed order listed.
            HashMap props = runFont.wrap((TextContext) null).getProperties();
            String[] spacingAttrs = new String[] { "kern", "cap", "spc", "normalizeH", "baseline" };
            for (String attrName : spacingAttrs) {
                if (props.containsKey(attrName)) {
                    writer.writeStringAttribute(attrName, (String) props.get(attrName));
                }
            }
            // Fill colors are compared by shadow color index alone.
            if (runFont.getShadowColor().getIndex() != paragraphFont.getShadowColor().getIndex()) {
                writeSolidFill(runFont.getShadowColor(), writer);
            }
            // The same typeface and charset are written for the latin, east Asian and complex
            // script slots.
            writeFontInfo("a:latin", runFont, writer);
            writeFontInfo("a:ea", runFont, writer);
            writeFontInfo("a:cs", runFont, writer);
            writer.endElement();
        }
        writer.startElement("a:t");
        writer.writeText(TextEscaper.escape(runText));
        writer.endElement();
        writer.endElement();
    }

    /**
     * charset is written only when it is 0, 1 or 2; any other value is omitted.
     */
    private void writeFontInfo(String elemName, TextStyle font, XmlWriter writer) {
        writer.startElement(elemName);
        writer.writeStringAttribute("typeface", font.getFontName());
        int charset = font.getCharset();
        if (charset == 0 || charset == 1 || charset == 2) {
            writer.writeIntAttribute("charset", charset);
        }
        writer.endElement();
    }

    /**
     * Same layout as writeFontInfo, but the typeface comes from getTitle and the charset from
     * getHeight.
     */
    private void writeDefaultFontInfo(String elemName, ViewSettings props, XmlWriter writer) {
        writer.startElement(elemName);
        writer.writeStringAttribute("typeface", props.getTitle());
        int charset = props.getHeight();
        if (charset == 0 || charset == 1 || charset == 2) {
            writer.writeIntAttribute("charset", charset);
        }
        writer.endElement();
    }

    /**
     * Writes nothing for a null label or for null font settings. validate runs after the settings
     * have already been fetched. Unlike writeRun, b, i, strike, sz and u are always written here.
     */
    private void writeDefaultRunProps(CellLabelled label, RichText richText, XmlWriter writer) {
        if (label == null) {
            return;
        }
        ViewSettings defaultFont = label.getFontSettings();
        label.validate();

        if (defaultFont != null) {
            writer.startElement("a:defRPr");
            writer.writeStringAttribute("b", defaultFont.isEditable() ? "1" : "0");
            writer.writeStringAttribute("i", defaultFont.isLocked() ? "1" : "0");
            writer.writeStringAttribute("strike", defaultFont.isHidden() ? "sngStrike" : "noStrike");
            writer.writeIntAttribute("sz", (short) (defaultFont.getWidth() / 20.0 * 100.0));
            writer.writeStringAttribute("u", defaultFont.isReadOnly() ? "sng" : "none");
            HashMap props = defaultFont.getProperties();

            String[] spacingAttrs = new String[] { "kern", "cap", "spc", "normalizeH", "baseline" };
            for (String attrName : spacingAttrs) {
                if (props.containsKey(attrName)) {
                    writer.writeStringAttribute(attrName, (String) props.get(attrName));
                }
            }
            // The fill is written only when the label is not auto-filled.
            if (!label.isAutoFill()) {
                writeSolidFill(label.getFillStyle(), writer);
            }

            HashMap fontProps = defaultFont.getProperties();
            // Preformatted markup stored under these element names is copied verbatim into the
            // output.
            String[] fontElemNames = new String[] { "a:effectLst", "a:latin", "a:ea", "a:cs" };
            for (String elemName : fontElemNames) {
                if (fontProps.containsKey(elemName)) {
                    writer.writeContent((String) fontProps.get(elemName), true);
                }
            }

            // The generated latin, ea and cs elements are a fallback used only when the property
            // map has no entries at all.
            if (fontProps.isEmpty()) {
                writeDefaultFontInfo("a:latin", defaultFont, writer);
                writeDefaultFontInfo("a:ea", defaultFont, writer);
                writeDefaultFontInfo("a:cs", defaultFont, writer);
            }
            writer.endElement();
        }
    }

    /**
     * Uses the label's name as the text and writes an empty bodyPr instead of deriving one from
     * the format. In the paragraph that follows, runs that spell a chart field keyword become
     * a:fld elements.
     */
    public void writeDrawingTxBody(DrawingObject drawing, CellLabelled label, XmlWriter writer) {
        RichText text = new RichText();
        text.getText().appendString(label.getName());
        text.getFormat().copy(label.getTextFormat(), null);
        writer.startElement("a:bodyPr");
        writer.endElement();
        writeLstStyle(text, writer);
        writeFieldParagraphs(drawing, label, text, writer);
    }

	/**
	 * Uses the same run splitting as writeParagraphs. The difference is that pPr takes its defRPr
	 * from writeFieldRunProps, which reads the drawing's flags and tags, and each run is checked
	 * with fieldTypeText.
	 */
	private void writeFieldParagraphs(DrawingObject drawing, CellLabelled label, RichText richText, XmlWriter writer) {
		String plainText = richText.getPlainText();
		String paraText = Values.isEmpty(plainText, false) ? "" : plainText;
		boolean hasFields = paraText.contains("CELLRANGE")
		        || paraText.contains("VALUE")
		        || paraText.contains("SERIESNAME")
		        || paraText.contains("CATEGORYNAME")
		        || paraText.contains("XVALUE")
		        || paraText.contains("YVALUE");

		TextStyle defaultFont = style.getDefaultFont();
		writer.startElement("a:p");
		CellFormat2 paraAttrs = richText.getFormat();
		writer.startElement("a:pPr");
		if (!paraAttrs.isBit3()) {
		    int alignH = paraAttrs.getPattern();
		    writer.writeStringAttribute("algn", alignName(alignH));
		}
		if (paraAttrs.getAlignH() == 2) {
		    writer.writeStringAttribute("rtl", "1");
		}
		writeFieldRunProps(drawing, label, richText, writer);
		writer.endElement();

		CellFormat2 attributes = richText.getFormat();
		if (Values.hasText(paraText, false)) {
		    FontRuns spans = attributes.getRuns();
		    if (spans != null && spans.getRunCount() > 0) {
		        int totalRuns = spans.getRunCount();
		        int runIdx = 0;
		        while (runIdx < totalRuns) {
		            int start = spans.getStart(runIdx);
		            String runText;
		            if (runIdx == totalRuns - 1) {
		                runText = paraText.substring(start);
		            } else {
		                runText = paraText.substring(start, spans.getStart(runIdx + 1));
		            }
		            // A field needs the whole run text to equal a keyword, ignoring case. A run
		            // such as "Value: VALUE" therefore stays a plain run.
		            String fieldType = fieldTypeText(runText);
		            TextStyle runFont = spans.getFont(runIdx);
		            if (fieldType != null) {
		                writeField(drawing, richText, defaultFont, runFont, runText, fieldType, writer);
		            } else {
		                writeRun(richText, defaultFont, runFont, runText, writer);
		            }
		            runIdx++;
		        }
		    } else {
		        writeRun(richText, defaultFont, null, paraText, writer);
		    }
		}
		writer.endElement();
	}

	/**
	 * Maps a keyword, ignoring case, to its bracketed display text; for example "seriesname" gives
	 * "[SERIES NAME]". Any other text gives null.
	 */
	private String fieldTypeText(String text) {
		if (text.equalsIgnoreCase("CELLRANGE")) {
			return "[CELLRANGE]";
		}
		if (text.equalsIgnoreCase("SERIESNAME")) {
			return "[SERIES NAME]";
		}
		if (text.equalsIgnoreCase("CATEGORYNAME")) {
			return "[CATEGORY NAME]";
		}
		if (text.equalsIgnoreCase("XVALUE")) {
			return "[X VALUE]";
		}
		if (text.equalsIgnoreCase("VALUE")) {
			return "[VALUE]";
		}
		if (text.equalsIgnoreCase("YVALUE")) {
			return "[Y VALUE]";
		}
		if (text.equalsIgnoreCase("PERCENTAGE")) {
			return "[PERCENTAGE]";
		}
		return null;
	}

	/**
	 * Each field gets a newly generated GUID in braces as its id, so repeated writes of the same
	 * text differ. type holds the run's own text and a:t holds the bracketed display text. Unlike
	 * writeRun, an empty rPr is written when the run font is absent or compare does not return 1,
	 * and an empty pPr with a defRPr always follows.
	 */
	private void writeField(DrawingObject drawing, RichText richText, TextStyle defaultFont, TextStyle runFont,
		String originalText, String displayText, XmlWriter writer) {
		writer.startElement("a:fld");
		String guid = Guid.generate().formatGuid();
		writer.writeStringAttribute("id", "{" + guid + "}");
		writer.writeStringAttribute("type", originalText);
		if (runFont != null && runFont.compare(defaultFont) == 1) {
		    writer.startElement("a:rPr");
		    writer.writeStringAttribute("b", runFont.isBold() ? "1" : "0");
		    writer.writeStringAttribute("i", runFont.isItalic() ? "1" : "0");
		    boolean curStrike = runFont.strikethrough;
		    if (curStrike != defaultFont.strikethrough) {
		        writer.writeStringAttribute("strike", curStrike ? "sngStrike" : "noStrike");
		    }
		    writer.writeIntAttribute("sz", (short) (runFont.getFontSize() / 20.0 * 100.0));
		    boolean curUnderline = runFont.isUnderline();
		    if (curUnderline != defaultFont.isUnderline()) {
		        writer.writeStringAttribute("u", curUnderline ? "sng" : "none");
		    }

		    runFont.wrap((TextContext) null);
		    // Spacing attributes here come from the drawing's tags, not from the font's
		    // properties.
		    HashMap props = drawing.getTags();
		    String[] spacingAttrs = new String[] { "kern", "cap", "spc", "normalizeH", "baseline" };
		    for (String attrName : spacingAttrs) {
		        if (props.containsKey(attrName)) {
		            writer.writeStringAttribute(attrName, (String) props.get(attrName));
		        }
		    }
		    if (runFont.getShadowColor().getIndex() != defaultFont.getShadowColor().getIndex()) {
		        writeSolidFill(runFont.getShadowColor(), writer);
		    }
		    writeFontInfo("a:latin", runFont, writer);
		    writeFontInfo("a:ea", runFont, writer);
		    writeFontInfo("a:cs", runFont, writer);
		    writer.endElement();
		} else {
		    writer.startElement("a:rPr");
		    writer.endElement();
		}
		writer.startElement("a:pPr");
		writer.startElement("a:defRPr");
		// no contents
		writer.endElement();
		writer.endElement();
		writer.startElement("a:t");
		writer.writeText(TextEscaper.escape(displayText));
		writer.endElement();
		writer.endElement();
	}

    /**
     * A FixedLabel ignores overrideText, so its text stays empty; for other labels a non-null
     * override becomes the text. The paragraph written afterwards holds only pPr.
     */
    public void writeCellTextWithOverride(DrawingObject drawing, CellLabelled label,
            XmlWriter writer, String overrideText) {
        RichText text = new RichText();
        if (label instanceof FixedLabel) {
            overrideText = null;
        }
        if (overrideText != null) {
            text.getText().appendString(overrideText);
        }
        text.getFormat().copy(label.getTextFormat(), null);
        writeBodyPr(label.getTextFormat(), writer);
        writeLstStyle(text, writer);
        writeSimpleParagraph(drawing, label, text, writer);
    }

    private void writeSimpleParagraph(DrawingObject drawing, CellLabelled label,
            RichText richText, XmlWriter writer) {
        String plainText = richText.getPlainText();
        String paraText = Values.isEmpty(plainText, false) ? "" : plainText;
        TextStyle defaultFont = style.getDefaultFont();

        writer.startElement("a:p");
        CellFormat2 paraAttrs = richText.getFormat();
        writer.startElement("a:pPr");
        if (!paraAttrs.isBit3()) {
            int alignH = paraAttrs.getPattern();
            writer.writeStringAttribute("algn", alignName(alignH));
        }
        if (paraAttrs.getAlignH() == 2) {
            writer.writeStringAttribute("rtl", "1");
        }
        writeFieldRunProps(drawing, label, richText, writer);
        writer.endElement();
        writer.endElement();
    }

    /**
     * extraSpacing is used as a bit mask: bit 1 gates sz, bit 2 gates b, bit 4 gates i and 0x100
     * gates a fill taken from anchorPoint. With a mask of 3, only sz and b are written. u, strike,
     * spacing attributes and preformatted effect and font elements come from the drawing's tags
     * when present.
     */
    private void writeFieldRunProps(DrawingObject drawing, CellLabelled label,
            RichText richText, XmlWriter writer) {
        if (label == null) {
            return;
        }
        ViewSettings defaultFont = label.getFontSettings();
        label.validate();
        int effMask = drawing.extraSpacing;
        if (defaultFont != null) {
            writer.startElement("a:defRPr");
            int height = defaultFont.getWidth();
            if ((effMask & 1) != 0) {
                writer.writeIntAttribute("sz", (short) (height / 20.0 * 100.0));
            }
            boolean bold = defaultFont.isEditable();
            if ((effMask & 2) != 0) {
                writer.writeStringAttribute("b", bold ? "1" : "0");
            }
            boolean italic = defaultFont.isLocked();
            if ((effMask & 4) != 0) {
                writer.writeStringAttribute("i", italic ? "1" : "0");
            }
            HashMap props = drawing.getTags();

            String[] optAttrs = new String[] { "u", "strike", "kern", "cap", "spc", "normalizeH", "baseline" };
            for (String attrName : optAttrs) {
                if (props.containsKey(attrName)) {
                    writer.writeStringAttribute(attrName, (String) props.get(attrName));
                }
            }

            if ((effMask & 0x100) != 0) {
                writeSolidFill(drawing.anchorPoint, writer);
            }
            String[] elemNames = new String[] { "a:effectLst", "a:latin", "a:ea", "a:cs" };
            for (String elemName : elemNames) {
                if (props.containsKey(elemName)) {
                    writer.writeContent((String) props.get(elemName), true);
                }
            }
            writer.endElement();
        }
    }

}
