package com.mirafen.sheet;

import com.mirafen.CellException;
import com.mirafen.border.Rect;
import com.mirafen.core.FormatException;
import com.mirafen.core2.CellList;
import com.mirafen.core2.CellModel;
import com.mirafen.core2.DrawAction;
import com.mirafen.core2.ImagePart;
import com.mirafen.core2.PicShape;
import com.mirafen.core2.RecordBase;
import com.mirafen.core2.Selection;
import com.mirafen.core2.ShapeContent;
import com.mirafen.core2.SpShape;
import com.mirafen.drawing.CommentModel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The drawing objects of the active sheet as the View edits them: creates shapes, comments and
 * pictures at a placement in cell units, keeps the selection, moves objects and groups them.
 * Shape kinds are the CellModel status codes.
 */
public class DrawingLayer
{
   public static final int RECTANGLE = 0;
   public static final int OVAL = 1;
   public static final int LINE = 2;
   public static final int TEXT_BOX = 3;
   public static final int COMMENT = 4;
   public static final int POLYGON = 9;
   public static final int ARC = 19;

   private final ObjectModel model;
   private final Selection selection;

   public DrawingLayer(ObjectModel model)
   {
      this.model = model;
      this.selection = new Selection(model);
   }

   public ObjectModel getObjects() { return model; }

   /**
    * A placement from (x1,y1) to (x2,y2) in cell units: x counts columns, y rows, the fraction is
    * the part of the cell.
    * @throws FormatException when the corners are out of order or off the sheet
    */
   public Placement createPlacement(double x1, double y1, double x2, double y2) throws FormatException
   {
      FloatingObject placement = new FloatingObject();
      placement.setBounds(x1, y1, x2, y2);
      return placement;
   }

   /**
    * Creates an object of the given kind at the placement and puts it in front of the others.
    * @throws CellException for an unknown kind or a placement not made by this layer
    */
   public CellModel createShape(int kind, Placement placement) throws CellException
   {
      ShapeContent anchor = model.contentOf(placement);
      CellModel shape;
      switch (kind)
      {
      case COMMENT:
         shape = new CommentModel(model, anchor);
         ((CommentModel) shape).initialize();
         break;
      case RECTANGLE:
      case OVAL:
      case LINE:
      case TEXT_BOX:
      case POLYGON:
      case ARC:
         shape = new SpShape(model, anchor, (short) kind);
         ((SpShape) shape).initialize();
         break;
      default:
         throw new CellException("Unknown shape kind " + kind);
      }
      model.add(shape);
      return shape;
   }

   /** Creates an empty chart at the placement, in front of the other objects. */
   public BookContext createChart(Placement placement) throws CellException
   {
      BookContext chart = new BookContext(model.getSheet(), (ObjectAnchor) model.contentOf(placement));
      model.add(chart);
      return chart;
   }

   /**
    * Reads an image and places it. A placement whose far corner lies before its near one is only
    * a position: the picture then gets its native size from there.
    * @throws CellException when the stream cannot be read
    */
   public CellModel insertPicture(InputStream input, Placement placement) throws CellException
   {
      try
      {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         byte[] buffer = new byte[8192];
         for (int n; (n = input.read(buffer)) > 0;) bytes.write(buffer, 0, n);
         return insertPicture(bytes.toByteArray(), placement);
      }
      catch (IOException e)
      {
         throw new CellException(e);
      }
   }

