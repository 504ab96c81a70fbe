/*
 * Holds the per-package state for reading a workbook's sheet comments, VML shapes and drawings,
 * and for writing them back with their images and relationship parts. On reading, the comments XML
 * fills in author and styled text runs on notes already in a sheet's object list. The VML reader
 * loads shape types before shapes, then hands each shape to a reader chosen by its type code. On
 * writing, the counters and name tables give new part paths, `buildImageTable` writes each
 * distinct image once, and the VML writers emit comment, picture and control shapes plus a `.rels`
 * part. Most write paths use the `pkg` field, which the public read and write methods set from
 * their package argument.
 */
package com.mirafen.sheet;

import com.mirafen.CellException;
import com.mirafen.core2.CellModel;
import com.mirafen.drawing.CommentModel;
import com.mirafen.drawing.DrawingWriter;
import com.mirafen.drawing.ImageData;
import com.mirafen.drawing.ImageStore;
import com.mirafen.drawing.ObjectShape;
import com.mirafen.core2.RecordBase;
import com.mirafen.border.CellRef;
import com.mirafen.border.FontRuns;
import com.mirafen.border.RichText;
import com.mirafen.border.TextStyle;
import com.mirafen.core.CellRefParser;
import com.mirafen.core.CellContext;
import com.mirafen.core.TextBuffer;
import com.mirafen.image.MetafileWrapper;
import com.mirafen.opc.OpcPackage;
import com.mirafen.opc.PartSource;
import com.mirafen.opc.Relationship;
import com.mirafen.opc.Relationships;
import com.mirafen.opc.XmlUtils;
import com.mirafen.n.pivot.FilterDropdown;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

// Reads and writes the drawing, comment, VML and image parts of a workbook package
public class DrawingState
{
        Relationships rootRels;
        /**
         * Relationships gathered for the drawing being written; `writeDrawingRels` and
         * `writeCommentVml` write them out and then clear them, so they cover only one part at a
         * time.
         */
        public Relationships drawingRels;
        /**
         * The package being read or written, set by each public read and write entry point;
         * `nextImagePath`, `writeRelationshipsFile`, `writeRelationships` and `readPartBytes` use
         * it and fail if it is still null.
         */
        public OpcPackage pkg;
        String rootName;
        public int spareCount, shapeCount;
        /**
         * Last number used for a drawing path; `writeDrawingRels` finds the current drawing's path
         * in `drawingNames` under this number, so it must match the drawing just written.
         */
        public int drawingCounter;
        public Hashtable drawingNames;
        String lastName;
        /**
         * Counter and table for VML paths; the table maps the counter's string form to the path it
         * produced.
         */
        int vmlCounter;
        private Hashtable vmlNames;
        /**
         * Counter and table for image paths; `imageFileNames` holds bare file names such as
         * image1.png already in the workbook, which `nextImagePath` will not reuse.
         */
        int imageCounter;
        private Hashtable imageNames;
        public ArrayList imageFileNames;
        String pendingName;
        int tableCounter;
        private Hashtable tableNames;
        /**
         * After `buildImageTable`, holds the package path of each written image, indexed by the
         * image's index value.
         */
        public String[] sharedStrings;
        public Hashtable sharedCache, fontCache;
        /**
         * `shapeTypes` maps a VML shape type id to its spt code string, which `processShapes` uses
         * to pick a reader for each shape.
         */
        Hashtable shapeTypes, sheetCache;
        /** The XML of each VML shape type by its id, to write the types again. */
        public Hashtable shapeTypeXml = new Hashtable ();
        /** Chart parts being written: relationships and writers by part id, and the counters. */
        public Hashtable chartRels = new Hashtable ();
        public Hashtable chartWriters = new Hashtable ();
        public int chartCount, chartExCount;
        /**
         * Numbers comment parts; unlike the other counters it has no name table to check against.
         */
        int commentCounter;
        protected PackageContext owner;
        private Workbook workbook;
        private boolean initialized = false;

    /**
     * All tables start empty and all counters at zero, so the first path of each kind uses number
     * 1; `pkg` stays null until a read or write method sets it.
     */
    public DrawingState (PackageContext packageContext, Workbook workbook)
    {
        sharedCache = new Hashtable ();
        fontCache = new Hashtable ();
        shapeTypes = new Hashtable ();
        sheetCache = new Hashtable ();
        shapeCount = 0;
        drawingCounter = 0;
        drawingNames = new Hashtable ();
        vmlCounter = 0;
        vmlNames = new Hashtable ();
        imageFileNames = new ArrayList ();
        imageCounter = 0;
        imageNames = new Hashtable ();
        tableCounter = 0;
        tableNames = new Hashtable ();
		owner = packageContext;
		this.workbook = workbook;
        rootRels = new Relationships ();
        drawingRels = new Relationships ();
    }

	public PackageContext getOwner ()
	{
	    return owner;
	}

	// The package context also resolves what chart and drawing parts refer to
	public ResourceResolver getResolver ()
	{
	    // The owner is returned as the resolver, so the package context serves both roles.
	    return owner;
	}


