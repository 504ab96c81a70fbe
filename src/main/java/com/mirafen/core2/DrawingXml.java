/*
 * Reads a worksheet's drawing part into the cell's object model and writes that model back out as
 * drawing XML, together with its chart parts and relationship files. On read, readDrawing parses
 * the part and sends each anchor element to readAnchor. readAnchor fills the shared anchor and
 * offsets fields from the from, to, pos and ext markers, then hands off to the picture, chart
 * frame, group or shape builder, and each builder places that anchor on the new model object.
 * Chart frames either load their chart part through ChartReader or keep chartex XML as text, and
 * they load chart images into the chart environment. On write, writeDrawing or
 * writeChartSheetDrawing stores the DrawingState in the part field and emits one anchor per
 * object, and each chart's XML is queued under a newly allocated relationship id. flushChartParts
 * then writes the queued chart parts and their relationship files before the drawing's own
 * relationships are written.
 */
package com.mirafen.core2;

import com.mirafen.CellException;
import com.mirafen.border.Box;
import com.mirafen.border.Cell2;
import com.mirafen.border.ColorTransform;
import com.mirafen.border.Offset;
import com.mirafen.border.Point2;
import com.mirafen.border.Rect;
import com.mirafen.border.Rectangle2;
import com.mirafen.border.RichText;
import com.mirafen.border.TransformColor;
import com.mirafen.border.color.ColorParser;
import com.mirafen.chart.CellEnvironment;
import com.mirafen.opc.OpcPackage;
import com.mirafen.opc.Relationship;
import com.mirafen.opc.Relationships;
import com.mirafen.opc.XmlUtils;
import com.mirafen.core.XmlWriter;
import com.mirafen.sheet.BookContext;
import com.mirafen.sheet.Cell;
import com.mirafen.sheet.ChartReader;
import com.mirafen.sheet.ChartXmlWriter;
import com.mirafen.sheet.DrawingState;
import com.mirafen.sheet.DrawingTextImporter;
import com.mirafen.sheet.ObjectAnchor;
import com.mirafen.sheet.ObjectModel;
import com.mirafen.sheet.PartNames;
import com.mirafen.sheet.PathUtil;
import com.mirafen.sheet.Placement;
import com.mirafen.sheet.TextBodyWriter;
import com.mirafen.sheet.Workbook;
import com.mirafen.sheet.XmlText;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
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

/**
 * The read methods share the anchor and offsets fields and the write methods share part, so calls
 * for different drawings must not interleave. Each readAnchor clears and refills the same anchor
 * and offsets, and writeCNvPr adds hyperlinks to whichever DrawingState the last write call
 * stored.
 */