   public CellModel insertPicture(byte[] data, Placement placement) throws CellException
   {
      ObjectAnchor anchor = (ObjectAnchor) model.contentOf(placement);
      ImagePart image = new ImagePart(data);
      image.prepare();
      if (anchor.getLastColumn() < anchor.getFirstColumn() || anchor.getLastRow() < anchor.getFirstRow())
      {
         if (image.widthEmu <= 0 || image.heightEmu <= 0)
            throw new CellException("The picture has no size of its own");
         Rect at = model.toPixels(anchor);
         int width = image.widthEmu / ObjectModel.EMU_PER_PIXEL;
         int height = image.heightEmu / ObjectModel.EMU_PER_PIXEL;
         boolean fixed = anchor.fixedPosition;
         boolean anchored = anchor.hasAnchor;
         model.anchorFromPixels(anchor, new Rect(at.left, at.top, at.left + width, at.top + height));
         anchor.setWidth(width);
         anchor.setHeight(height);
         anchor.fixedPosition = fixed;
         anchor.hasAnchor = anchored;
      }
      PicShape picture = new PicShape(model, anchor);
      picture.setImage(image);
      picture.initDefaults();
      model.add(picture);
      return picture;
   }

   /** Takes an object (and the objects of a group) off the sheet. */
   public void remove(CellModel shape) throws CellException
   {
      selection.remove(shape);
      model.remove(shape);
   }

   // ---------------------------------------------------------------- selection

   public Selection getSelection() { return selection; }

   public void select(CellModel shape) { selection.add(shape); }

   public void clearSelection() { selection.clear(); }

   // ---------------------------------------------------------------- moving and grouping

   /** Moves an object by whole columns and rows; a group moves with its children. */
   public void move(CellModel shape, int columns, int rows) throws CellException
   {
      if (shape instanceof RecordBase)
      {
         RecordBase group = (RecordBase) shape;
         for (int i = 0; i < group.childCount(); i++) move(group.getChild(i), columns, rows);
      }
      ObjectAnchor anchor = (ObjectAnchor) shape.getContentRef();
      if (anchor == null) throw new CellException("Object " + shape.getIntValue() + " has no anchor");
      ObjectAnchor moved = (ObjectAnchor) anchor.clone(null);
      if (moved.getFirstColumn() + columns < 0 || moved.getFirstRow() + rows < 0)
         throw new CellException("Object would leave the sheet");
      moved.offsetBy(rows, columns);
      shape.setContent(moved);
   }

   /**
    * Groups the selected top-level objects (at least two) at the z-position of the topmost one.
    * The group's anchor covers them all, and the group becomes the selection.
    */
   public RecordBase group(Selection objects) throws CellException
   {
      if (objects.getCount() < 2) throw new CellException("Select at least two objects to group");
      for (int i = 0; i < objects.getCount(); i++)
      {
         CellModel s = objects.getShape(i);
         if (s.workbook != model || !s.isTopLevel() || s.isDeleted())
            throw new CellException("Only objects of this sheet's top level can be grouped");
      }
      Rect cover = null;
      for (int i = 0; i < objects.getCount(); i++)
      {
         Rect r = model.toPixels((AnchorBounds) objects.getShape(i).getContentRef());
         if (cover == null) cover = new Rect(r);
         else cover.unionWith(r);
      }
      RecordBase group = (RecordBase) new CellList(objects).collectGroup(new GroupAction());
      ObjectAnchor anchor = new ObjectAnchor();
      model.anchorFromPixels(anchor, cover);
      group.setContent(anchor);
      selection.clear();
      selection.add(group);
      return group;
   }

   /** Breaks up the selected groups; their objects go back to the top level where the group was. */
   public void ungroup(Selection objects) throws CellException
   {
      CellModel[] shapes = new CellModel[objects.getCount()];
      for (int i = 0; i < shapes.length; i++) shapes[i] = objects.getShape(i);
      boolean any = false;
      for (CellModel s : shapes)
      {
         if (!(s instanceof RecordBase) || !s.isTopLevel()) continue;
         selection.remove(s);
         s.applyRedraw(new GroupAction());
         model.remove(s);
         any = true;
      }
      if (!any) throw new CellException("No group is selected");
   }

   /** Objects moving into a group leave the selection; leaving a group they are selected again. */
   private class GroupAction implements DrawAction
   {
      public void apply(CellModel shape) { selection.remove(shape); }

      public void revert(CellModel shape) { selection.add(shape); }
   }
}