    // Read the comments part of a single sheet
    public void readCommentsPart (OpcPackage pkg1, Cell cell,
                                String sheetName, PackageContext context)
    {
        // The comments document is opened at the sheet name resolved under xl/worksheets/.
        String basePath = PackageContext.resolvePath ("xl/worksheets/", sheetName);
        try
        {
            // A leading slash is added because package part names are absolute.
            Document cdoc = XmlUtils.parseDocument (
                        pkg1.getInputStream ("/" + basePath));
            Element docElem = cdoc.getDocumentElement ();
            // Authors are read first because each comment refers to its author by position in this
            // list.
            ArrayList cs = readAuthors (docElem);
            Element cList = XmlUtils.getChildElement (docElem, "commentList");
            parseComments (cList, cell, cs, context);
        }
        catch (Exception e1)
        {
            // Any failure, such as a bad reference, an authorId outside the author list or a
            // missing part, ends the reading of this sheet's comments; comments already handled
            // keep their changes.
            e1.printStackTrace ();
        }
    }



    private void parseComments (Element commentList, Cell cell,
                                ArrayList authors, PackageContext context) throws CellException
    {
		Workbook workbook = this.workbook;
        // Every run starts from the workbook default font, so properties a run leaves out fall
        // back to it.
        TextStyle theme = workbook.getDefaultFont ();

        // Read text of each comment
        NodeList cNodes = XmlUtils.getChildElements (commentList, "comment");
        for (int i = 0; i < cNodes.getLength (); i++)
        {
            // Find address of comment
            Element c1 = (Element)cNodes.item (i);
            String ref = XmlUtils.getAttribute (c1, "ref");
            // The ref may name a range, but only its top-left cell is used to find the note.
            CellRange range = new CellRefParser ().parseRange (ref);

            // Find the actual comment object in the sheet
            CommentModel cn = findNote (cell, range.getFirstColumn (), range.getFirstRow ());
            if (cn == null)
                continue;
            // authorId is a zero-based index into the author list, in document order.
            int auth = Integer.parseInt (XmlUtils.getAttribute (c1, "authorId"));
            cn.setAuthor ((String)authors.get (auth));


            RichText rt = cn.note.getTextStyle ();

            // Collect text runs
            Element text = XmlUtils.getChildElement (c1, "text");
            NodeList tNodes = XmlUtils.getChildElements (text, "r");
            int tCount = tNodes.getLength ();
            // Runs are appended to the note's existing text buffer, so run start positions are
            // measured from its current length.
            TextBuffer textBuffer = rt.getText ();
            CellRef[] runs = new CellRef[tCount];

            // Read the runs of text with different styles
            for (int j = 0; j < tNodes.getLength (); j++)
            {
                runs[j] = new CellRef ();
                Element ce1 = (Element)tNodes.item (j);
                Element format = XmlUtils.getChildElement (ce1, "rPr");
                // The style is built without a cell context; it is only a holder until it is
                // interned.
                TextStyle textStyle = new TextStyle ((CellContext)null);

                // Start from the default font, then apply the run properties
                textStyle.copyFrom (theme);
                // rPr may be absent; whatever `readRunProperties` reads overrides the default font
                // copied above.
                context.readRunProperties (format, textStyle);

                // Record the format and start position of each run
                TextStyle s = workbook.internFont (textStyle);
                runs[j].format = s;
                // Each run's index is where its text starts; with runs "Ann:" and " hi" on an
                // empty buffer, the indexes are 0 and 4.
                runs[j].index = textBuffer.length ();
                String str = XmlUtils.getTextValue (XmlUtils.getChildElement (ce1, "t"));
                textBuffer.append (str);
            }
            // Only the r children are read, each giving one run with its t text, and together they
            // replace the note's run list.
            FontRuns fontRuns = new FontRuns (runs);
            rt.setRuns (fontRuns);
        }
    }


    // Find the note at the given column and row
    private CommentModel findNote (Cell cell, int column, int row)
    {
        // Scans the sheet's object list in order and returns the first comment at that column and
        // row.
        ObjectModel objects = cell.getObjects ();
        int count = objects.size ();

        for (int i = 0; i < count; i++)
        {
            CellModel model = objects.get (i);

            if (model instanceof CommentModel)
            {
                // Only comment objects with status 4 count, the same test the VML writer uses to
                // write a comment shape.
                if (model.status == 4)
                {
                    short c = ((CommentModel)model).getCol ();
                    short r = ((CommentModel)model).getRow ();
                    if (column == c && row == r)
                    {
                        return (CommentModel)model;
                    }
                }
            }
        }
        return null;
    }


