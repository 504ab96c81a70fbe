/*
 * Reads a DrawingML text body into a RichText and copies the resulting format and plain text onto
 * a labelled chart cell. There are two paths: importText/importRichText, which read bodyPr, then
 * defPPr, then every a:p paragraph, and importTextBody, which reads bodyPr and one paragraph and
 * applies its defRPr to a drawing object. Runs and fields are appended to a StyledString, and each
 * gets a TextStyle registered with the owning Workbook, recorded in FontRuns at its start offset.
 * The paragraphPropsDone flag makes only the first pPr apply until the import resets it, so an
 * instance is stateful and reading one text body at a time keeps that flag correct.
 */
package com.mirafen.sheet;

import com.mirafen.border.CellFormat2;
import com.mirafen.border.FontRuns;
import com.mirafen.border.RichText;
import com.mirafen.border.StyledString;
import com.mirafen.border.TextStyle;
import com.mirafen.border.color.ColorParser;
import com.mirafen.opc.XmlUtils;

import java.io.StringWriter;
import java.util.HashMap;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DrawingTextImporter{

    /**
     * Workbook that supplies the style context and default text style, registers each run's
     * TextStyle through addTextStyle, and is passed to ColorParser.
     */
    Workbook owner;
    /**
     * Passed to ColorParser.parse with owner whenever a solidFill is read.
     */
    ResourceResolver resolver;
    /**
     * if paragraph properties are already set along with the text use them and don't try to find them later
     */
    private boolean paragraphPropsDone, spacingDone, bodyFlagsDone;


    public DrawingTextImporter(Workbook owner, ResourceResolver resolver ){
        this.owner = owner;
        this.resolver = resolver;
        // Cleared so that the first pPr met in a text body is applied; the import methods clear
        // them again when they finish.
        paragraphPropsDone = spacingDone = bodyFlagsDone = false;
    }

    /**
     * Copies the cell's format into a fresh RichText, so attributes the XML does not mention keep
     * the cell's values, imports into it, then copies the format back.
     */
    public void importText(com.mirafen.chart.CellLabelled aif_text, Element xml ){
        RichText text = new RichText();

        //get default format from cell
        CellFormat2 baseFormat = aif_text.getFormat();
        text.getFormat().copy(baseFormat, null );

        //import
        importRichText(text, xml, aif_text );

        //set changes back to cell
        CellFormat2 format = text.getFormat();

        //apply changes to cell
        aif_text.getFormat().copy(format, null);
        // Only the plain text is set on the cell here; the runs gathered in text are not passed to
        // aif_text by this method.
        aif_text.setText(text.getPlainText());
    }

    /**
     * Imports body properties, default paragraph properties and paragraphs
     * from the given element into the rich text.
     */
    public void importRichText( RichText text, Element xml,  com.mirafen.chart.CellLabelled aif_text ){
        // Order matters: body properties, then defPPr, then the paragraphs, whose first pPr is
        // applied only if paragraphPropsDone is still false.
        CellFormat2 format = text.getFormat();

        //import body properties
        importBodyProperties( format, xml );

        //import paragraph styles
        importDefaultParagraphProperties( text, xml, aif_text );

        //import paragraph text
        importParagraphs( text, xml, aif_text );

        //reset paragraph properties
        paragraphPropsDone = spacingDone = bodyFlagsDone = false;
    }

    /**
     * Divisor applied to the rot attribute of bodyPr.
     */
    protected static double rotationUnit = 60000;
    /**
     * Returns with the format untouched when there is no bodyPr; otherwise rotation code and
     * rotation are first reset to 0, so a bodyPr without vert or rot clears the values copied from
     * the cell.
     */
    private void importBodyProperties( CellFormat2 format, Element xml ){
        Element node = XmlUtils.getChildElementByLocalName( xml,"bodyPr");
        if( node == null )
            return;

        // Set for any bodyPr found, even one with no attributes.
        format.setBit4( true );

        //Vertical alignment    <a : anchor>
        if( XmlUtils.hasAttribute( node, "anchor")){
            String key = XmlUtils.getAttribute(node, "anchor");
            // For example anchor="ctr" gives 1 and anchor="b" gives 2 through parseAnchor.
            int vert = parseAnchor( key );
            format.setVertical(vert);
        }

        //Vertical orientation <a : vert>
        format.setRotationCode(0);
        // With vert="vert270", parseTextVertical gives 2, which differs from the reset 0 and is
        // set.
        if( XmlUtils.hasAttribute( node, "vert")){
            String key = XmlUtils.getAttribute(node, "vert");
            int vert = parseTextVertical( key );
            if( vert != format.getRotationCode() )
                format.setRotationCode(vert);
        }

        //text orientation <a : rot>
        format.setRotation( 0 );
        if( XmlUtils.hasAttribute( node, "rot")){
            int oldRot = format.getRotationCode();
            int oldDeg = format.getRotation();
            int oldVert = format.getVertical();
            // rot is divided by rotationUnit and negated. For example, rot="5400000" gives
            // -(5400000/60000) = -90. The cast truncates, so 5430000 also gives -90.
            // A chart's automatic rotation (-60000000) is no angle: it is kept to be written as read.
            if( XmlUtils.getAttribute( node, "rot" ).equals( "-60000000" )){
                // The raw rot and vert strings go into the format's attribute map; importTextBody
                // merges that map into the target's format.
                format.setAutoRotation( true );
                format.getAttributes().put( "rot", "-60000000" );
                // When vert is absent "horz" is stored, so rot and vert are always kept as a pair.
                format.getAttributes().put( "vert", XmlUtils.hasAttribute( node, "vert") ? XmlUtils.getAttribute( node, "vert") : "horz" );
            }
            else if( format.setRotation( -(int)(XmlUtils.getDoubleAttribute( node, "rot" )/rotationUnit) ))
                format.setAutoRotation( false );
        }
    }


    /**
     * Case-insensitive mapping: horz gives 0, wordArtVert and wordArtVertRtl give 1, vert270 gives
     * 2, eaVert, mongolianVert and vert give 3; null or any other value gives 0.
     */
    private int parseTextVertical( String key ){
        int val = 0;
        if( key != null ){
            if( key.equalsIgnoreCase("horz" ))
                val = 0;
            else if( key.equalsIgnoreCase("wordArtVert" ))
                val = 1;
            else if( key.equalsIgnoreCase("wordArtVertRtl" ))
                val = 1;
            else if( key.equalsIgnoreCase("vert270" ))
                val = 2;
            else if( key.equalsIgnoreCase("eaVert" ))
                val = 3;
            else if( key.equalsIgnoreCase("mongolianVert" ))
                val = 3;
            else if( key.equalsIgnoreCase("vert" ))
                val = 3;
        }
        return val;
    }

    //Vertical Anchor
    private int parseAnchor( String key ){
        // Case-insensitive mapping: t gives 0, ctr 1, b 2, just 3, dist 4; null or an unknown
        // value gives 0.
        int val = 0;
        if( key != null ){
            if( key.equalsIgnoreCase("b" ))
                val = 2;
            else if( key.equalsIgnoreCase("ctr" ))
                val = 1;
            else if( key.equalsIgnoreCase("just" ))
                val = 3;
            else if( key.equalsIgnoreCase("dist" ))
                val = 4;
            else if( key.equalsIgnoreCase("t" ))
                val = 0;
        }
        return val;
    }



    /**
     * Default paragraph and run properties are specified by the <defPPr> element.
     * @param xml
     */
    private void importDefaultParagraphProperties( RichText text, Element xml, com.mirafen.chart.CellLabelled aif_text ){
        // When present, defPPr is read exactly as a paragraph's pPr, setting the same format
        // fields and default run properties.
        xml = XmlUtils.getChildElement( xml, "a:defPPr");
        if( xml != null )
            importParagraphProperties( text, xml, aif_text );
    }


    /**
     * Reads paragraph properties and their default run properties.
     * @param xml
     */
    private void importParagraphProperties( RichText text, Element xml, com.mirafen.chart.CellLabelled aif_text ){

        // setBit3 marks that paragraph properties were read; algn sets the pattern via
        // parseParagraphAlignment and rtl sets alignH to 2 when true and 1 when false, each only
        // if present.
        CellFormat2 format = text.getFormat();
        format.setBit3(true);

        //Paragraph alignment
        if( XmlUtils.hasAttribute( xml, "algn"))
            format.setPattern( parseParagraphAlignment( XmlUtils.getAttribute(xml, "algn"))  );

        //Right-to-left flag
        if( XmlUtils.hasAttribute( xml, "rtl"))
            format.setAlignH(  XmlUtils.getBooleanAttribute(xml, "rtl")? 2:1  );


        // Run defaults are applied only for CellTextSource, CellShape and CellTextBox; for other
        // cells the defRPr is ignored.
        xml = XmlUtils.getChildElement( xml, "a:defRPr");
        if( xml != null  ){
            if( aif_text instanceof com.mirafen.chart.CellTextSource || aif_text instanceof com.mirafen.chart.CellShape|| aif_text instanceof com.mirafen.chart.CellTextBox ){
                com.mirafen.border.ViewSettings pn = aif_text.getSettings();
                // a chart text's drawing keeps which properties were read, so they are written back
                if( aif_text instanceof com.mirafen.chart.LabelText )
                    importDrawingRunProperties( ((com.mirafen.chart.LabelText)aif_text).getOwner(), pn, xml );
                else
                    importRunProperties( pn, xml );
                // The modified settings are stored back on the cell with setSettings.
                aif_text.setSettings(pn);
            }
        }



    }

    /**
     * Maps a paragraph algn value to an alignment code.
     * @param key
     * @return
     */
    private int parseParagraphAlignment( String key ){
        // Case-insensitive mapping: ctr gives 2, just and justLow 5, dist and thaiDist 7, l 1, r
        // 3; null or anything else gives 0.
        int val = 0;
        if( key != null ){
            if( key.equalsIgnoreCase("ctr" ))
                val = 2;
            else if( key.equalsIgnoreCase("just" ) || key.equalsIgnoreCase("justLow" ))
                val = 5;
            else if( key.equalsIgnoreCase("dist" ) || key.equalsIgnoreCase("thaiDist" ))
                val = 7;
            else if( key.equalsIgnoreCase("dist" ))
                val = 4;
            else if( key.equalsIgnoreCase("l" ))
                val = 1;
            else if( key.equalsIgnoreCase("r" ))
                val = 3;

        }
        return val;
    }



    /**
     * Imports the a:p paragraphs with their runs, fields and line breaks.
     * @param xml
     * @param aif_target
     */
    private void importParagraphs( RichText text, Element xml, com.mirafen.chart.CellLabelled aif_target ){

        //get paragraphs
        NodeList lst = XmlUtils.getChildElements( xml, "a:p");
        // With no a:p paragraphs the RichText keeps only what body and default properties set.
        if( lst == null )
            return;

        //loop thru paragraphs
        for( int i=0; i<lst.getLength(); i++ ){

            //get paragraph
            Element element = (Element)lst.item(i);
            // A null item ends the loop, so later paragraphs are not read.
            if( element == null )
                break;

            // If the RichText already holds text, the paragraph continues its StyledString and
            // FontRuns after a newline; for example a second paragraph "B" after "A" yields
            // "A\nB". Otherwise a new empty string and run list are used.
            String s = text.getPlainText();
            StyledString t = new StyledString();
            FontRuns runs = new FontRuns();
            if( s == null || s.length()==0 ){
            }
            else{
                // The cast requires getText to return a StyledString whenever plain text is
                // non-empty.
                t = (StyledString)text.getText();
                runs = t.runs;
                t.append("\n");
            }


            //Get list of "paragraph" elements
            NodeList child = element.getChildNodes();
            int mx = child.getLength();
            // Children are visited in document order so breaks, runs and fields append in
            // sequence; non-element nodes such as whitespace text are skipped.
            for( int n=0; n<mx; n++ ){
                if( child.item(n) instanceof Element ){
                    Element e = (Element)child.item(n);
                    String tag = e.getLocalName();

                    //New Line
                    if( tag.equals("br")){
                        t.append("\n");
                        continue;
                    }

                    //Paragraph Properties
                    else if( tag.equals("pPr")){
                        // Only the first pPr seen across all paragraphs is applied; later ones are
                        // skipped until importRichText or importTextBody clears the flag.
                        if( !paragraphPropsDone ){
                            importParagraphProperties( text, e, aif_target );
                            paragraphPropsDone = true;
                        }
                        continue;
                    }

                    //Text Run
                    else if( tag.equals("r"))
                        importRun( t, e, runs );

                    //Text Field
                    else if( tag.equals("fld"))
                        importField( t, e, runs );

                    //paragraph text properties
                    else if( tag.equals("defRPr")){
                        // Unlike the defRPr handled in importParagraphProperties, this one is
                        // applied only to CellTextSource and CellShape targets, and through
                        // importRunProperties rather than the drawing variant.
                        if( e != null  ){
                            if( aif_target != null ){
                                if( aif_target instanceof com.mirafen.chart.CellTextSource || aif_target instanceof com.mirafen.chart.CellShape ){
                                    com.mirafen.border.ViewSettings pn = aif_target.getSettings();
                                    importRunProperties( pn, e );
                                    aif_target.setSettings(pn);
                                }
                            }
                        }
                        continue;
                    }
                }
            }
            // setText is needed only when a new StyledString was created; a continued one is
            // already the RichText's text. Runs are set only when at least one run or field was
            // added.
            t.runs = runs;
            if( t != text.getText() )
                text.setText(t);

            if( !runs.isEmpty())
                text.setRuns(runs);
        }
    }

    /**
     * Applies run properties to the view settings.
     * @param pn
     * @param xml
     */
    private void importRunProperties( com.mirafen.border.ViewSettings pn, Element xml ){

        //    Bold
        if( XmlUtils.hasAttribute( xml, "b"))
            pn.setEditable(XmlUtils.getBooleanAttribute(xml, "b"));

        //    Italics
        if( XmlUtils.hasAttribute( xml, "i"))
            pn.setLocked(XmlUtils.getBooleanAttribute(xml, "i"));

        //    Strikethrough
        if( XmlUtils.hasAttribute( xml, "strike"))
            com.mirafen.border.TextStyle.unwrap(pn).strikethrough = !XmlUtils.getAttribute(xml, "strike").equalsIgnoreCase("noStrike");

        //    Font size
        if( XmlUtils.hasAttribute( xml, "sz"))
            pn.setWidth((short)((XmlUtils.getIntegerAttribute(xml, "sz")/100.0) * 20));

        //underline
        if( XmlUtils.hasAttribute( xml, "u"))
            pn.setHidden(!XmlUtils.getAttribute(xml, "u").equalsIgnoreCase("none"));

        //    Color
        Element t = XmlUtils.getChildElement( xml, "a:solidFill");
        // Only attributes that are present change pn; for example sz="1100", in hundredths of a
        // point, becomes (1100/100.0)*20 = 220 in setWidth. A solidFill child replaces the
        // settings' source with the parsed color.
        if( t != null )
            importFill( pn, t );

        //  Specifies Latin font used for run
        t = XmlUtils.getChildElement( xml, "a:latin");
        // latin, ea and cs are read in that order and each overwrites title and height, so the
        // last one present wins.
        if( t != null )
            importFont( pn, t );

        //specifies asian font used for run
        t = XmlUtils.getChildElement( xml, "a:ea");
        if( t != null )
            importFont( pn, t );

        //specifies complex font used for run
        t = XmlUtils.getChildElement( xml, "a:cs");
        if( t != null )
            importFont( pn, t );
    }

    /**
     * Serialises the element with a default identity Transformer into a string; on any exception
     * the stack trace is printed and null is returned, which the caller then stores as the tag
     * value.
     */
    private String toXmlString(Element fxml){
        try{
            StringWriter writer = new StringWriter();

            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer transformer = tf.newTransformer();
            transformer.transform(new DOMSource(fxml), new StreamResult(writer));
            String s = writer.toString();
            // Everything up to and including the first "?>" is removed, which drops the XML
            // declaration the transformer writes by default.
            int i = s.indexOf("?>");
            return s.substring(i+2);
        }
        catch(Exception ex){
            ex.printStackTrace();
            return null;
        }

    }


    /**
     * The parsed color becomes the settings' source.
     */
    private void importFill( com.mirafen.border.ViewSettings pn, Element xml ){
        ColorParser fp = new ColorParser();
        pn.setSource( fp.parse( xml, resolver, owner ));
    }

    /**
     * typeface sets the title and charset sets the height, each only when present.
     */
    private void importFont( com.mirafen.border.ViewSettings pn, Element xml ){
        if( XmlUtils.hasAttribute( xml, "typeface"))
            pn.setTitle(XmlUtils.getAttribute(xml, "typeface"));
        if( XmlUtils.hasAttribute( xml, "charset"))
            pn.setHeight(XmlUtils.getIntAttribute(xml, "charset"));
    }

    /**
     * Appends a text run and registers its font.
     * @param t
     * @param xml
     * @param runs
     */
    private void importRun( StyledString t, Element xml, FontRuns runs ){
        // idx is the string length before this run's text is appended, i.e. the run's start
        // offset; for example after "Hello" a run " world" is recorded at 5.
        int idx = t.length();
        Element node = null;


        node = XmlUtils.getChildElement( xml, "a:t");
        if( node != null )
            t.append(XmlUtils.getTextValue(node));

        node = XmlUtils.getChildElement( xml, "a:rPr");
        com.mirafen.border.ViewSettings pn;
        // When textTarget is set its settings are the base for this run; otherwise a new TextStyle
        // copied from the workbook default is wrapped with a null anchor.
        if( textTarget != null )
            pn = textTarget.getSettings();
        else{
            TextStyle style = new TextStyle(owner.getStyleContext());
            style.copyFrom( owner.getDefaultTextStyle());
            pn = style.wrap((com.mirafen.chart.CellAnchor)null);
        }
        if( node != null )
            importRunProperties( pn, node );

        // addTextStyle receives the TextStyle behind pn and returns the style recorded for the
        // run; the first run sets the base font and later runs are appended at idx.
        TextStyle font = owner.addTextStyle(com.mirafen.border.TextStyle.unwrap(pn));

        //set run with font
        if( runs.getRunCount() == 0 )
            runs.setFont(font);
        else
            runs.appendRun(font, idx);
    }


    /**
     * Appends a text field, written as its type, and registers its font.
     * @param t
     * @param xml
     * @param runs
     */
    private void importField( StyledString t, Element xml, FontRuns runs ){
        // The appended text is the field's type attribute, not its a:t content, and it is appended
        // only when an a:t child exists; with no type, nothing visible is added.
        String tx = "";
        if( XmlUtils.hasAttribute( xml, "type")){
            tx = XmlUtils.getAttribute( xml, "type");
        }

        // Unlike importRun, the style always starts from the workbook default and ignores
        // textTarget.
        int idx = t.length();
        Element node = null;

        node = XmlUtils.getChildElement( xml, "a:t");
        if( node != null )
            t.append(tx);

        node = XmlUtils.getChildElement( xml, "a:rPr");
        TextStyle base = owner.getDefaultTextStyle();
        TextStyle style = new TextStyle(owner.getStyleContext());
        style.copyFrom( base );
        if( node != null )
            importRunProperties( style.wrap((com.mirafen.chart.CellAnchor)null), node );
        TextStyle font = owner.addTextStyle(style);

        //set run with font
        if( runs.getRunCount() == 0 )
            runs.setFont(font);
        else
            runs.appendRun(font, idx);
    }

    //textTarget is target of base formatting when importing a paragraph of text
    com.mirafen.chart.CellLabelled textTarget;

    /**
     * Import formatting from text box text and apply to targetDrawing.
     * Likewise add formatting to targetDrawing.
     */
    public void importTextBody( com.mirafen.chart.DrawingObject al, TextStyle font, com.mirafen.chart.CellLabelled target, Element xml ){
        // Same copy-in, import, copy-out flow as importText, but only body properties and a single
        // paragraph are read, and defRPr is applied to the drawing object starting from the given
        // font.
        RichText text = new RichText();

        //get default format from cell and copy to text
        CellFormat2 baseFormat = target.getFormat();
        text.getFormat().copy(baseFormat, null );

        //import
        importBodyProperties( text.getFormat(), xml );
        importTextBodyParagraph( al, font, target, text, xml );

        //reset paragraph properties
        paragraphPropsDone = spacingDone = bodyFlagsDone = false;

        //set changes back to cell
        CellFormat2 format = text.getFormat();

        //apply changes to cell
        target.getFormat().copy(format, null);
        // putAll also merges the format's attribute map into the target, such as the rot and vert
        // strings kept for automatic rotation.
        target.getFormat().getAttributes().putAll(format.getAttributes());
        target.setText(text.getPlainText());
    }

    /**
     * Import formatting from text box text and apply to targetDrawing.
     * Likewise add formatting to targetDrawing.
     */
    private void importTextBodyParagraph( com.mirafen.chart.DrawingObject al, TextStyle font, com.mirafen.chart.CellLabelled target, RichText text, Element xml ){
        // Only the single p element returned here is read; without one, the text keeps just the
        // body properties.
        Element node = XmlUtils.getChildElementByLocalName( xml, "p");
        if( node == null)
            return;
        Element para = node;

        //get text
        String s = text.getPlainText();
        StyledString t = new StyledString();
        FontRuns runs = new FontRuns();
        // Same continuation rule as in importParagraphs: existing text is extended after a
        // newline, otherwise a new string and run list are used.
        if( s == null || s.length()==0 ){
        }
        else{
            t = (com.mirafen.border.StyledString)text.getText();
            runs = t.runs;
            t.append("\n");
        }

        //Paragraph Properties
        node = XmlUtils.getChildElementByLocalName( node, "pPr");
        // The pPr block runs only while the flag is clear; alignment and rtl map as in
        // importParagraphProperties.
        if( !paragraphPropsDone ){
            com.mirafen.border.CellFormat2 format = text.getFormat();
            format.setBit3(true);

            //Paragraph alignment
            if( XmlUtils.hasAttribute( node, "algn" ) )
                format.setPattern( parseParagraphAlignment( XmlUtils.getAttribute(node, "algn" ) )  );

            //Right-to-left flag
            if( XmlUtils.hasAttribute( node, "rtl" ) )
                format.setAlignH(  XmlUtils.getBooleanAttribute(node, "rtl")? 2:1  );


            //paragraph text properties
            node = XmlUtils.getChildElementByLocalName( node, "defRPr");
            if( node != null  ){
                // Run defaults start from a copy of the given font, so attributes the defRPr omits
                // keep that font's values.
                TextStyle style = new TextStyle(owner.getStyleContext());
                style.copyFrom( font );

                //view settings based on the given font
                com.mirafen.border.ViewSettings pn = style.wrap((com.mirafen.chart.CellAnchor)null);

                importDrawingRunProperties( al, pn, node );

                //apply ViewSettings to target
                target.setSettings(pn);
            }

            // The flag is set even when the pPr had no defRPr.
            paragraphPropsDone = true;
        }

        //read runs and fields
        NodeList child = para.getChildNodes();
        // Only r, fld and br are handled; pPr and other children were handled above or are
        // ignored.
        for( int n=0; n<child.getLength(); n++ ){
            if( child.item(n) instanceof Element ){
                Element e = (Element)child.item(n);
                String tag = e.getLocalName();
                if( tag.equals("r"))
                    importRun( t, e, runs );
                else if( tag.equals("fld"))
                    importField( t, e, runs );
                else if( tag.equals("br"))
                    t.append("\n");
            }
        }

        //set text
        t.runs = runs;
        // appendText is used here, whereas importParagraphs replaces the text with setText.
        text.appendText(t);

        if( !runs.isEmpty())
            text.setRuns(runs);
    }



    /**
     * Applies run properties to the view settings and stores the raw
     * attribute values, flags and serialized effect and font elements
     * on the drawing object.
     */
    private void importDrawingRunProperties( com.mirafen.chart.DrawingObject al, com.mirafen.border.ViewSettings pn, Element node ){
        // Applies size, bold, italic, underline, strike and the latin font to pn, and records on
        // al which attributes were present: values go in cellSizes and a bit per attribute in
        // extraSpacing. For example sz="1200" b="1" gives width 240, cellSizes[0]=1200,
        // cellSizes[1]=1 and extraSpacing 1|2 = 3.
        String key = null;

        HashMap tags = al.getTags();

        // Slots 0 to 7 hold sz, b, i, u, strike, kern, spc and baseline; slots 8 and 9 stay 0.
        int[] cellSizes = new int[10];
        int extraSpacing = 0;
        // Each constant is a distinct bit so extraSpacing tells which attributes were read.
        final int size = 1;
        final int bold = 2;
        final int italic = 4;
        final int under = 8;
        final int strike = 16;
        final int kern = 32;
        final int spc = 64;
        final int bs = 128;
        final int fill = 256;
        final int latin = 512;

        //size
        if( XmlUtils.hasAttribute( node, "sz")){
            int val = XmlUtils.getIntegerAttribute(node, "sz");
            pn.setWidth((short)((val/100.0) * 20));
            cellSizes[0] = val;
            extraSpacing |= size;
        }
        if( XmlUtils.hasAttribute( node, "b")){
            boolean val = XmlUtils.getBooleanAttribute(node, "b");
            pn.setEditable(val);
            cellSizes[1] = val?1:0;
            extraSpacing |= bold;
        }
        if( XmlUtils.hasAttribute( node, "i")){
            boolean val = XmlUtils.getBooleanAttribute(node, "i");
            pn.setLocked(val);
            cellSizes[2] = val?1:0;
            extraSpacing |= italic;
        }
        // Underline and strike set a boolean on pn and also keep their raw attribute strings in
        // tags.
        if( XmlUtils.hasAttribute( node, "u")){
            key = "u";
            String val = XmlUtils.getAttribute(node, key);
            boolean on = !val.equalsIgnoreCase("none");
            pn.setReadOnly(on);
            cellSizes[3] = on?1:0;
            extraSpacing |= under;
            tags.put(key, val);
        }
        if( XmlUtils.hasAttribute( node, "strike")){
            key = "strike";
            String val = XmlUtils.getAttribute(node, key);
            boolean on = !val.equalsIgnoreCase("noStrike");
            pn.setHidden(on);
            cellSizes[4] = on?1:0;
            extraSpacing |= strike;
            tags.put(key, val);
        }
        if( XmlUtils.hasAttribute( node, "kern")){
            int val = XmlUtils.getIntAttribute(node, "kern");
            cellSizes[5] = val;
            extraSpacing |= kern;
        }
        if( XmlUtils.hasAttribute( node, "spc")){
            int val = XmlUtils.getIntAttribute(node, "spc");
            cellSizes[6] = val;
            extraSpacing |= spc;
        }
        if( XmlUtils.hasAttribute( node, "baseline")){
            int val = XmlUtils.getIntAttribute(node, "baseline");
            cellSizes[7] = val;
            extraSpacing |= bs;
        }

        //fill
        Element t = XmlUtils.getChildElement( node, "a:solidFill");
        // The fill is stored on the drawing object as anchorPoint rather than on pn.
        if( t != null ){
            ColorParser fp = new ColorParser();
            al.anchorPoint = fp.parse(t, resolver, owner);
            extraSpacing |= fill;
        }

        //  Specifies Latin font used for run
        t = XmlUtils.getChildElement( node, "a:latin");
        // The latin typeface is stored under "latin" as well as in the serialised "a:latin" entry
        // below.
        if( t != null ){
            if( XmlUtils.hasAttribute( t, "typeface")){
                String face = XmlUtils.getAttribute(t, "typeface");
                pn.setTitle(face);
                tags.put("latin", face);
            }
            if( XmlUtils.hasAttribute( t, "charset"))
                pn.setHeight(XmlUtils.getIntAttribute(t, "charset"));
            extraSpacing |= latin;
        }



        //store rPr attributes
        al.cellSizes = cellSizes;
        // cellSizes and extraSpacing replace whatever al held before.
        al.extraSpacing = extraSpacing;
        // Raw strings are kept so values such as cap and normalizeH, which are not applied to pn,
        // are still available; kern, spc and baseline are also stored as integers in cellSizes.
        for( String keyx:new String[]{"kern", "cap", "spc", "normalizeH", "baseline"}){
            if( XmlUtils.hasAttribute( node, keyx))
                tags.put( keyx, XmlUtils.getAttribute(node, keyx ));
        }

        //store effects and fonts
        for( String keyx:new String[]{"a:effectLst", "a:latin", "a:ea", "a:cs"}){
            // Each present child is serialised to markup with toXmlString and stored under its
            // qualified name.
            t = XmlUtils.getChildElement( node, keyx );
            if( t != null ){
                String value = toXmlString( t );
                tags.put( keyx, value);
            }
        }

        // 1023 is the sum of the ten bits above.
        final int allFlags = 1023;
    }




}