public class DrawingXml{
	/**
	 * Cell offsets of the anchor being read: colOff and rowOff of the from marker go into left and
	 * top, those of the to marker into right and bottom. Cleared at the start of each readAnchor
	 * and passed to placeAnchor by every builder.
	 */
	private Rect offsets=new Rect();
	/**
	 * Reused for every anchor read: readAnchor clears it, the markers fill its cells, and each
	 * builder adds the spans and flags before passing it to setAnchor.
	 */
	private ObjectAnchor anchor=new ObjectAnchor();
	private Workbook workbook;
	/**
	 * Set by writeDrawing and writeChartSheetDrawing. writeCNvPr adds hyperlink relationships to
	 * its drawingRels, so that method depends on one of those calls having run first.
	 */
	DrawingState part;
	/**
	 * Passed to ColorParser and DrawingTextImporter. Its sharedRels map collects user shape and
	 * chart style relationships in writeChartPart.
	 */
	protected PartNames uris;

public DrawingXml(PartNames partNames, Workbook book) {
	uris=partNames;
	workbook=book;
}
/**
 * Builds an empty model object and attaches it to the group or to the cell's objects. Type 3 gives
 * a PicShape with a blank ImagePart, type 4 a RecordBase that goes to the cell's objects whatever
 * group is, and type 1 an SpShape for shapeType 0, 1, 2, 3 or 19. Any other combination returns
 * null, and callers cast the result, so a new shape kind has to be added here first. The bounds
 * are cut to int; every shown caller passes 0, 0, 1, 1 and sets the real anchor afterwards.
 */
private CellModel createShape(Cell cell,RecordBase group,int type,int shapeType,
		 double left,double top,double width,double height) throws CellException{
	boolean fInGroup;
	fInGroup=(group!=null);
	ObjectModel objs = cell.getObjects();
	ObjectAnchor shapeclientAnchor=new ObjectAnchor();
	shapeclientAnchor.setBounds((int)left,(int)top,(int)width,(int)height);
	CellModel shape=null;
	switch (type){
		case 3: // picture
			PicShape pic = new PicShape(objs, shapeclientAnchor);
			ImagePart imagePart = new ImagePart(null, false);
			pic.setImage(imagePart);
			pic.initDefaults();
			if(fInGroup)group.addChild(pic);
			else objs.add(pic);
			shape=pic;
			break;
		case 4: // group
			RecordBase grpShape= new RecordBase(objs, shapeclientAnchor);
			objs.add(grpShape);
			shape = grpShape;
			break;
		case 1: // shape
			switch (shapeType){
				case 0 :
				case 1 :
				case 2 :
				case 3 :
				case 19 :
					SpShape sp = new SpShape(objs,shapeclientAnchor,(short)shapeType);
					sp.initialize();
					if(fInGroup)group.addChild(sp);
					else objs.add(sp);
					shape = sp;
					break;
				default :
					break;
			}
			break;
		default :
			break;
	}
	return shape;
}
/**
 * Resolves drawingName against xl/worksheets/, reads that part's relationships and walks the child
 * elements of the root. Any exception, including a NumberFormatException from a marker, is printed
 * and ends the read, so anchors after the failing one are not loaded.
 */
public void readDrawing(OpcPackage pkg,DrawingState part,Cell cell,String drawingName){
	String path=PathUtil.resolve("xl/worksheets/",drawingName);
	try {
		drawingName.lastIndexOf('/');
		String fileName=PathUtil.relsPath(path);
		Relationships rels=DrawingState.readRelationships(pkg,"/"+fileName);
		InputStream inputStream=pkg.getInputStream("/"+path);
		Document doc=XmlUtils.parseDocument(inputStream);
		Element root=doc.getDocumentElement();
		NodeList nodeList=root.getChildNodes();
		int length=nodeList.getLength();
		for (int i = 0; i < length; i++) {
			if(nodeList.item(i) instanceof Element){
				Element node=(Element)nodeList.item(i);
				String name=node.getLocalName();
				// Inside mc:AlternateContent the anchors sit two levels down, under Choice and
				// Fallback. Every element grandchild is therefore offered as an anchor, and both
				// branches are read when both hold anchors.
				if(name.equals("AlternateContent")){
					NodeList list=node.getChildNodes();
					int len=list.getLength();
					for (int j = 0; j < len; j++) {
						if(list.item(j) instanceof Element){
							Element el=(Element)list.item(j);
							NodeList nodes=el.getChildNodes();
							int l=nodes.getLength();
							for (int m = 0; m < l; m++) {
								if(nodes.item(m) instanceof Element)readAnchorElement(pkg,part, (Element)nodes.item(m), cell, rels);
							}
						}
					}
				}
				else{
					readAnchorElement(pkg,part, node, cell, rels);
				}
			}
		}

	} catch (Exception e) {
		e.printStackTrace();
	}
	
}
/**
 * Only twoCellAnchor, oneCellAnchor and absoluteAnchor are read, all through the same readAnchor;
 * elements with any other local name are ignored.
 */
public void readAnchorElement(OpcPackage pkg,DrawingState part,
		Element node,Cell cell,Relationships rels) throws CellException{
	String name=node.getLocalName();
	if(name.equals("twoCellAnchor"))readAnchor(pkg,part,node,cell,rels);
	else if(name.equals("oneCellAnchor"))readAnchor(pkg,part,node,cell,rels);
	else if(name.equals("absoluteAnchor"))readAnchor(pkg,part,node,cell,rels);
}
/**
 * Reads one anchor's children in document order. from and to fill the shared anchor and offsets,
 * pos followed by ext builds anchorRect for absolute anchors, and extent keeps cx in row and cy in
 * col. A pic, graphicFrame or handled AlternateContent child ends the loop once it is built, while
 * grpSp, sp and cxnSp let it continue. editAs is kept as anchorType and later mapped by
 * applyAnchorType.
 */
private void readAnchor(OpcPackage pkg,DrawingState part,Element node,Cell cell,Relationships rels) throws CellException{
	CellModel shape = null;
	String anchorType = XmlUtils.getAttribute(node,"editAs");
	// Clearing is needed because the same anchor and offsets serve every anchor in the drawing;
	// without it, the markers of the previous shape would remain in an anchor that has no from or
	// to.
	anchor.clear();
	offsets.clear();
	Cell2 extent=new Cell2();
	Rectangle2 anchorRect= new Rectangle2();
	Offset absOffset=null;
	NodeList list=node.getChildNodes();
	int length=list.getLength();
	for (int i = 0; i < length; i++) {
		if(list.item(i) instanceof Element){
			Element element=(Element)list.item(i);
			String name=element.getLocalName();
			int x,y;
			if(name.equals("from")){
				readFromMarker(anchor,offsets,element);
			}
			else if(name.equals("to")){
				readToMarker(anchor,offsets,element);
			}
			else if(name.equals("pos")){
				x= XmlUtils.getIntegerAttribute(element,"x");
				y= XmlUtils.getIntegerAttribute(element,"y");
				absOffset=new Offset(x,y);
			}
			else if(name.equals("ext")){
				extent.row= XmlUtils.getIntegerAttribute(element,"cx");
				extent.col= XmlUtils.getIntegerAttribute(element,"cy");
				// anchorRect is built only when pos has already been seen, so an ext that comes
				// before pos leaves it empty and no absolute rectangle is applied.
				if(absOffset!=null){
					anchorRect=new Rectangle2(absOffset.dx,absOffset.dy,
							absOffset.dx+extent.row,absOffset.dy+extent.col);
				}
			}
			else if(name.equals("pic")){
				PicShape p=(PicShape)createPicture(part,null,element,rels,extent,anchorType,cell);
				p.locked = true;
				break;
			}
			else if(name.equals("graphicFrame")){
				BookContext chart;
				chart =(BookContext)createChartFrame(part,null,element,rels,extent,anchorType,cell,false);
				// For an absolute anchor the layout turns the pos/ext rectangle into cells, and
				// fixedPosition true then makes editAsValue write the chart back as absolute. With
				// an empty anchorRect the chart keeps the settings from createChartFrame, which
				// are oneCell when ext is non-zero.
				if(!anchorRect.isEmpty()){
					try {
						chart.workbook.getLayout().anchorFromRect(anchor, anchorRect);

						if((extent.row!=0)&&(extent.col!=0)){
							double ratio= 0.00010498687664041995; // 1/9525: EMUs to pixels
							// For example, cx 952500 and cy 476250 give widthSpan 100 and
							// heightSpan 50.
							anchor.widthSpan= (long)(extent.row * ratio);
							anchor.heightSpan= (long)(extent.col * ratio);
							anchor.hasAnchor= true;
							anchor.fixedPosition= true;
						}
						chart.setAnchor(anchor);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
			}
			else if(name.equals("grpSp")){
				createGroup(part,cell,element,extent,rels);
			}
			else if(name.equals("sp") || name.equals("cxnSp")){
				readShape(cell,null,rels,element,extent, anchorType, false);
			}
			else if(name.equals("AlternateContent")){ // chartex or web extension
				// The Requires attribute names a prefix, and the namespace bound to that prefix is
				// read from an xmlns attribute on the Choice element itself. A namespace
				// containing chartex selects the chart path; one containing webextension marks a
				// web extension.
				boolean requiresChart2015=false;
				boolean requiresWebExtension=false;
				Element graphicFrame=null;
				Element choiceElement=XmlUtils.getChildElementByLocalName(element, "Choice");
				if(choiceElement!=null){
					if(XmlUtils.hasAttribute(choiceElement,"Requires")){
						String id=XmlUtils.getAttribute(choiceElement,"Requires");
						String nsID="xmlns:"+id;
						if(XmlUtils.hasAttribute(choiceElement,nsID)){
							String value=XmlUtils.getAttribute(choiceElement,nsID);
							if(value.indexOf("chartex")!=-1)requiresChart2015=true;
							else if(value.indexOf("webextension")!=-1) requiresWebExtension=true;
						}
					}
					graphicFrame=XmlUtils.getChildElementByLocalName(choiceElement, "graphicFrame");
				}
				// A chartex chart is built from the Choice graphicFrame with the webExtension flag
				// set, which makes createChartFrame keep the chart part's XML as text.
				if(requiresChart2015 && graphicFrame!=null){
					BookContext chart;
					chart =(BookContext)createChartFrame(part,null,graphicFrame,rels,extent,anchorType,cell,true);
					if(!anchorRect.isEmpty()){
						try {
							chart.workbook.getLayout().anchorFromRect(anchor, anchorRect);

							if((extent.row!=0)&&(extent.col!=0)){
								double ratio= 0.00010498687664041995;
								anchor.widthSpan= (long)(extent.row * ratio);
								anchor.heightSpan= (long)(extent.col * ratio);
								anchor.hasAnchor= true;
								anchor.fixedPosition= true;
							}
							chart.setAnchor(anchor);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					break;
				}
				else{
					// Any other AlternateContent, web extensions included, becomes a generic shape
					// that stores the whole AlternateContent element as raw XML. On write,
					// writeTextAnchor emits that XML again while rawXml is set, regenerateShapeXml
					// is off and the shape is not locked.
					shape = cell.addShape((short)1,0.0, 0.0, 1.0, 1.0).getShapeImpl();
					SpShape shapel=(SpShape)shape;
					shapel.workbook.placeAnchor(anchor, offsets);
					if((extent.row!=0)&&(extent.col!=0)){
						double ratio= 0.00010498687664041995;
						anchor.widthSpan= (long)(extent.row * ratio);
						anchor.heightSpan= (long)(extent.col * ratio);
						anchor.hasAnchor= true;
						anchor.fixedPosition= (false);
						anchor.attachTo(cell);
					}
					shapel.setAnchor(anchor);

					applyAnchorType(anchorType, shape);

					if (graphicFrame!=null){
						Element nvFrame = XmlUtils.getChildElementByLocalName(graphicFrame, "nvGraphicFramePr");
						if (nvFrame != null) {
							readNonVisualProps(shapel, nvFrame, rels);
						}

					}
					// For a web extension, the relationships referenced inside the raw XML are
					// saved on the shape so that writeDrawing can register them again under the
					// same ids.
					if(requiresWebExtension){
						readWebExtension(workbook,shape,element,rels);
					}
					StringWriter stringWriter = new StringWriter();
					try {
						Transformer trans=TransformerFactory.newInstance().newTransformer();
						DOMSource src =new DOMSource(element);
						StreamResult result=new StreamResult(stringWriter);
						trans.transform(src,result);
						String elementXML=stringWriter.toString();
						// The transformer output starts with an XML declaration. Keeping only the
						// text after the first ?> leaves just the element, which is later written
						// inside the drawing body.
						String resultXML = elementXML.substring(elementXML.indexOf("?>") +2/*length of "?>" */);
						shapel.setRawXml(resultXML);

					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				}
			}
		}
	}
}


/**
 * Copies the from marker's cell into the anchor and its offsets into left and top; readToMarker
 * does the same for the to cell, right and bottom.
 */
private void readFromMarker(ObjectAnchor anchor,Rect offsets,Element element){
	Point2 marker=new Point2();
	Point2 markerOffset=new Point2();
	readCellOffsets(marker,markerOffset,element);
	anchor.setFromColumn(marker.column);
	anchor.setFromRow(marker.row);
	offsets.left=markerOffset.column;
	offsets.top=markerOffset.row;
}
private void readToMarker(ObjectAnchor anchor,Rect offsets,Element element){
	Point2 marker=new Point2();
	Point2 markerOffset=new Point2();
	readCellOffsets(marker,markerOffset,element);
	anchor.setToColumn(marker.column);
	anchor.setToRow(marker.row);
	offsets.right=markerOffset.column;
	offsets.bottom=markerOffset.row;
}
/**
 * Looks the children up by the xdr-prefixed names. All four must be present with integer text;
 * otherwise parseInt throws a NumberFormatException, which reaches the catch in readDrawing.
 */
private void readCellOffsets(Point2 marker,Point2 markerOffset,Element element){
	marker.column =
		Integer.parseInt(XmlUtils.getTextValue(XmlUtils.getChildElement(element, "xdr:col")));
	markerOffset.column =
		Integer.parseInt(XmlUtils.getTextValue(XmlUtils.getChildElement(element, "xdr:colOff")));
	marker.row =
		Integer.parseInt(XmlUtils.getTextValue(XmlUtils.getChildElement(element, "xdr:row")));
	markerOffset.row =
		Integer.parseInt(XmlUtils.getTextValue(XmlUtils.getChildElement(element, "xdr:rowOff")));
}
/**
 * Creates the chart model, attaches it to the group or the cell, and sets the anchor spans and
 * placement as the other builders do; then it reads the frame's children. Here the webExtension
 * flag means a chartex chart: its part is parsed and serialized whole into chartXml, and its
 * relationships become the environment's imageRels. Otherwise ChartReader parses the chart part.
 * In both cases loadImageRels then loads the images the environment refers to.
 */
private CellModel createChartFrame(DrawingState part,RecordBase group,Element graphicFrame,
		Relationships rels,Cell2 extent,String anchorType,Cell cell,boolean webExtension) throws CellException{
	BookContext chart = new BookContext(cell,new ObjectAnchor());
	if(group!=null)group.addChild(chart);
	else cell.getObjects().add(chart);
	// Anchor errors are printed and reading continues, so a chart still gets its non-visual
	// properties and chart data when placement fails.
	try {

		chart.workbook.placeAnchor(anchor, offsets);
		if((extent.row!=0)&&(extent.col!=0)){
			double ratio= 0.00010498687664041995;
			anchor.widthSpan= (long)(extent.row * ratio);
			anchor.heightSpan= (long)(extent.col * ratio);
			anchor.hasAnchor= true;
			anchor.fixedPosition= (false);
			anchor.attachTo(cell);
		}

		chart.setAnchor(anchor);

		applyAnchorType(anchorType, chart);
	} catch (Exception e) {
		e.printStackTrace();
	}

	NodeList nodeList=graphicFrame.getChildNodes();
	int length=nodeList.getLength();
	for (int i = 0; i < length; i++) {
		if(nodeList.item(i) instanceof Element){
			Element element=(Element)nodeList.item(i);
			String name=element.getLocalName();
			if(name.equals("nvGraphicFramePr")){
				readNonVisualProps(chart, element, rels);
			}
			else if(name.equals("xfrm")){
				ShapeProps props=new ShapeProps(this);
				props.readXfrm(chart, element);
			}
			else if(name.equals("graphic")){
				Element graphicData=XmlUtils.getChildElementByLocalName(element, "graphicData");
				if(graphicData!=null){
					Element chartElement=XmlUtils.getChildElementByLocalName(graphicData, "chart");
					if(chartElement!=null){
						String relId = XmlUtils.getAttribute(chartElement, "r:id");
						// The target comes from the drawing relationship named by r:id. It is
						// resolved against xl/drawings/ for chartex and converted with
						// PartNames.toPartName for regular charts.
						String partId = rels.getRelationship(relId).getTarget();
						if(webExtension){ //chartex
							StringWriter stringWriter = new StringWriter();
							try {
								String partPath = PathUtil.resolve("xl/drawings/", partId);
								InputStream chartInput = part.pkg.getInputStream("/"+partPath);
								Document doc = XmlUtils.parseDocument(chartInput);
								Element root = doc.getDocumentElement();
								
								Transformer trans=TransformerFactory.newInstance().newTransformer();
								DOMSource src =new DOMSource(root);
								StreamResult result=new StreamResult(stringWriter);
								trans.transform(src,result);
								String elementXML=stringWriter.toString();
								// No ?> is stripped here, so chartXml still starts with the XML
								// declaration; writeChartPart writes it unchanged as the chart
								// part.
								chart.chartXml=elementXML;
								
								// relationships of the chart part, used to load its images
								String separatedPartName=PathUtil.relsPath("/"+partPath);
								Relationships imageRelationships = DrawingState.readRelationships(part.pkg,separatedPartName);
								
								chart.getEnvironment().imageRels=imageRelationships;
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						else{
							// parse separated xml
							ChartReader chartParser=new ChartReader();
							chartParser.readChart(part,chart, part.pkg, PartNames.toPartName(partId));
						}
						
						loadImageRels(part, chart.getEnvironment());
					}
				}
			}
		}
	}
	return chart;
}

/**
 * Fills chartEnv.images from the image relationships of the chart part (imageRels) and of its user
 * shapes (userShapeRels). User shape images get keys prefixed with UserShape, so both sets share
 * one map without id clashes, and addChartRels later looks them up with the same keys. Nothing is
 * loaded when a collection is null or empty.
 */
private void loadImageRels(DrawingState part,CellEnvironment chartEnv ){
	
	Relationships imagesRelations=chartEnv.imageRels;
	if(imagesRelations!=null&&imagesRelations.size()>0){
		List imageRelations=imagesRelations.getRelationshipsByType("http://schemas.openxmlformats.org/officeDocument/2006/relationships/image");
		loadImages(part, chartEnv, imageRelations, false);

		Hashtable images=imagesRelations.getRelationships();
		for( Iterator iter=images.keySet().iterator();iter.hasNext();){
			String key=(String)iter.next();
			Relationship imageRel=(Relationship)images.get(key);
			PartNames.resolve("xl/drawings", imageRel.getTarget());
		}
	}

	Relationships userShapeRels=chartEnv.userShapeRels;
	if(userShapeRels!=null && userShapeRels.size()>0){
		List userShapes=userShapeRels.getRelationshipsByType("http://schemas.openxmlformats.org/officeDocument/2006/relationships/image");
		loadImages(part, chartEnv, userShapes, true);

		Hashtable usershape=userShapeRels.getRelationships();
		for( Iterator iter=usershape.keySet().iterator();iter.hasNext();){
			String key=(String)iter.next();
			Relationship imageRel=(Relationship)usershape.get(key);
			PartNames.resolve("xl/drawings", imageRel.getTarget());
		}
	}
}

/**
 * Resolves each image relationship's target against xl/charts/ and reads its bytes from the
 * package. The resulting ImagePart is stored under the relationship id, for example rId2, or
 * UserShaperId2 for a user shape.
 */
private void loadImages(DrawingState part,CellEnvironment chartEnv,List imageRelations, boolean isUserShape){
	if(imageRelations.size() >0){
		for( Iterator iter2=imageRelations.iterator();iter2.hasNext();){
			Relationship imageRel2=(Relationship)iter2.next();
			String drawingPartName=PathUtil.resolve("xl/charts/", imageRel2.getTarget());
			
			byte[] imageData =part.readPartBytes(drawingPartName);
			ImagePart imagePart=new ImagePart(imageData);
			// The instance that intern returns is the one kept, and addChartRels later names the
			// image by that instance's index.
			imagePart= (ImagePart) workbook.imageStore.intern(imagePart);
			
			// EMF is detected only by the part name ending in emf.
			if(drawingPartName.endsWith("emf")==true)imagePart.setEmf(true);
			
			if(isUserShape) chartEnv.images.put("UserShape"+imageRel2.getId(), imagePart );
			else chartEnv.images.put(imageRel2.getId(), imagePart );
		}
	}
}
/**
 * Creates a picture through createShape, anchors it like the other builders and records the pic
 * element's macro attribute as label. nvPicPr then supplies id, name and lock flags, spPr the
 * transform and preset geometry, and blipFill the image bytes of the part named by the r:embed
 * relationship. A blipFill without an embed id removes the picture from the cell's objects again.
 */
private CellModel createPicture(DrawingState part,RecordBase group,Element pic,Relationships rels,
		Cell2 extent,String anchorType,Cell cell) throws CellException{
	PicShape shape=(PicShape)createShape(cell,group,3,-1,0.0, 0.0,1.0,1.0);
	String relId = null;
	try{
		shape.workbook.placeAnchor(anchor, offsets);
		if((extent.row!=0)&&(extent.col!=0)){
			double ratio= 0.00010498687664041995;
			anchor.widthSpan= (long)(extent.row * ratio);
			anchor.heightSpan= (long)(extent.col * ratio);
			anchor.hasAnchor= true;
			anchor.fixedPosition= (false);
			anchor.attachTo(cell);
		}

		shape.setAnchor(anchor);
		applyAnchorType(anchorType, shape);
		String label = XmlUtils.getAttribute(pic,"macro");
		if(label!=null)shape.label=label;

	} catch (Exception e) {
		e.printStackTrace();
	}

	NodeList nodeList=pic.getChildNodes();
	int length=nodeList.getLength();
	for (int i = 0; i < length; i++) {
		if(nodeList.item(i) instanceof Element){
			Element element=(Element)nodeList.item(i);
			String name=element.getLocalName();
			if(name.equals("nvPicPr")){
				readNonVisualProps(shape,element,rels);
			}
			else if(name.equals("spPr")){
				ShapeProps props = new ShapeProps(this);
				Element child = XmlUtils.getChildElementByLocalName(element, "xfrm");
				if (child != null)
					props.readXfrm(shape, child);
				child = XmlUtils.getChildElementByLocalName(element, "prstGeom");
				if (child != null)
					props.readPresetGeometry(shape, child);
			}
			else if(name.equals("blipFill")){
				Element blip=XmlUtils.getChildElementByLocalName(element, "blip");
				if(blip!=null){
					relId=XmlUtils.getAttributeNS(blip,"embed","http://schemas.openxmlformats.org/officeDocument/2006/relationships");
				}
				if(relId!=null){
					Relationship rel=rels.getRelationship(relId);
					String partId=rel.getTarget();
					try {
						String partPath= PathUtil.resolve("xl/drawings/", partId);
						InputStream imageStream = part.pkg.getInputStream("/"+partPath);
						// The buffer is sized from available(). The loop calls read until that
						// many bytes have arrived or read returns -1, and each read advances
						// offset by the bytes it delivered.
						int imageSize=imageStream.available();
						int count=0;
						byte[] image=new byte[imageSize];
						int remaining=imageSize;
						int offset=0;
						while((count<imageSize)&&((remaining=imageStream.read(image,offset,imageSize-offset))>=0)){
							count+=remaining;
							offset+=remaining;
						}
						imageStream.close();

						// The same array is given both to the shape and to its ImagePart.
						shape.setImageData(image);
						ImagePart imagePart=shape.getImage();
						imagePart.setData(image);
						if(partPath.endsWith("emf")==true)imagePart.setEmf(true);
					} catch (Exception e){
						e.printStackTrace();
					}
				}
				else{
					cell.getObjects().remove(shape);
				}
			}
		}
	}
	return shape;
}
/**
 * Maps editAs to a placement mode: oneCell gives MOVE, absolute gives MOVE_AND_SIZE, and twoCell
 * or any other non-null value gives NONE. A null anchorType leaves the placement untouched.
 * createGroup passes an empty string, so pictures and charts inside a group get NONE, while shapes
 * inside a group get null.
 */
void applyAnchorType(String anchorType, CellModel shape) throws CellException {
	if(anchorType!=null){
		Placement placement=(Placement)shape.getLinkedRef();
		Placement.Mode placementType=Placement.NONE;
		if(anchorType.equalsIgnoreCase("oneCell"))placementType=Placement.MOVE;
		else if(anchorType.equalsIgnoreCase("twoCell"))placementType=Placement.NONE;
		else if(anchorType.equalsIgnoreCase("absolute"))placementType=Placement.MOVE_AND_SIZE;
		placement.setMode(placementType);
		shape.setPlacement(placement);
	}

}
/**
 * Values returned by shapeType and compared with SpShape.status on write. They match the shapeType
 * cases that createShape turns into an SpShape, with 19 as the unresolved case.
 */
private static int SHAPE_RECT=0;
private static int SHAPE_ELLIPSE=1;
private static int SHAPE_LINE=2;
private static int SHAPE_TEXTBOX=3;
/**
 * Classifies an sp element. txBox="1" on cNvSpPr takes precedence and gives SHAPE_TEXTBOX;
 * otherwise the prst of prstGeom maps line, rect and ellipse case-insensitively. Anything else
 * returns 19: a rounded rectangle preset, for example, gives 19, and readShape then keeps that
 * shape only as raw XML.
 */
private int shapeType(Element shape) {
	Element nonVisProps
		= XmlUtils.getChildElement(shape, "xdr:nvSpPr");
	Element cNonVisProps = null;
	if (nonVisProps != null)
		cNonVisProps
		= XmlUtils.getChildElement(nonVisProps,"xdr:cNvSpPr");
	if ((cNonVisProps != null)
			&& (XmlUtils.hasAttribute(cNonVisProps,"txBox"))) {
		String val = XmlUtils.getAttribute(cNonVisProps,"txBox");
		if (val.equalsIgnoreCase("1"))
			return SHAPE_TEXTBOX;
	}
	Element props= XmlUtils.getChildElement(shape, "xdr:spPr");
	Element type = null;
	if (props != null)
		type= XmlUtils.getChildElement(props,"a:prstGeom");
	if ((type != null) && (XmlUtils.hasAttribute(type,"prst"))) {
		String val = XmlUtils.getAttribute(type,"prst");
		if (val.equalsIgnoreCase("line"))
			return SHAPE_LINE;
		else if (val.equalsIgnoreCase("rect"))
			return SHAPE_RECT;
		else if (val.equalsIgnoreCase("ellipse")) {
			return SHAPE_ELLIPSE;
		}
	}
	// not resolved
	return 19;
}
/**
 * Returns the cNvPr id of the first non-visual block that carries one, tried in the order nvSpPr,
 * nvCxnSpPr, nvGraphicFramePr, nvPicPr, nvGrpSpPr. Returns -1 when none of them does.
 */
private int findShapeId(Element shape) {
	int id = -1;
	Element nonVisProps;
	nonVisProps = XmlUtils.getChildElementByLocalName(shape, "nvSpPr");
	if ((id = readCNvPrId(nonVisProps)) != -1)
		return id;
	nonVisProps = XmlUtils.getChildElementByLocalName(shape, "nvCxnSpPr");
	if ((id = readCNvPrId(nonVisProps)) != -1)
		return id;
	nonVisProps = XmlUtils.getChildElementByLocalName(shape, "nvGraphicFramePr");
	if ((id = readCNvPrId(nonVisProps)) != -1)
		return id;
	nonVisProps = XmlUtils.getChildElementByLocalName(shape, "nvPicPr");
	if ((id = readCNvPrId(nonVisProps)) != -1)
		return id;
	nonVisProps = XmlUtils.getChildElementByLocalName(shape, "nvGrpSpPr");
	if ((id = readCNvPrId(nonVisProps)) != -1)
		return id;
	return id;
}
/**
 * Returns -1 for a null block, a missing cNvPr or a cNvPr without an id.
 */
private int readCNvPrId(Element element) {
	Element cNonVisProps = null;
	if (element != null)
		cNonVisProps = XmlUtils.getChildElementByLocalName(element, "cNvPr");
	if ((cNonVisProps != null)
			&& (XmlUtils.hasAttribute(cNonVisProps, "id"))) {
		return XmlUtils.getIntegerAttribute(cNonVisProps, "id");
	}
	return -1;
}
/**
 * Collects up to two relationships for a web extension: the webextensionref target from the Choice
 * branch, and the fallback picture's image from the Fallback branch, whose resolved name is also
 * added to the workbook's web extension images. A non-empty collection is copied into the shape's
 * snapshot. writeDrawing adds the snapshot back to the drawing relationships under the original
 * ids, so the r:id values in the stored raw XML still match.
 */
private void readWebExtension(Workbook book,CellModel shapeModel, Element element,Relationships rels) {
	Element choiceElement=null;
	Element fallbackElement=null;
	Relationships webExtensionRels=new Relationships();
	choiceElement=XmlUtils.getChildElementByLocalName(element, "Choice");
	if(choiceElement!=null){
		Element graphicFrame=XmlUtils.getChildElementByLocalName(choiceElement, "graphicFrame");
		if(graphicFrame!=null){
			Element graphic=XmlUtils.getChildElementByLocalName(graphicFrame, "graphic");
			if(graphic!=null){
				Element graphicData=XmlUtils.getChildElementByLocalName(graphic, "graphicData");
				if(graphicData!=null){
					Element webExtensionRef=XmlUtils.getChildElementByLocalName(graphicData, "webextensionref");
					if(webExtensionRef!=null){
						String id=XmlUtils.getAttribute(webExtensionRef, "r:id");
						Relationship webExtensionRel=rels.getRelationship(id);
						webExtensionRels.addRelationship(webExtensionRel);
					}
				}
			}
		}
	}
	fallbackElement=XmlUtils.getChildElementByLocalName(element, "Fallback");
	if(fallbackElement!=null){
		Element pic=XmlUtils.getChildElementByLocalName(fallbackElement, "pic");
		if(pic!=null){
			Element blipFill=XmlUtils.getChildElementByLocalName(pic, "blipFill");
			if(blipFill!=null){
				Element blip=XmlUtils.getChildElementByLocalName(blipFill, "blip");
				if(blip!=null){
					String id=XmlUtils.getAttributeNS(blip,"embed","http://schemas.openxmlformats.org/officeDocument/2006/relationships");
					Relationship imageRel=rels.getRelationship(id);
					String imageName=PartNames.resolve("xl/drawings",imageRel.getTarget());
					book.getWebExtensionImages().add(imageName);
					webExtensionRels.addRelationship(imageRel);
				}
			}
		}
	}

	if(webExtensionRels!=null&&webExtensionRels.size()>0){
		shapeModel.snapshot=new Relationships(webExtensionRels);
	}

}
/**
 * Creates the group, anchors it like a single shape, then builds each child with the group as
 * parent. The children reuse the anchor and offsets read for the group; pictures and charts also
 * get the outer extent, while sp and cxnSp get a fresh Cell2. A nested AlternateContent is only
 * reported on standard output.
 */
private CellModel createGroup(DrawingState part,Cell cell,
		Element grpSp,Cell2 extent,Relationships rels) throws CellException {
	RecordBase group=(RecordBase)createShape(cell,null,4,-1,0.0, 0.0,1.0,1.0);
	group.locked=(true);
	group.workbook.placeAnchor(anchor, offsets);
	if((extent.row!=0)&&(extent.col!=0)){
		double ratio= 0.00010498687664041995;
		anchor.widthSpan= (long)(extent.row * ratio);
		anchor.heightSpan= (long)(extent.col * ratio);
		anchor.hasAnchor= true;
		anchor.fixedPosition= (false);
		anchor.attachTo(cell);
	}
	group.setAnchor(anchor);
	NodeList nodeList=grpSp.getChildNodes();
	int length=nodeList.getLength();
	for (int i = 0; i < length; i++) {
		if(nodeList.item(i) instanceof Element){
			Element element=(Element)nodeList.item(i);
			String name=element.getLocalName();
			if(name.equals("nvGrpSpPr")){
				readNonVisualProps(group, element, rels);
			}
			else if(name.equals("grpSpPr")){
				Element xfrm=XmlUtils.getChildElementByLocalName(element, "xfrm");
				if(xfrm!=null){
					ShapeProps shapeProps = new ShapeProps(this);
					shapeProps.readXfrm(group, xfrm);
				}
			}
			else if(name.equals("pic")){
				PicShape p=(PicShape)createPicture(part,group,element,rels,extent,"",cell);
				p.locked = true;
			}
			else if(name.equals("graphicFrame")){
				BookContext chart =(BookContext)createChartFrame(part,group,element,rels,extent,"",cell,false);
			}
			else if(name.equals("sp")|| name.equals("cxnSp")){
				readShape(cell, group, rels, element, new Cell2(), null, true);
			}
			else if(name.equals("AlternateContent")){
				System.out.println("Grp - AlternateContent");
			}
		}
	}
	return group;
}
/**
 * Creates an SpShape of the classified type, anchors it and keeps the whole element as raw XML.
 * Only rect, ellipse, line and text box shapes have their properties read into the model and are
 * marked locked; the other types keep only their shape id and are written back from the raw XML.
 */
private void readShape(Cell cell,RecordBase parent,
					Relationships rels,Element shape,Cell2 extent, 
					String anchorType, boolean fInsideGroup) throws CellException {
	int type = shapeType(shape);
	CellModel shapeModel=createShape(cell, parent, 1,
									type,0.0,0.0,1.0,1.0);
	SpShape shapel=(SpShape)shapeModel;
	shapel.workbook.placeAnchor(anchor, offsets);
	if((extent.row!=0)&&(extent.col!=0)){
		double ratio= 0.00010498687664041995;
		anchor.widthSpan= (long)(extent.row * ratio);
		anchor.heightSpan= (long)(extent.col * ratio);
		anchor.hasAnchor= true;
		anchor.fixedPosition= (false);
		anchor.attachTo(cell);
	}

	shapel.setAnchor(anchor);

	applyAnchorType(anchorType, shapeModel);

	StringWriter stringWriter = new StringWriter();
	try {
		Transformer trans=TransformerFactory.newInstance().newTransformer();
		DOMSource src =new DOMSource(shape);
		StreamResult result=new StreamResult(stringWriter);
		trans.transform(src,result);
		String elementXML=stringWriter.toString();
		String resultXML = elementXML.substring(elementXML.indexOf("?>") +2/*length of "?>" */);
		shapel.setRawXml(resultXML);

	} catch (Exception e) {
		e.printStackTrace();
	}

	if((type != SHAPE_RECT) && 
		(type != SHAPE_ELLIPSE) && 
		(type != SHAPE_LINE) &&
		(type != SHAPE_TEXTBOX)){
		// locked is a Boolean, so both null and false count as unlocked here.
		if(!((shapeModel.locked != null)&&(shapeModel.locked)))
			shapeModel.setShapeId(findShapeId(shape));
	}
	else{
		readShapeProps(shapeModel, shape, rels);
		// locked true makes the write path rebuild the sp element from the model instead of
		// reusing the raw XML.
		shapeModel.locked = (true);
	}
}

/**
 * Copies macro into label and textlink into formula, then reads the non-visual properties, spPr
 * and txBody.
 */
private void readShapeProps(CellModel modelShape, Element shape,
		Relationships rels) {
	String label = XmlUtils.getAttribute(shape,"macro");
	if(label!=null)modelShape.label=label;

	String formula = XmlUtils.getAttribute(shape,"textlink");
	if(formula!=null)modelShape.formula=formula;
	NodeList nodeList=shape.getChildNodes();
	int length=nodeList.getLength();
	for (int i = 0; i < length; i++) {
		if(nodeList.item(i) instanceof Element){
			Element element=(Element)nodeList.item(i);
			String name=element.getLocalName();
			if((name.equals("nvSpPr"))||
				(name.equals("nvCxnSpPr"))){
				readNonVisualProps(modelShape, element, rels);
			}
			else if(name.equals("spPr")){
				readShapeProperties(modelShape, element);
			}
			else if(name.equals("txBody")){
				readTextBody(modelShape, element);
			}
		}
	}
}
/**
 * Creates the shape's note and fills its rich text from txBody; writeShape writes the text back
 * only when hasNote reports a note.
 */
private void readTextBody(CellModel modelShape, Element element) {
	modelShape.createNote();
	RichText text=modelShape.note.getTextStyle();
	DrawingTextImporter reader=new DrawingTextImporter(workbook,uris);
				reader.importRichText(text, element, null);
}
private void readNonVisualProps(CellModel modelShape, Element element, Relationships rels) {
	NodeList nodeList=element.getChildNodes();
	int length=nodeList.getLength();
	for (int i = 0; i < length; i++) {
		if(nodeList.item(i) instanceof Element){
			Element node=(Element)nodeList.item(i);
			String name=node.getLocalName();
			if(name.equals("cNvPr")){
				readCNvPr(modelShape, node, rels);
			}
			else if(name.equals("cNvSpPr"))readCNvProps(modelShape, node);
			else if(name.equals("cNvGrpSpPr"))readCNvProps(modelShape, node);
			else if(name.equals("cNvCxnSpPr"))readCNvProps(modelShape, node);
			else if(name.equals("cNvPicPr"))readCNvPicPr(modelShape, node);
			else if(name.equals("cNvGraphicFramePr"))readCNvGraphicFramePr(modelShape, node);
		}
	}
}
private void readCNvPr(CellModel modelShape, Element node, Relationships rels) {
	CellModel.CellProps props=modelShape.newProps();
	if (XmlUtils.hasAttribute(node, "id")) {
		props.setPrecision(XmlUtils.getIntegerAttribute(node, "id"));
	}
	String name=null;
	if (XmlUtils.hasAttribute(node, "name")) {
		name = XmlUtils.getAttribute(node, "name");
		props.setTitle(name);
	}

	if (XmlUtils.hasAttribute(node, "hidden")) {
		// The hidden flag is kept in printable; writeCNvPr writes hidden="1" again when it is
		// true.
		modelShape.printable =
				(XmlUtils.getBooleanAttribute(node, "hidden"));
	}
	if (XmlUtils.hasAttribute(node, "descr")) {
		modelShape.sourceText= XmlUtils.getAttribute(node, "descr");
	}

	String tooltip = null;
	// hyperlinks
	Element hlinkClick= XmlUtils.getChildElement(node,"a:hlinkClick");
	if(hlinkClick != null) {
		String rid= XmlUtils.getAttributeNS(hlinkClick, "id","http://schemas.openxmlformats.org/officeDocument/2006/relationships");
		tooltip= XmlUtils.getAttribute(hlinkClick, "tooltip");
		String url= rels.getRelationship(rid).getTarget();
		int revision = -1;
		if(url.startsWith("#")){
			url= url.substring(1);
			revision=0;
		}else if(url.startsWith("file:///")){
			String filePath= url.substring("file:///".length());
			if(filePath.contains(":\\"))url= filePath;
			revision= 3;
		}else if(url.startsWith("mailto:")|| url.indexOf("://")>=0){
			revision= 1;
		}else{
			revision= 4;
		}
		modelShape.tooltip= url;
		modelShape.revision= revision;
		modelShape.text= tooltip;
	}
}

private void readCNvProps(CellModel modelShape, Element node) {
	// nothing to read
}
/**
 * preferRelativeResize and noChangeAspect are copied only when present. An extLst under cNvPicPr
 * is stored as raw XML so that writeCNvPicPr can emit it unchanged.
 */
private void readCNvPicPr(CellModel modelShape, Element node) {
	PicShape pic=(PicShape)modelShape;
	PicShape.PicProps props=pic.getPicProps();
	if (XmlUtils.hasAttribute(node, "preferRelativeResize")){
		props.setPreferRelativeResize(XmlUtils.getBooleanAttribute(node,"preferRelativeResize"));
	}
	Element element = XmlUtils.getChildElementByLocalName(node, "picLocks");
	if (element != null
			&& XmlUtils.hasAttribute(element, "noChangeAspect")) {
		props.setNoChangeAspect(XmlUtils.getBooleanAttribute(element, "noChangeAspect"));
	}
	Element lstElement=XmlUtils.getChildElementByLocalName(node, "extLst");
	if(lstElement!=null){
		StringWriter stringWriter = new StringWriter();
		try {
			Transformer trans=TransformerFactory.newInstance().newTransformer();
			DOMSource src =new DOMSource(lstElement);
			StreamResult result=new StreamResult(stringWriter);
			trans.transform(src,result);
			String elementXML=stringWriter.toString();
			String resultXML = elementXML.substring(elementXML.indexOf("?>") +2/*length of "?>" */);
			pic.extLst=(resultXML);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
/**
 * Only chart models record noGrp; for any other model this element is ignored.
 */
private void readCNvGraphicFramePr(CellModel modelShape, Element element) {
	if(modelShape instanceof BookContext){
		BookContext chart=(BookContext)modelShape;
		Element locks = XmlUtils.getChildElementByLocalName(element, "graphicFrameLocks");
		if (locks != null && XmlUtils.hasAttribute(locks, "noGrp")) {
			chart.noGroup=XmlUtils.getBooleanAttribute(locks, "noGrp");
		}
	}
}
private void readShapeProperties(CellModel shape, Element element) {
	ShapeProps props = new ShapeProps(this);
	props.readShapeProperties(shape, element);
}
/**
 * Parses a DrawingML color and returns its RGB. An alpha transform becomes transparency on new
 * props; alpha counts in thousandths of a percent, so alpha 25000 gives 1 - 0.25 = 0.75. An alpha
 * of 0 sets no transparency.
 */
public int readColorAlpha(CellModel shape, Element element) {
	CellModel.CellProps props=shape.newProps();
	ColorParser parser=new ColorParser();
	TransformColor color=parser.parse(element, uris,workbook);
	int rgb=color.getRgb();
	if(color.transforms.containsKey(ColorTransform.alpha)){
		int value=(Integer)color.transforms.get(ColorTransform.alpha);
		if(value!=0){
			props.setTransparency((double)(1.0 - value/100000.0));
		}
	}
	return rgb;
}
/**
 * Writes the worksheet's drawing part. The part name comes from drawingNames, keyed by
 * drawingCounter as a string such as "1". The XML is built in memory and written as UTF-8 only
 * once every anchor is done. flushChartParts must run after the body, because writeChartPart only
 * queues chart XML; writeDrawingRels comes last, once every image, hyperlink and chart id has been
 * allocated.
 */
public void writeDrawing(OpcPackage opc,DrawingState part,Cell cell) throws IOException, CellException {
	this.part=part;
	String drawingName = (String)part.drawingNames.get(
								String.valueOf(part.drawingCounter));
	String contentType="application/vnd.openxmlformats-officedocument.drawing+xml";
	OutputStream os = opc.createPart(drawingName, contentType);

	StringWriter stringWriter = new StringWriter();
	XmlWriter grant = new XmlWriter(stringWriter);

	// document preamble
	grant.writeRaw("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>");
	grant.startElement("xdr:wsDr");
	grant.attribute("xmlns:xdr", 
				"http://schemas.openxmlformats.org/drawingml/2006/spreadsheetDrawing");
	grant.attribute("xmlns:a",
				"http://schemas.openxmlformats.org/drawingml/2006/main");
	grant.attribute("xmlns:r", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");

	ObjectModel objs = cell.getObjects();
	int count= objs.count();
	for(int i= 0; i < count; i++) {
		CellModel cellShape= objs.get(i);
		// Relationships kept from read web extensions are copied under their original ids before
		// any shape is written. This puts the r:id values inside their raw XML into part.drawingRels
		// before any new id is allocated.
		Relationships rels= cellShape.snapshot;
		if(rels != null){
			if( rels.size() > 0 ){
				Iterator iterator= rels.keyIterator();
				while(iterator.hasNext()){
					String key = (String)iterator.next();
						Relationship value = rels.getRelationship(key);
						part.drawingRels.addWithId(value.getId(),new Relationship(value));
				}
			}
		}
	}

	// Each top-level object becomes one anchor, chosen by its class. For an SpShape, status 4 is
	// skipped and locked shapes are rebuilt from the model. Unlocked shapes reuse their raw XML
	// unless regenerateShapeXml is on; in that case only the four basic types are rebuilt and
	// other types write nothing.
	for(int i= 0; i < count; i++) {
		CellModel cellShape= objs.get(i);
		if(cellShape.isVisible())continue;
		if (cellShape instanceof SpShape){
			if(cellShape.status!=4)
	    {
				SpShape shp = (SpShape)cellShape;
				short type = shp.status;
				String macro = shp.getRawXml();
				Boolean locked = shp.locked;
	    	if(locked != null && locked)
		{
	    		writeShapeAnchor(cellShape, grant);
				}
	    	else
		{
		    if((macro != null) && (!workbook.regenerateShapeXml)) 
		    	writeTextAnchor(cellShape, grant, macro);
			else                                   
			{
			if(type== SHAPE_RECT || 
				type == SHAPE_ELLIPSE || 
				type == SHAPE_LINE || 
				type == SHAPE_TEXTBOX)
			writeShapeAnchor(cellShape, grant);
				}
	    }
	    }
		}
		else if (cellShape instanceof RecordBase)
			writeGroupAnchor(
				(RecordBase)cellShape,
				grant,
				part);
		else if (cellShape instanceof PicShape)
			writePictureAnchor(
				(PicShape)cellShape,
				grant,
				part);
		else if (cellShape instanceof BookContext)
			writeChartAnchor(
				(BookContext)cellShape,grant,part);
	}
	grant.endElement();

	String document = stringWriter.toString();
	byte[] bytes = document.getBytes("UTF-8");
	os.write(bytes);
	flushChartParts(part);
	part.writeDrawingRels();
}
/**
 * Writes a group as a twoCellAnchor whose body is the grpSp. A nested group reached from
 * writeGroupContents gets a full anchor of its own.
 */
private void writeGroupAnchor(RecordBase grpShape,XmlWriter grant,DrawingState part){
	grant.startElement("xdr:twoCellAnchor");
	String value= editAsValue(grpShape);
	grant.attributeWithDefault("editAs",value,"twoCell");
	writeAnchorFromTo(grpShape, grant);
	writeGroupContents(grpShape,grant,part);

	writeClientData(grpShape, grant);

	grant.endElement();
}
/**
 * Writes the group's non-visual and transform properties, then each child under the same rules as
 * writeDrawing but without an anchor per child. Shapes become sp or raw XML, pictures become pic,
 * and charts become graphicFrame after their chart part is queued.
 */
private void writeGroupContents(RecordBase grpShape,XmlWriter grant,DrawingState part){
	int count =grpShape.childCount();

	grant.startElement("xdr:grpSp");

	writeNvGrpSpPr(grpShape, grant);
	writeGrpSpPr(grpShape, grant);

	for (int i= 0; i < count; i++) {
		CellModel cellShape = grpShape.getChild(i);
		if (cellShape.isVisible()) continue;

		if (cellShape instanceof SpShape){
			if(cellShape.status== 4) continue;
			SpShape shp=(SpShape)cellShape;
			short type= shp.status;
			String macro= shp.getRawXml();
			Boolean locked= shp.locked;
			if(locked!=null&&locked) {
				writeShape(cellShape, grant);
			}
			else{
				// Inside a group, the raw XML is written bare with no anchor around it, since the
				// group's anchor covers it.
				if(macro != null&& !workbook.regenerateShapeXml) grant.writeRaw(macro);
				else {
					 if(type == SHAPE_RECT|| type== SHAPE_ELLIPSE|| 
						 type == SHAPE_LINE|| type== SHAPE_TEXTBOX)
					 writeShape(cellShape, grant);
				}
			}

		}
		if (cellShape instanceof RecordBase)
			writeGroupAnchor(
				(RecordBase)cellShape,
				grant,
				part);
		else if (cellShape instanceof PicShape)
			writePicture((PicShape)cellShape,grant,part);
		else if (cellShape instanceof BookContext){
			String chartFileName=writeChartPart(part,(BookContext)cellShape);
			writeGraphicFrame(grant, (BookContext)cellShape,chartFileName,part);
		}
	}
	grant.endElement();
}
private void writeShapeAnchor(CellModel shape,XmlWriter grant){
	grant.startElement("xdr:twoCellAnchor");
	String value= editAsValue(shape);
	grant.attributeWithDefault("editAs",value,"twoCell");
	writeAnchorFromTo(shape,grant);
	writeShape(shape,grant);
	writeClientData(shape, grant);
	grant.endElement();
}
/**
 * macro and textlink are always written, as empty strings when the model has none; the text body
 * follows only when a note exists.
 */
private void writeShape(CellModel shape,XmlWriter grant) {
	String macro = shape.label;
	String formula = shape.formula;
	grant.startElement("xdr:sp");
	grant.attribute("macro", macro==null?"":macro);
	grant.attribute("textlink", formula==null?"":formula);
	writeNvSpPr(shape, grant);
	writeSpPr(shape, grant);
	if (shape.hasNote())
			writeTextBodyProps(shape, grant);
	grant.endElement();
}
/**
 * Used for shapes kept as raw XML, including the whole AlternateContent of a web extension; only
 * the anchor markers and clientData are rebuilt around it.
 */
private void writeTextAnchor(CellModel shape,XmlWriter grant,String textBox){
	grant.startElement("xdr:twoCellAnchor");
	String value= editAsValue(shape);
	grant.attributeWithDefault("editAs",value,"twoCell");
	writeAnchorFromTo(shape,grant);
	// raw shape xml as it was read
	grant.writeRaw(textBox);
	writeClientData(shape, grant);
	grant.endElement();
}
/**
 * Derives editAs from the anchor flags rather than from the value read: hasAnchor with
 * fixedPosition gives absolute, hasAnchor alone gives oneCell, and anything else gives twoCell.
 * For example, an anchor read with a non-zero ext ends with hasAnchor true and fixedPosition
 * false, so it is written as oneCell.
 */
private String editAsValue(CellModel shape) {
	String fixedMode= "twoCell";
	ObjectAnchor  anchor_= (ObjectAnchor)shape.getContent();
	if (anchor_!= null){
		if (anchor_.fixedPosition && anchor_.hasAnchor) {
			fixedMode= "absolute";
		}
		else if (!anchor_.fixedPosition && anchor_.hasAnchor) {
			fixedMode= "oneCell";
		}
	}
	return fixedMode;
}
private void writePictureAnchor(PicShape shape,XmlWriter grant,DrawingState part){
	grant.startElement("xdr:twoCellAnchor");
	String value=editAsValue(shape);
	grant.attributeWithDefault("editAs",value,"twoCell");
	writeAnchorFromTo(shape,grant);
	writePicture(shape, grant, part);

	writeClientData(shape, grant);
	grant.endElement();
}
private void writePicture(PicShape shape,XmlWriter grant,DrawingState part) {
	writePicBody(shape,grant,
		addImageRel(part, shape));
}
/**
 * Returns the drawing relationship id for the picture's image, whose target is
 * part.imageName(image.index) with a leading slash. An existing relationship with that target is
 * reused, so two pictures showing the same ImagePart share one id; otherwise nextId supplies a new
 * id.
 */
private String addImageRel(DrawingState part, PicShape shape) {
	String rid=null;
	ImagePart image = shape.getImage();
	Relationships rels= part.drawingRels;
	Relationship rel;
	String fileName='/' + part.imageName(image.index);
	rid= rels.getIdForTarget(fileName);
	if(rid==null){
		rid = rels.nextId();
				rel = new Relationship(fileName,
						"http://schemas.openxmlformats.org/officeDocument/2006/relationships/image");
		rels.addWithId(rid, rel);
	}
	return rid;
}
/**
 * fillAnchor turns the model anchor back into cells and offsets. The offsets go into a new Rect
 * rather than the shared offsets field, so writing leaves the read state alone.
 */
protected void writeAnchorFromTo(CellModel shape, XmlWriter grant) {
	ObjectAnchor clientAnchor= (ObjectAnchor)shape.getContentRef();
	Rect offsets=new Rect();
	shape.workbook.fillAnchor(clientAnchor,offsets);
	writeFrom(clientAnchor,offsets,grant);
	writeTo(clientAnchor,offsets,grant);
}
private void writeFrom(ObjectAnchor clientAnchor,Rect offsets, XmlWriter grant) {
	grant.startElement("xdr:from");
	grant.textElement("xdr:col", String.valueOf(clientAnchor.getFromColumn()));
	grant.textElement("xdr:colOff", String.valueOf(offsets.left));
	grant.textElement("xdr:row", String.valueOf(clientAnchor.getFromRow()));
	grant.textElement("xdr:rowOff", String.valueOf(offsets.top));
	grant.endElement();
}
private void writeTo(ObjectAnchor clientAnchor,Rect offsets, XmlWriter grant) {
	grant.startElement("xdr:to");
	grant.textElement("xdr:col", String.valueOf(clientAnchor.getToColumn()));
	grant.textElement("xdr:colOff", String.valueOf(offsets.right));
	grant.textElement("xdr:row", String.valueOf(clientAnchor.getToRow()));
	grant.textElement("xdr:rowOff", String.valueOf(offsets.bottom));
	grant.endElement();
}
private void writeNvSpPr(CellModel shape, XmlWriter grant) {
	grant.startElement("xdr:nvSpPr");
	writeCNvPr(shape, grant);
	writeCNvSpPr(shape, grant);
	grant.endElement();
}
private void writeNvGrpSpPr(CellModel shape,XmlWriter grant) {
	grant.startElement("xdr:nvGrpSpPr");
	writeCNvPr(shape, grant);
	writeCNvGrpSpPr(shape, grant);
	grant.endElement();
}
private void writeNvPicPr(CellModel shape,XmlWriter grant) {
	grant.startElement("xdr:nvPicPr");
	writeCNvPr(shape, grant);
	writeCNvPicPr(shape, grant);
	grant.endElement();
}
/**
 * Writes id and escaped name, hidden when printable is true, descr when it is not empty, and a
 * hyperlink when tooltip holds a target. The hyperlink needs this.part to be set, because each
 * call adds a new relationship to its drawingRels.
 */
private void writeCNvPr(CellModel shape, XmlWriter grant) {
	grant.startElement("xdr:cNvPr");
	grant.attribute("id", shape.getIntValue());
	String name=XmlText.escape(shape.getValueText());
	grant.attribute("name", name);

	if(shape.printable!=null&&shape.printable)grant.attribute("hidden", "1");
	if((shape.sourceText!=null)&&(shape.sourceText.length()>0)){
		grant.attribute("descr", XmlText.escape(shape.sourceText));
	}
	String tooltip=shape.tooltip;
	if(tooltip != null && (tooltip.length() > 0)){
		String href=shape.text;
		int refType = shape.revision;
		String ref=tooltip;
		// local file paths get a file URI
		if(((refType==3)||(refType==4))&&!ref.startsWith("..")&&ref.contains(":\\")||refType==5){
			ref="file:///"+ref;
		}
		ref= ref!=null ?ref.replaceAll(" ", "%20"):null;

		// Only revision 0 is a link within the document: it keeps or regains its # prefix and is
		// not marked external. Sheet2!A1, read from #Sheet2!A1, is therefore written as #Sheet2!A1
		// again.
		boolean external= (refType != 0);
		if(!external) {
			ref= ref.startsWith("#") ? ref : "#" + ref;
		}
		Relationship rel= new Relationship(ref,
				"http://schemas.openxmlformats.org/officeDocument/2006/relationships/hyperlink", external);
		String id= part.drawingRels.addRelationship(rel);

		grant.startElement("a:hlinkClick");
			grant.attribute("xmlns:r", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");
			grant.attribute("r:id", id);
			if(href != null){
				grant.attribute("tooltip", XmlText.escape(href));
			}
		grant.endElement();
	}
	grant.endElement();
}
private void writeCNvSpPr(CellModel shape, XmlWriter grant) {
	grant.startElement("xdr:cNvSpPr");
	// Status 3 equals SHAPE_TEXTBOX, so text boxes get txBox="1" again, which shapeType recognises
	// on the next read.
	if (shape.status == 3)
		grant.attribute("txBox", "1");
	grant.endElement();
}

private void writeCNvGrpSpPr(CellModel shape, XmlWriter grant) {
	grant.startElement("xdr:cNvGrpSpPr");
	grant.endElement();
}
/**
 * preferRelativeResize is written only when false, and picLocks only when noChangeAspect is true;
 * a stored extLst follows as raw XML.
 */
private void writeCNvPicPr(CellModel shape, XmlWriter grant) {
	PicShape pic=(PicShape)shape;
	PicShape.PicProps props=pic.getPicProps();
	boolean preferRelativeResize=props.isPreferRelativeResize();
	boolean noChangeAspect=props.isNoChangeAspect();

	grant.startElement("xdr:cNvPicPr");
	if(!preferRelativeResize)grant.attribute("preferRelativeResize",false);
	if(noChangeAspect==true){
		grant.startElement("a:picLocks");

		grant.attribute("noChangeAspect",true);
		grant.endElement();
	}
	String lst=pic.extLst;
	if(lst!=null){
		grant.writeRawXml(lst,true);
	}
	grant.endElement();
}
private void writeSpPr(CellModel shape, XmlWriter grant) {
	ShapeProps shapeProps= new ShapeProps(this);
	grant.startElement("xdr:spPr");
	shapeProps.writeShapeProperties(shape, grant);
	grant.endElement();
}

private void writeGrpSpPr(CellModel shape, XmlWriter grant) {
	ShapeProps shapeProps= new ShapeProps(this);
	grant.startElement("xdr:grpSpPr");
	shapeProps.writeXfrm(shape, grant);
	grant.endElement();
}
/**
 * Pictures write only the transform and preset geometry, whereas shapes send their full spPr
 * through writeShapeProperties.
 */
private void writePicSpPr(CellModel shape, XmlWriter grant) {
	ShapeProps shapeProps= new ShapeProps(this);
	grant.startElement("xdr:spPr");
	shapeProps.writeXfrm(shape, grant);
	shapeProps.writePresetGeometry(shape, grant);
	grant.endElement();
}
private void writeTextBodyProps(CellModel shape,XmlWriter grant) {
	RichText note=shape.note.getTextStyle();
	TextBodyWriter writer = new TextBodyWriter(workbook,this);
	writer.writeTxBody(note, grant);
}
private void writeClientData(CellModel shape,XmlWriter grant){
	grant.startElement("xdr:clientData");
	grant.endElement();
}
/**
 * Unlike writeShape, macro and textlink appear only when non-empty. The children follow in the
 * order nvPicPr, blipFill, spPr.
 */
private void writePicBody(CellModel shape,XmlWriter grant,String rid) {
	String macro= shape.label;
	String formula= shape.formula;

	grant.startElement("xdr:pic");
	if((macro != null) && (macro.length() > 0))
		grant.attribute("macro", macro);
	if((formula != null) && (formula.length() > 0))
		grant.attribute("textlink", formula);

	writeNvPicPr(shape, grant);
	writeBlipFill(shape, grant, rid);
	writePicSpPr(shape, grant);
	grant.endElement();
}
/**
 * The image is referenced by the id from addImageRel and stretched to fill the frame.
 */
private void writeBlipFill(CellModel shape,XmlWriter grant,String rid) {
	grant.startElement("xdr:blipFill");
		grant.startElement("a:blip");
			grant.attribute("xmlns:r", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");
			grant.attribute("r:embed", rid);
		grant.endElement();
		grant.startElement("a:stretch");
			grant.startElement("a:fillRect");
			grant.endElement();
		grant.endElement();
	grant.endElement();
}
private void writeChartAnchor(BookContext shape,XmlWriter grant,DrawingState part){
	grant.startElement("xdr:twoCellAnchor");
	String value= editAsValue(shape);
	grant.attributeWithDefault("editAs",value,"twoCell");
	writeAnchorFromTo((CellModel)shape, grant);
	String chartFileId=writeChartPart(part,shape);
	writeGraphicFrame(grant, shape, chartFileId,part);
	writeClientData(shape, grant);
	grant.endElement();
}
/**
 * Writes a chart sheet's drawing: one absolute anchor holding the sheet's chart, then the same
 * chart flush and relationship writing as writeDrawing. The root declares no r prefix; writeCNvPr
 * and writeGraphicData declare it on the elements that use it.
 */
public void writeChartSheetDrawing(OpcPackage opc,DrawingState part,Cell cell) throws IOException, CellException {
	this.part=part;
	String drawingName = (String)part.drawingNames.get(
								String.valueOf(part.drawingCounter));
	String contentType="application/vnd.openxmlformats-officedocument.drawing+xml";
	OutputStream os = opc.createPart(drawingName, contentType);

	StringWriter stringWriter = new StringWriter();
	XmlWriter grant = new XmlWriter(stringWriter);

	// document preamble
	grant.writeRaw("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>");
	grant.startElement("xdr:wsDr");
	grant.attribute("xmlns:xdr", 
				"http://schemas.openxmlformats.org/drawingml/2006/spreadsheetDrawing");
	grant.attribute("xmlns:a",
				"http://schemas.openxmlformats.org/drawingml/2006/main");

	writeAbsoluteChartAnchor(grant, cell.getChart(),part);
	grant.endElement();

	String document = stringWriter.toString();
	byte[] bytes = document.getBytes("UTF-8");
	os.write(bytes);
	flushChartParts(part);
	part.writeDrawingRels();
}
/**
 * Places the chart at offset 0,0 with a fixed extent, queues its chart part and writes the frame.
 */
public void writeAbsoluteChartAnchor(XmlWriter grant,BookContext shape,DrawingState part){
	grant.startElement("xdr:absoluteAnchor");
	grant.startElement("xdr:pos");
	grant.attribute("x", String.valueOf(0));
	grant.attribute("y", String.valueOf(0));
	grant.endElement();

	grant.startElement("xdr:ext");
	grant.attribute("cx","8670192");
	grant.attribute("cy", "6293013");
	grant.endElement();

	String chartFileId=writeChartPart(part,shape);
	writeGraphicFrame(grant, shape, chartFileId,part);
	writeClientData(shape, grant);
	grant.endElement();
}
/**
 * A chart that kept chartXml is a chartex chart. Its frame is wrapped in mc:AlternateContent, with
 * a Choice requiring the cx1 namespace and a Fallback holding a placeholder text shape. Block
 * order matters: the Choice is closed before the Fallback opens, and the last closeBlock ends
 * AlternateContent.
 */
private void writeGraphicFrame(XmlWriter grant,BookContext shape,String chartFileId,DrawingState part) {
	boolean webExtension = (shape.chartXml!=null);
	if(webExtension){
		grant.openBlock("mc:AlternateContent");
		grant.namespaceAttribute("xmlns", "mc",null, "http://schemas.openxmlformats.org/markup-compatibility/2006");

		grant.openBlock("mc:Choice");
		grant.namespaceAttribute("xmlns", "cx1",null, "http://schemas.microsoft.com/office/drawing/2015/9/8/chartex");
		grant.attribute("Requires","cx1");
	}
	grant.startElement("xdr:graphicFrame");
	grant.attribute("macro", "");

		grant.startElement("xdr:nvGraphicFramePr");
		writeCNvPr(shape,grant);
		grant.startElement("xdr:cNvGraphicFramePr");
		grant.startElement("a:graphicFrameLocks");
		if (shape.noGroup != null && shape.noGroup ) {
			grant.attribute("noGrp", "1");
		}
		grant.endElement();
		grant.endElement();
	grant.endElement();

	writeXfrm(shape,grant);
	writeGraphicData(grant, shape, chartFileId,webExtension);
	grant.endElement();
	if(webExtension){
		grant.closeBlock();
		grant.openBlock("mc:Fallback");
		writePlaceholderShape(grant, false);
		grant.closeBlock();
		grant.closeBlock();
	}

}
/**
 * Writes the frame transform from the chart's frame box, or zeros when there is no box.
 */
private void writeXfrm(BookContext shape,XmlWriter grant) {
	int offX=0;
	int offY=0;
	int height=0;
	int width=0;
	Box dimensions =shape.getFrame().getBox();
	if(dimensions!=null){
		offX=dimensions.originX;
		offY=dimensions.originY;
		width=dimensions.width;
		height=dimensions.height;
	}
	grant.startElement("xdr:xfrm");
	grant.startElement("a:off");
	grant.attribute("x", String.valueOf(offX));
	grant.attribute("y", String.valueOf(offY));
	grant.endElement();

	grant.startElement("a:ext");
	grant.attribute("cx",String.valueOf(width));
	grant.attribute("cy",String.valueOf(height));
	grant.endElement();
	grant.endElement();
}
/**
 * A regular chart is referenced as c:chart in the drawingml chart namespace, a chartex chart as
 * cx:chart in the chartex namespace; both carry the relationship id returned by writeChartPart.
 */
private void writeGraphicData(XmlWriter grant,BookContext shape,String chartFileId,boolean webExtension) {
	grant.startElement("a:graphic");
	grant.startElement("a:graphicData");
	String uri= webExtension? "http://schemas.microsoft.com/office/drawing/2014/chartex": "http://schemas.openxmlformats.org/drawingml/2006/chart";
	String prefix= webExtension ? "cx": "c";
	grant.attribute("uri", uri);
		grant.startElement(prefix+":chart");
		grant.attribute("xmlns:"+prefix, uri);
		grant.attribute("xmlns:r", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");
		grant.attribute("r:id", chartFileId);
		grant.endElement();
	grant.endElement();
	grant.endElement();
}
/**
 * Advances a counter kept in the drawing state and names the part from it. The first regular chart
 * gives /xl/charts/chart1.xml and the first chartex chart /xl/charts/chartEx1.xml, each counted
 * separately; flushChartParts uses the chartEx text to pick the content type.
 */
private static String nextChartPartName(DrawingState docState,BookContext shape,boolean webExtension){
	int number=0;
	if(webExtension){
		docState.chartExCount++;
		number=docState.chartExCount;
	}
	else{
		docState.chartCount++;
		number=docState.chartCount;
	}

	return "/xl/charts/chart" + (webExtension?"Ex":"") + number + ".xml";
}
/**
 * Serializes the chart into a writer kept in part.chartWriters, using the raw chartXml for chartex
 * and ChartXmlWriter otherwise. It then collects the chart's own and user shape relationships and
 * adds the drawing-to-chart relationship. The returned id is used both by the graphicFrame's r:id
 * and by flushChartParts.
 */
private String writeChartPart(DrawingState part,BookContext shape){
	String chartFileName=null;
	boolean webExtension= (shape.chartXml!=null) ;
	StringWriter writer=new StringWriter();
	if(webExtension) writer.write(shape.chartXml);
	else{
		ChartXmlWriter chartWriter= new ChartXmlWriter();
		chartWriter.writeChart(part,writer, shape);
	}
	String partString=nextChartPartName(part,shape,webExtension);
	// mainPartName is the id that nextId reports. flushChartParts later finds the chart
	// relationship under this same id. So the relationship added at the end of this method must
	// receive this id, and nothing may be added to part.drawingRels in between.
	String mainPartName=part.drawingRels.nextId();
	Relationships chartRels=new Relationships();
	Relationships userShapeRels=new Relationships();
	String relKey=null;
	HashMap sharedRels=uris.sharedRels;

	Relationships embededPartsRels = shape.getEnvironment().imageRels;
	if(embededPartsRels!=null){
		Relationship userShapeRel= embededPartsRels.findByType("http://schemas.openxmlformats.org/officeDocument/2006/relationships/chartUserShapes");
		if(userShapeRel!=null){
			chartRels.addWithId(userShapeRel.getId(),userShapeRel);
			// relKey ties the user shapes relationship to this drawing counter and chart name, so
			// sharedRels records it only once.
			relKey=part.drawingCounter+shape.getValueText()+"rId1";
			String userShapesPartName=userShapeRel.getTarget();
			if(!sharedRels.containsKey(relKey)){
				sharedRels.put(relKey,userShapeRel);
				// The drawing number is the text between drawings/drawing and .xml. For
				// ../drawings/drawing3.xml it is 3, which registers xl/drawings/drawing3.xml in
				// drawingNames with the original target as its value.
				int beginIndex = userShapesPartName.indexOf("drawings/drawing");
				int endIndex = userShapesPartName.indexOf(".xml");
				if (beginIndex != -1 && endIndex != -1){
					String drawingNumber = userShapesPartName.substring(beginIndex + "drawings/drawing".length(), endIndex);
					part.drawingNames.put("xl/drawings/drawing"+drawingNumber+".xml", userShapesPartName);
				}
				
			}
			String realName=PartNames.toPartName(userShapesPartName);
			part.pkg.addContentType(realName,"application/vnd.openxmlformats-officedocument.drawingml.chartshapes+xml");

		}
		//write embedded parts
		if(embededPartsRels!=null&&embededPartsRels.size()>0){

			Hashtable ht = embededPartsRels.getRelationships();
			int j=0;
			for(Iterator it=ht.keySet().iterator();it.hasNext();){
				String key=(String)it.next();
				Relationship rel = (Relationship)ht.get(key);
				// Relationships are copied under their original ids, which the chart XML refers
				// to, and a target that is already present is not added twice. Chart style and
				// color style relationships are also recorded in sharedRels, with targets resolved
				// against xl/charts/, under a key built from drawingCounter, the chart name and a
				// running count.
				if(chartRels.getIdForTarget(rel.getTarget()) == null)	chartRels.addWithId(rel.getId(), rel);
				String relName= part.drawingCounter+shape.nameFor(shape.getIntValue())+"embedpic"+(j++);
				Relationship styleRel = new Relationship( PathUtil.resolve("xl/charts/", rel.getTarget()), rel.getType(), rel.getId(),rel.isExternal());
				if(rel.getType().equalsIgnoreCase("http://schemas.microsoft.com/office/2011/relationships/chartColorStyle"))
					sharedRels.put(relName, styleRel);
				else if(rel.getType().equalsIgnoreCase("http://schemas.microsoft.com/office/2011/relationships/chartStyle"))
					sharedRels.put(relName, styleRel);
			}

		}
	}
	Relationships userShapesRels= shape.getEnvironment().userShapeRels;
	if (userShapesRels != null && userShapesRels.size() > 0){
		Hashtable ht = userShapesRels.getRelationships();
		int j=0;
		for (Iterator it = ht.keySet().iterator(); it.hasNext();) {
			String key = (String) it.next();
			Relationship rel = (Relationship)ht.get(key);

			String relName = shape.nameFor(shape.getIntValue())+"userShapePic"+(j++);
			userShapeRels.addWithId(rel.getId(), rel);
		}
	}

	// Both collections are stored under the chart's relationship id plus a suffix, rel or
	// userShapeRel, which is how flushChartParts finds them.
	if(chartRels .size()>0){
		addChartRels( part, chartRels, shape,false);
		part.chartRels.put(mainPartName+"rel", chartRels);
	}

	if(userShapeRels .size()>0){
		addChartRels( part, userShapeRels, shape, true);
		part.chartRels.put(mainPartName+"userShapeRel", userShapeRels);
	}

	String chartDrawingPath=webExtension?"http://schemas.microsoft.com/office/2014/relationships/chartEx":"http://schemas.openxmlformats.org/officeDocument/2006/relationships/chart";

	Relationship rel=new Relationship(partString,chartDrawingPath,false);

	part.drawingRels.addRelationship(rel);
	part.chartWriters.put(mainPartName,writer);
	chartFileName=mainPartName;
	return chartFileName;
}
/**
 * Points each image relationship at the package's name for that image, looked up in
 * chartEnv.images under the key loadImages stored: the id, or UserShape plus the id for user
 * shapes. A relationship with no loaded image keeps its target, and relationships of other types
 * are left unchanged.
 */
private void addChartRels(DrawingState part,Relationships relsCollector,BookContext shape,boolean userShape){
	CellEnvironment chartEnv= shape.getEnvironment();
	HashMap namesSpace=chartEnv.images;

	Hashtable collection =relsCollector.getRelationships();
	for (Iterator it = collection.keySet().iterator(); it.hasNext();){
		String key = (String) it.next();
		Relationship rel = (Relationship)collection.get(key);

		if(rel.getType().equalsIgnoreCase("http://schemas.openxmlformats.org/officeDocument/2006/relationships/image")){

			if(userShape)key = "UserShape"+key;
			ImagePart imgPart= (ImagePart)namesSpace.get(key);
			if(imgPart==null) continue;
			String imageName=part.imageName(imgPart.index);
			rel.setTarget('/'+imageName);
		}
	}
}

/**
 * Writes every queued chart part and its relationship files, then empties chartWriters and
 * chartRels so the next drawing starts with nothing pending.
 */
public void flushChartParts(DrawingState docState){
	for(Iterator it=docState.chartWriters.keySet().iterator(); it.hasNext();) {
		String mainPartName = (String)it.next();
		StringWriter osWriter=(StringWriter)docState.chartWriters.get(mainPartName);
		Relationship rel=(Relationship)docState.drawingRels.getRelationships().get(mainPartName);
		String partStr=rel.getTarget();
		String contentType = null;

		String relChartPartName=null;

		try {
			// A target such as /xl/charts/chartEx1.xml marks a chartex part; dropping the leading
			// slash gives the package part name.
			boolean webExtension= partStr.indexOf("chartEx")!=-1;
			partStr= partStr.substring(1);
			contentType= webExtension? "application/vnd.ms-office.chartex+xml" : "application/vnd.openxmlformats-officedocument.drawingml.chart+xml";
			OutputStream os = docState.pkg.createPart(partStr, contentType);
			os.write((osWriter.toString()).getBytes("UTF-8"));

			if(docState.chartRels.containsKey(mainPartName+"rel")){
				Relationships chartRels = (Relationships)docState.chartRels.get(mainPartName+"rel");
				if( chartRels.size() > 0){
					Relationship drawingRel = chartRels.findByType("http://schemas.openxmlformats.org/officeDocument/2006/relationships/chartUserShapes");
					if(drawingRel!=null){
						relChartPartName=drawingRel.getTarget();
						relChartPartName=PathUtil.resolve("xl/drawings/", relChartPartName);
					}
					int slashs=partStr.lastIndexOf('/');
					String rels = partStr.substring(0,slashs)+"/_rels/"+partStr.substring(slashs+1)+".rels";
					docState.writeRelationshipsFile(rels, chartRels);
					// When the chart has a user shapes drawing, that drawing's rels file receives
					// the user shape relationships stored under the userShapeRel key.
					if(relChartPartName!=null){
						slashs = relChartPartName.lastIndexOf('/');
						rels = relChartPartName.substring(0,slashs)+"/_rels/"+relChartPartName.substring(slashs+1)+".rels";
						if(docState.chartRels.containsKey(mainPartName+"userShapeRel")){
							chartRels= (Relationships)docState.chartRels.get(mainPartName+"userShapeRel");
							docState.writeRelationshipsFile(rels, chartRels);
						}
					}

				}

			}

		} catch (IOException e) {
			// An I/O failure on one chart is printed, and the loop goes on with the next chart.
			e.printStackTrace();
		}
	}

	docState.chartWriters.clear();
	docState.chartRels.clear();

}

/**
 * Writes the fixed shape that mc:Fallback carries for a chartex chart: a white rectangle holding a
 * notice text, with no relationships of its own.
 */
private static void writePlaceholderShape(XmlWriter writer, boolean first)
{
	writer.writeRawXml(""+
			"<xdr:sp macro=\"\" textlink=\"\"><xdr:nvSpPr><xdr:cNvPr id=\"0\" name=\"\"/><xdr:cNvSpPr><a:spLocks noTextEdit=\"1\"/></xdr:cNvSpPr></xdr:nvSpPr><xdr:spPr><a:xfrm><a:off x=\"17880104\" y=\"331694\"/>"+
			"<a:ext cx=\"7938622\" cy=\"6395570\"/></a:xfrm><a:prstGeom prst=\"rect\"><a:avLst/></a:prstGeom><a:solidFill><a:prstClr val=\"white\"/></a:solidFill><a:ln w=\"1\"><a:solidFill><a:prstClr val=\"green\"/></a:solidFill></a:ln></xdr:spPr>"+
			"<xdr:txBody><a:bodyPr vertOverflow=\"clip\" horzOverflow=\"clip\"/><a:lstStyle/><a:p><a:r><a:rPr lang=\"en-US\" sz=\"1100\"/><a:t>This chart isn't available in your version of Excel.\n\nEditing this shape or saving this workbook into a different file "+
			"format will permanently break the chart.</a:t></a:r></a:p></xdr:txBody></xdr:sp>"+
			"",true);
}

}