    /**
     * Returns the author names in document order, so list position equals authorId; an empty
     * authors element gives an empty list.
     */
    private ArrayList readAuthors (Element docElem)
    {
        ArrayList authors = new ArrayList ();
        Element authorList = XmlUtils.getChildElement (docElem, "authors");
        NodeList nodes = XmlUtils.getChildElements (authorList, "author");
        for (int i = 0; i < nodes.getLength (); i++)
        {
            String name = XmlUtils.getTextValue ((Element)nodes.item (i));
            authors.add (name);
        }
        return authors;
    }

    // Read the VML Shapes for a given sheet
    // If ignorePictures is true, ignore objects contained in pictures
    public void
    readVmlShapes (OpcPackage pkg1, Cell cell, String sheetName, boolean ignorePictures)
    {
        // Find the VML file and the relationships for it
        Document cdoc;
        String ref = "";
        String path = PathUtil.resolve ("xl/worksheets/", sheetName);
        try
        {
            // The relationships hold the targets, such as image parts, that VML shapes refer to by
            // id.
            String fileName = PathUtil.relsPath (path);
            Relationships rels = readRelationships (pkg1, "/" + fileName);

            // Load the VML shapes
            InputStream cStream = pkg1.getInputStream ("/" + path);
            // If the first parse raises a SAX error, the part is opened again, since the first
            // stream is already consumed, and is parsed after `XmlUtils.processStream` has
            // processed it.
            try
            {
                cdoc = XmlUtils.parseDocument (cStream);
            }
            catch (SAXException e1)
            {
                // Retry after repairing malformed XML
                cdoc = XmlUtils.parseDocument (XmlUtils.processStream (
                                pkg1.getInputStream ("/" + path)));
            }
            if (cdoc == null)
                return;
            // The shape types are read before the shapes because `processShapes` looks each
            // shape's type up in `shapeTypes`.
            Element docElem = cdoc.getDocumentElement ();

            // If the shape layout is present, save it
            readShapeLayout (cell, docElem);

            // Now build up the table of shape types
            readShapeTypes (docElem, cell);

            // Finally loop over all shapes
            processShapes (cell, pkg1, docElem, rels, ignorePictures);
        }
        catch (Exception e1)
        {
            // Any failure stops this sheet's VML import; shapes already imported stay on the
            // sheet.
            e1.printStackTrace ();
        }
    }



    // Read each shape according to the type of its shape type
    private void processShapes (Cell cell, OpcPackage pkg1, Element docElem,
                        Relationships rels, boolean ignorePictures) throws CellException
    {
		Workbook workbook = this.workbook;
        // Only direct v:shape children of the root are visited.
        NodeList shapes = XmlUtils.getChildElements (docElem, "v:shape");

        // Visit all shapes
        for (int i = 0; i < shapes.getLength (); i++)
        {
            Element shape = (Element)shapes.item (i);
            String type = XmlUtils.getAttribute (shape, "type");
            // A shape with no type attribute has no prototype to decide its reader, so it is
            // skipped.
            if (type == null || type.length () == 0)
                continue;
            // The type attribute is a reference such as "#id"; dropping the first character gives
            // the id key used in `shapeTypes`.
            String shapeId = type.substring (1);
            String sty = (String)shapeTypes.get (shapeId);
            // A shape whose type was not recorded is ignored.
            if (sty != null)
            {
                // Code 202 goes to `SkewAccumulator`, 75 is a picture read only when pictures are
                // wanted, and every other code, 201 included, goes to `VmlShapeReader`.
                if (sty.equalsIgnoreCase ("202"))
                {
                    new SkewAccumulator ().readShape (shape, cell);
                }
                else if (sty.equalsIgnoreCase ("75") && !ignorePictures)
                {
                    new ImageShapeReader ().readShape (pkg1, shape, cell, rels);
                }
                else if (sty.equalsIgnoreCase ("201"))
                {
                    new VmlShapeReader ().importShape (shape, cell, rels, this);
                }
                else
                {
                    new VmlShapeReader ().importShape (shape, cell, rels, this);
                }
            }
        }

        // Add the pictures to the sheet's objects and set their native size
        ObjectCollection list = cell.getShapes ();
        // Picture shapes collected on the sheet move into its drawing objects only when pictures
        // were read and there is at least one.
        if (!ignorePictures && list.size () > 0)
        {
            ObjectModel objects = cell.getDrawingObjects ();
            for (int j = 0; j < list.size (); j++)
            {
                ObjectShape os = list.get (j);
                objects.add (os);

                // Calculate native height and width
                ImageData image = os.getImage ();
                // -1 means no native size is known, and the anchor keeps its size.
                int height = -1;
                int width = -1;
                if (image != null && image.width != 0 && image.height != 0)
                {
                    // The image size is in EMUs and is converted to pixels; an image with zero
                    // width or height keeps the -1 sentinel.
                    width = MetafileWrapper.emuToPixels (image.width);
                    height = MetafileWrapper.emuToPixels (image.height);
                }
                ObjectAnchor anchorModel = (ObjectAnchor)os.getAnchor ();
                if (width != -1)
                    anchorModel.setWidth (width);
                if (height != -1)
                    anchorModel.setHeight (height);
            }
            // Marks the drawing information as changed before the object list is put back on the
            // sheet.
            workbook.getDrawingInfo ().dirty = true;
            cell.setObjects (objects, null, false);
        }
    }

    // We will need this to create the VML part later.
    private void
    readShapeLayout (Cell cell, Element docElem) throws CellException
    {
        Element shapeLayout = XmlUtils.getChildElementByLocalName (docElem, "shapelayout");
        // The shapelayout element is kept as XML text so `writeVmlDrawing` can write it out again
        // unchanged.
        cell.shapeLayout = (elementToString (shapeLayout));
    }

    // Read the shape type prototypes of the VML
    private void readShapeTypes (Element docElem, Cell cell) throws CellException
    {
        NodeList shapeTypeList = XmlUtils.getChildElements (docElem, "v:shapetype");
        for (int i = 0; i < shapeTypeList.getLength (); i++)
        {
            Element typ = (Element)shapeTypeList.item (i);

            // Read the VML data
            String sptId = XmlUtils.getAttribute (typ, "o:spt");
            // A shape type with no o:spt attribute is ignored; codes 202, 201 and 75 each go to
            // their own reader, and other codes are skipped.
            if (sptId != null)
            {
                if (sptId.equalsIgnoreCase ("202"))
                {
                    new SkewAccumulator ().readShapeType (typ, cell, this);
                }
                else if (sptId.equalsIgnoreCase ("201"))
                {
                    new VmlShapeReader ().markSkipped (typ, cell, this);
                }
                else if (sptId.equalsIgnoreCase ("75"))
                {
                    new ImageShapeReader ().readShapeType (typ, cell, this);
                }
            }
        }
    }


    // Read the drawing part of a sheet
    public void readSheetDrawing (OpcPackage pkg1,
                           Cell cell, String sheetName)
    {
        // Clear existing shapes
        cell.resetDrawing ();

        // `pkg` is set before the writer runs, because the path and image helpers it may call
        // through this object use it.
        pkg = pkg1;
        DrawingWriter iDrawingWriter = new DrawingWriter (owner, workbook);
        iDrawingWriter.process (pkg1, this, cell, sheetName);
    }


    // Load the relationships associated with a part
    public static Relationships readRelationships (PartSource pkg1, String partName)
    {
        // The returned table maps each relationship Id to its relationship.
        Relationships rels = new Relationships ();
        Hashtable table = rels.getRelationships ();
        try
        {
            String relFileName = partName;
            Document rdoc = XmlUtils.parseDocument (pkg1.getPart (relFileName));
            // A null parse gives null, while an exception is printed and gives the relationships
            // read so far, possibly none.
            if (rdoc == null)
                return null;

            // For each relationship, record its target
            Element root = rdoc.getDocumentElement ();
            NodeList relElems = XmlUtils.getChildElements (root,"Relationship");
            for (int i = 0; i < relElems.getLength (); i++)
            {
                Element l = (Element)relElems.item (i);
                String relType = XmlUtils.getAttribute (l, "Type");
                String id = XmlUtils.getAttribute (l, "Id");
                String target = XmlUtils.getAttribute (l, "Target");
                String targetMode = XmlUtils.getAttribute (l, "TargetMode");
                // TargetMode is compared without case; any other value or no attribute means an
                // internal target.
                boolean isExternal = (targetMode != null && targetMode.equalsIgnoreCase ("External"));
                Relationship rel = new Relationship (target, relType, id, isExternal);
                // If two relationships share an Id, the later one replaces the earlier.
                table.put (id, rel);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace ();
        }
        return rels;
    }

    private String elementToString (Element n)
    {
        StringWriter strWriter = new StringWriter ();
        try
        {
            // A default transformer copies the element unchanged into the string writer.
            Transformer transformer = TransformerFactory.newInstance ().newTransformer ();

            DOMSource domSource = new DOMSource (n);
            StreamResult streamResult = new StreamResult (strWriter);
            transformer.transform (domSource, streamResult);

            String s = strWriter.toString ();
            // The output starts with an XML declaration; only the text after its closing "?>" is
            // returned, so the fragment can be placed inside another part.
            int k = s.indexOf ("?>");
            return s.substring (k + 2);
        }
        catch (Exception e1)
        {
            e1.printStackTrace ();
        }
        // Null is returned when the transform fails.
        return null;
    }

    public String nextCommentsPath (boolean asBiff)
    {
        // The counter goes up before use, so the first path is xl/comments1.xml, or
        // xl/comments1.bin when asBiff is true.
        commentCounter++;
        return "xl/comments" + commentCounter + (asBiff? ".bin" : ".xml");
    }

    public String nextVmlPath ()
    {
        // Each call advances the counter, so successive calls give vmlDrawing1.vml,
        // vmlDrawing2.vml and so on; the new path is recorded under the counter's string form.
        while (true)
        {
            vmlCounter++;
            String newName = "xl/drawings/vmlDrawing" + vmlCounter + ".vml";
            if (!vmlNames.containsKey (newName))
            {
                vmlNames.put (String.valueOf (vmlCounter), newName);
                return newName;
            }
        }
    }

        /**
         * Same pattern as the VML paths, with a .bin or .xml extension chosen by asBiff.
         */
        public String nextTablePath (boolean asBiff)
        {
            while (true)
            {
                tableCounter++;
                String newName = "xl/tables/table" + tableCounter + (asBiff? ".bin" : ".xml");
                if (!tableNames.containsKey (newName))
                {
                        tableNames.put (String.valueOf (tableCounter), newName);
                        return newName;
                }
            }
        }

        /**
         * The recorded number-to-path entry is what `writeDrawingRels` reads later to name the
         * drawing's relationship part.
         */
        public String nextDrawingPath ()
        {
            while (true)
            {
                drawingCounter++;
                String newName = "xl/drawings/drawing" + drawingCounter + ".xml";
                if (!drawingNames.containsKey (newName))
                {
                        drawingNames.put (String.valueOf (drawingCounter), newName);
                        return newName;
                }
            }
        }


        public String nextImagePath (int format)
        {
            // The format code sets the extension and registers its content type with `pkg`: -1
            // gif, 2 emf, 3 wmf, 5 jpeg, 7 bmp, anything else png.
            String extension = "png";
            switch (format)
            {
            case -1:
                extension = "gif";
                pkg.addContentType (extension, "image/gif");
                break;
            case 2:
                extension = "emf";
                pkg.addContentType (extension, "image/emf");
                break;
            case 3:
                extension = "wmf";
                pkg.addContentType (extension, "image/wmf");
                break;
            case 5:
                extension = "jpeg";
                pkg.addContentType (extension, "image/jpeg");
                break;
            case 7:
                extension = "bmp";
                pkg.addContentType (extension, "image/bmp");
                break;
            default:
                extension = "png";
                pkg.addContentType (extension, "image/png");
            }
            // The counter is shared by all formats, and numbers whose bare name is already in
            // `imageFileNames` are skipped; if image1.png is listed there, the first PNG gets
            // xl/media/image2.png and a following JPEG gets image3.jpeg.
            while (true)
            {
                imageCounter++;
                String newName = "xl/media/image" + imageCounter + "." + extension;
                String reducedName = ("image" + imageCounter + "." + extension);
                if (!imageNames.containsKey (newName) &&
                    imageFileNames.indexOf (reducedName) == -1)
                {
                        imageNames.put (String.valueOf (imageCounter), newName);
                        return newName;
                }
            }
        }

        // Write the drawing of a sheet
        public void writeDrawing (OpcPackage pkg1, Cell cell) throws IOException, CellException
        {
            // Reset the sheet's drawing state
            cell.resetDrawing ();

            // The writer is given this object so it can draw paths from the shared counters.
            pkg = pkg1;
            DrawingWriter iWriter = new DrawingWriter (owner, workbook);
            iWriter.writeAll (pkg1, this, cell);
        }


        // Write the drawing of a sheet by the alternative route
        public void writeDrawingAlt (OpcPackage pkg1, Cell cell) throws IOException, CellException
        {
            // Reset the sheet's drawing state
            cell.resetDrawing ();

            pkg = pkg1;
            DrawingWriter iWriter = new DrawingWriter (owner, workbook);
            iWriter.parseAll (pkg1, this, cell);
        }


        // Write the relationships for the shapes of the drawing
        public void
        writeDrawingRels () throws IOException, CellException
        {
            // Does nothing but clear when no relationships were collected; otherwise names the
            // part from the last drawing path issued, so it belongs right after that drawing is
            // written and before the next path is taken.
            if (drawingRels.size () > 0)
            {
                String baseName = (String)drawingNames.get (String.valueOf (drawingCounter));
                int m = baseName.lastIndexOf ('/');
                // For example, xl/drawings/drawing3.xml gives xl/drawings/_rels/drawing3.xml.rels.
                String name = baseName.substring (0, m) + "/_rels/" + baseName.substring (m + 1) + ".rels";
                writeRelationshipsFile (name, drawingRels);
            }

            // Clear for next use
            drawingRels.clear ();
        }

        // Write a relationships part, escaping the targets
        public void
        writeRelationshipsFile (String relFile, Relationships rels) throws IOException
        {
            // The part is written at the given name through `pkg`, which must already be set.
            OutputStream relStream = pkg.getOutputStream (relFile);
            StringWriter strWriter = new StringWriter ();
            strWriter.write ("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>");
            strWriter.write ("<Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\">");
            Hashtable table = rels.getRelationships ();
            // Hashtable order is unspecified, so relationships may appear in any order; each keeps
            // its Id.
            Iterator keys = table.keySet ().iterator ();
            while (keys.hasNext ())
            {
                String key = (String)keys.next ();
                Relationship rel = (Relationship)table.get (key);
                strWriter.write ("<Relationship Id=\"" + key + "\"" + " Type=\"" + rel.getType () +
                             "\" Target=\"" + XmlEscaper.escape (rel.getTarget ()) + "\" ");
                // Only external relationships get a TargetMode attribute; internal ones rely on
                // the default.
                if (rel.isExternal ())
                    strWriter.write ("TargetMode=\"External\" ");
                strWriter.write ("/>");
            }
            strWriter.write ("</Relationships>");
            // The whole document is built in memory and written in one step as UTF-8, matching the
            // declaration.
            relStream.write (strWriter.toString ().getBytes ("UTF-8"));
        }


        // Write relationships for a drawing or other binary part
        private void
        writeRelationships (Relationships rels, String partName) throws IOException, CellException
        {
            // No relationship part is written when there are no relationships.
            if (rels.size () > 0)
            {
                int m = partName.lastIndexOf ('/');
                // The relationship part goes in a _rels folder beside the part, named after it
                // with .rels added.
                String relName = partName.substring (0, m) + "/_rels/" + partName.substring (m + 1) + ".rels";
                OutputStream relStream = pkg.getOutputStream (relName);
                StringWriter strWriter = new StringWriter ();
                strWriter.write ("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>");
                strWriter.write ("<Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\">");
                Hashtable table = rels.getRelationships ();
                Iterator keys = table.keySet ().iterator ();
                while (keys.hasNext ())
                {
                    String key = (String)keys.next ();
                    Relationship rel = (Relationship)table.get (key);
                    strWriter.write ("<Relationship Id=\"" + key + "\"" + " Type=\"" + rel.getType () +
                                 "\" Target=\"" + XmlEscaper.escape (rel.getTarget ()) + "\" ");
                    if (rel.isExternal ())
                        strWriter.write ("TargetMode=\"External\" ");
                    strWriter.write ("/>");
                }
                strWriter.write ("</Relationships>");
                relStream.write (strWriter.toString ().getBytes ("UTF-8"));
            }
        }


        // Write the VML drawing part for the comments and controls of a sheet
        public void writeVmlDrawing (OpcPackage pkg1, Cell cell,
                                     String partName)
                                        throws IOException, CellException
        {
            // `pkg` is set first because `writeRelationships` at the end writes through it.
            pkg = pkg1;
            Workbook book = cell.workbook;

            // Register VML part if needed
            pkg1.addContentType ("vml", "application/vnd.openxmlformats-officedocument.vmlDrawing");
            OutputStream outputStream = pkg1.getOutputStream (partName);
            StringWriter strWriter = new StringWriter ();
            strWriter.write ("<xml xmlns:v=\"urn:schemas-microsoft-com:vml\"");
            strWriter.write (" xmlns:o=\"urn:schemas-microsoft-com:office:office\"");
            strWriter.write (" xmlns:x=\"urn:schemas-microsoft-com:office:excel\">");

            // Write shape layout (if present) when there are shapes to write
            if (countVmlShapes (cell) > 0)
            {
                // The saved shape layout is written only when at least one comment or shape will
                // be written and a layout was read.
                if (cell.shapeLayout != null)
                    strWriter.write (cell.shapeLayout);
            }
            int objCount = cell.getObjects ().size ();
            HashMap shapeTypes = owner.shapeCache;

            // Relationships collected from the shapes
            Relationships drawingRels = new Relationships ();

            // Relationships from the shapes go into a local set, which becomes this part's
            // relationship file after the shapes are written.
            for (int i = 0; i < objCount; i++)
            {
                CellModel objModel = cell.getObjects ().get (i);

                // Deleted objects are left out of the VML part.
                if (objModel.isDeleted ())
                      continue;

                if (objModel instanceof CommentModel)
                {
                    // Only comments with status 4 get a VML shape; the same test is used when
                    // reading the comment text.
                    if (objModel.status == 4)
                    {
                        // VML drawing for each comment
                        CommentShapeWriter commentShapeWriter = new CommentShapeWriter ();
                        commentShapeWriter.write (strWriter, objModel, this);
                    }
                }

                if (objModel instanceof ShapeDrawing)
                {
                    ShapeDrawing shape = (ShapeDrawing)objModel;

                    // Skip temporary shapes
                    if (shape.isTemporary ())
                            continue;

                    // Skip AutoFilter drop-downs
                    ShapeDrawing.Host owner =
                                (ShapeDrawing.Host)shape.getHost ();
                    // AutoFilter drop-downs are skipped entirely, relationships included.
                    if (owner.getControl () instanceof FilterDropdown)
                        continue;

                    // Copy the shape's relationships across
                    Relationships shapeRels = shape.bubbleRels;
                    if (shapeRels != null && shapeRels.size () > 0)
                    {
                        // The shape's Ids are kept as they are, so references inside the shape's
                        // VML still resolve.
                        Iterator keys = shapeRels.keyIterator ();
                        while (keys.hasNext ())
                        {
                            String key = (String)keys.next ();
                            Relationship rel = shapeRels.getRelationship (key);
                            drawingRels.addWithId (key, rel);
                        }
                    }

                    // A shape with a picture is written as a picture unless the workbook keeps its
                    // VML, in which case it falls through to the kind checks.
                    if (shape.getPicture () != null && !book.keepVml)
                    {
                        // Simple picture
                        PictureShapeWriter pictureShapeWriter = new PictureShapeWriter ();
                        pictureShapeWriter.write (strWriter, objModel, this);
                    }
                    else
                    {
                        // Kinds 20 and 18 use the list writer and kind 11 the control writer;
                        // other kinds add no VML here, though their relationships were already
                        // copied.
                        if ((shape.kind == 20) ||
                            (shape.kind == 18))
                        {
                            ListShapeWriter listShapeWriter = new ListShapeWriter ();
                            listShapeWriter.writeHeader (strWriter);
                            listShapeWriter.write (strWriter, objModel, this);
                        }
                        else if (shape.kind == 11)
                        {
                            ControlShapeWriter controlShapeWriter = new ControlShapeWriter ();
                            controlShapeWriter.writeHeader (strWriter);
                            controlShapeWriter.write (strWriter, objModel, this);
                        }
                    }
                }
            }
            // The part is assembled as one string and written as UTF-8 once the root is closed.
            strWriter.write ("</xml>");
            outputStream.write (strWriter.toString ().getBytes ("UTF-8"));

            // Now write the drawing relationships for the VML
            writeRelationships (drawingRels, partName);
        }


        /**
         * Count number of vml shapes.
         */
        int countVmlShapes (Cell cell)
        {
            // Applies the same skips as `writeVmlDrawing` so its count can decide whether the
            // shape layout is written.
            int objCount = cell.getObjects ().size ();
            Relationships drawingRels = new Relationships ();

            // Counts status-4 comments plus every shape drawing that is neither temporary nor an
            // AutoFilter drop-down.
            int count = 0;
            for (int i = 0; i < objCount; i++)
            {
                CellModel objModel = cell.getObjects ().get (i);

                if (objModel.isDeleted ())
                      continue;

                if (objModel instanceof CommentModel)
                {
                    if (objModel.status == 4)
                    {
                        count++;
                    }
                }

                if (objModel instanceof ShapeDrawing)
                {
                    ShapeDrawing shape = (ShapeDrawing)objModel;

                    // Skip temporary shapes
                    if (shape.isTemporary ())
                            continue;

                    // Skip AutoFilter drop-downs
                    ShapeDrawing.Host owner =
                                (ShapeDrawing.Host)shape.getHost ();
                    if (owner.getControl () instanceof FilterDropdown)
                        continue;

                    count++;
                }
            }
            return count;
        }


        // Write the VML part for the given picture shapes
        public void writeCommentVml (OpcPackage pkg1, Cell cell,
                                     ObjectCollection shapes, String partName)
                                        throws IOException, CellException
        {
            pkg = pkg1;

            // Register VML part if needed
            pkg1.addContentType ("vml", "application/vnd.openxmlformats-officedocument.vmlDrawing");
            OutputStream outputStream = pkg1.getOutputStream (partName);
            StringWriter strWriter = new StringWriter ();
            strWriter.write ("<xml xmlns:v=\"urn:schemas-microsoft-com:vml\"");
            strWriter.write (" xmlns:o=\"urn:schemas-microsoft-com:office:office\"");
            strWriter.write (" xmlns:x=\"urn:schemas-microsoft-com:office:excel\">");

            // Every shape in the given collection is written, each with its own header, in
            // collection order.
            int objCount = shapes.size ();
            for (int i = 0; i < objCount; i++)
            {
                ObjectShape shape = shapes.get (i);

                // Write VML for object
                ShapeXmlWriter iWriter = new ShapeXmlWriter ();
                iWriter.writeHeader (strWriter);
                iWriter.write (strWriter, shape, this);
            }

            strWriter.write ("</xml>");
            outputStream.write (strWriter.toString ().getBytes ("UTF-8"));

            // Now write the drawing relationships for the VML
            writeRelationships (drawingRels, partName);
            // The shared relationship set is cleared after writing so the next part starts empty.
            drawingRels.clear ();
        }


        // Collect the file names of the images already in the workbook
        public void loadImagePaths (Workbook workbook)
        {
            // Keeps only the file name after the last slash, such as image1.png, which
            // `nextImagePath` checks.
            List paths = workbook.getImagePaths ();
            for (int i = 0; i < paths.size (); i++)
            {
                String path = (String)paths.get (i);
                int m = path.lastIndexOf ('/');
                String basePath = path.substring (m + 1);
                imageFileNames.add (basePath);
            }
        }

        // Write all images of the workbook to the package and record their paths
        public void buildImageTable (OpcPackage pkg1) throws IOException
        {
            pkg = pkg1;

            // Existing image names are loaded first so new images do not reuse their file names.
            loadImagePaths (workbook);
            int sheetCount = workbook.getSheetCount ();
            List table = new ArrayList ();
            int tableIndex = 0;
            HashMap imageMap = new HashMap ();

            // Find all images. They may be in picture form or they may be ObjectShapes
            for (int i = 0; i < sheetCount; i++)
            {
                // For each sheet, images are gathered from plain object shapes, from object shapes
                // one level inside record groups, and from the sheet's shape collection.
                Cell cell = workbook.getSheet (i);
                ObjectCollection shapes = cell.getShapes ();
                int shapeCount = shapes.size ();
                int objectCount = cell.getObjects ().size ();
                for (int j =  0; j < objectCount; j++)
                {
                    CellModel model = cell.getObjects ().get (j);
                    // The first image found for given bytes sets the index; later identical images
                    // reuse it.
                    if (model instanceof ObjectShape)
                    {
                        ObjectShape shape = (ObjectShape)model;
                        ImageData image = shape.getImage ();
                        tableIndex = registerImage (image, imageMap, table, tableIndex);
                    }
                    else if (model instanceof BookContext)
                    {
                        BookContext e = (BookContext)model;
                        HashMap shapes1 = e.getContext ().images;
                    }
                    else if (model instanceof RecordBase)
                    {
                        RecordBase g = (RecordBase)model;
                        for (int k = 0; k < g.childCount (); k++)
                        {
                            CellModel objModel = g.getChild (k);
                            if (objModel instanceof ObjectShape)
                            {
                                ObjectShape shape = (ObjectShape)objModel;
                                ImageData image = shape.getImage ();
                                tableIndex = registerImage (image, imageMap, table, tableIndex);
                            }
                        }
                    }
                }
                // Shapes in the sheet's shape collection are registered too; an image already seen
                // in the objects gets the same index.
                for (int j =  0; j < shapeCount; j++)
                {
                    ObjectShape shape = shapes.get (j);
                    ImageData image = shape.getImage ();
                    tableIndex = registerImage (image, imageMap, table, tableIndex);
                }
            }

            // Images held by the workbook itself
            ImageStore imageStore = workbook.imageStore;
            // Images held by the workbook are registered last, so they follow all sheet images in
            // index order.
            if (imageStore != null)
            {
                int iCount = imageStore.count ();
                if (iCount > 0)
                {
                    for (int i = 0; i < iCount; i++)
                    {
                        ImageData image = imageStore.get (i);
                        tableIndex = registerImage (image, imageMap, table, tableIndex);
                    }
                }
            }

            // The map is needed only while building, since duplicates are decided by content.
            imageMap.clear ();
            imageMap = null;
            // Paths were added in index order, so position i in the array is the path of the image
            // with index i.
            sharedStrings = (String[])table.toArray (new String[0]);
        }

        // Return the path of the image with index i
        public String imageName (int i)
        {
            // Valid only after `buildImageTable`, and for an index it assigned.
            return sharedStrings[i];
        }

        // Write the image unless identical data was already written, and record its index
        private int registerImage (ImageData image, HashMap imageMap,
                                   List table, int tableIndex) throws IOException
        {
            // A shape drawing such as a form control has no image
            if (image == null)
                return tableIndex;
            // Make sure we have the right format
            image.prepare ();
            // The wrapper gives both the format code and the bytes to store, after `prepare` has
            // run.
            MetafileWrapper metafile = new MetafileWrapper (image);
            int format = metafile.getMetaType ();
            byte[] data = metafile.toBytes ();

            int index = 0;
            // A ByteBuffer's equality and hash follow its content, so two images with the same
            // bytes map to one entry.
            ByteBuffer buffer = ByteBuffer.wrap (data);
            if (imageMap.containsKey (buffer))
                index = ((Integer)imageMap.get (buffer)).intValue ();

            // Make sure the image does not already exist
            if (!imageMap.containsKey (buffer))
            {
                // Force metafile
                if (image.needsMetafile ())
                    format = 2;
                // An image that needs a metafile is given format 2, so its path gets the emf
                // extension whatever format the wrapper reported.
                String fullPath = nextImagePath (format);
                String namePart = "/" + fullPath;

                // Copy the image to the package
                OutputStream imageStream = pkg.getOutputStream (fullPath);
                imageStream.write (data);

                // The path is added to the table before the index is taken, so the table position
                // and the new index agree.
                table.add (fullPath);
                // Indexes count up from the caller's tableIndex, and the count is returned so the
                // next call carries on from it.
                image.index = tableIndex++;
                imageMap.put (buffer, image.index);
            }
            else
                image.index = index;
            // Returns the next index to assign, unchanged when the image was a duplicate or null.
            return tableIndex;
        }

        // Read the contents of one part
        public byte[] readPartBytes (String part)
        {
            // Reads until end of stream. Any exception returns null. pkg must be set.
            try
            {
                // `pkg` must have been set by an earlier call; the part name is made absolute with
                // a leading slash.
                InputStream stream = pkg.getInputStream ("/" + part);
                byte[] data = stream.readAllBytes ();
                stream.close ();
                return data;

            }
            catch (Exception ee)
            {
                return null;
            }
        }


}
