package com.mirafen.sheet;

import com.mirafen.CellException;
import com.mirafen.border.Rect;
import com.mirafen.core.CellContext;
import com.mirafen.core.CellSink;
import com.mirafen.core.Copyable;
import com.mirafen.core.EvalContext;
import com.mirafen.drawing.ImageData;
import com.mirafen.drawing.ObjectShape;
import com.mirafen.opc.Relationships;

import java.awt.Component;

/**
 * A form control or other VML-only object of a sheet (cell type 2): check box (kind 11), list box
 * (18) or drop-down (20), an AutoFilter drop-down among them. It keeps the VML it was read from,
 * the cells it is linked to, the control that runs it and, optionally, a picture.
 */
public class ShapeDrawing extends ObjectShape
{
   /** The object kind: 11 check box, 18 list box, 20 drop-down. */
   public short kind = 20;
   /** The VML object type read (20 by default, 11 for a check box). */
   public int shapeType;
   /** Relationships of the VML part the shape was read with, and those to write with it. */
   public Relationships relationships;
   public Relationships bubbleRels;
   /** The overlay that places the control on the sheet. */
   public EmbeddedObject embeddedObject;

   private final boolean temporary;
   private boolean fixed;
   private boolean released;
   private String sourceXml;
   private String shapeTypeXml;
   private String sourceRange;
   private String linkCell;
   private final Site host = new Site();
   private final Shape shape = new Shape();

   protected ShapeDrawing(ShapeDrawing source, EvalContext copyinfo)
   {
      super(source, copyinfo);
      temporary = source.temporary;
      copyFields(source);
   }

   /** A control at the anchor, shown. */
   public ShapeDrawing(Cell sheet, ObjectAnchor anchor)
   {
      this(sheet, anchor, true);
   }

   /** A control at the anchor; one not visible is a temporary helper that is not written. */
   public ShapeDrawing(Cell sheet, ObjectAnchor anchor, boolean visible)
   {
      super(sheet.getObjects(), anchor, null, (short) 2);
      temporary = !visible;
      setVisible(visible);
   }

   @Override
   protected Copyable createCopy(EvalContext copyinfo) { return new ShapeDrawing(this, copyinfo); }

   @Override
   protected void copyBase(CellSink source, EvalContext copyinfo)
   {
      super.copyBase(source, copyinfo);
      copyFields((ShapeDrawing) source);
   }

   private void copyFields(ShapeDrawing source)
   {
      kind = source.kind;
      shapeType = source.shapeType;
      fixed = source.fixed;
      sourceXml = source.sourceXml;
      shapeTypeXml = source.shapeTypeXml;
      sourceRange = source.sourceRange;
      linkCell = source.linkCell;
      relationships = source.relationships == null ? null : new Relationships(source.relationships);
      bubbleRels = source.bubbleRels == null ? null : new Relationships(source.bubbleRels);
      shape.style = source.shape.style;
   }

   /** A new control is a drop-down of the default VML type until it is read or set otherwise. */
   public void initialize()
   {
      shapeType = 20;
      released = false;
   }

   public boolean isTemporary() { return temporary; }

   /** A fixed control does not move or size with the cells. */
   public void setFixed(boolean fixed)
   {
      this.fixed = fixed;
      ObjectAnchor anchor = (ObjectAnchor) getContent();
      if (anchor != null) anchor.fixedPosition = fixed;
   }

   public boolean isFixed() { return fixed; }

   /** A drop-down has no connector lines; only connector shapes report true. */
   public boolean isConnector() { return false; }

   public boolean isReleased() { return released; }

   /** Detaches the control that ran this shape; the shape stays on the sheet. */
   @Override
   public void release()
   {
      released = true;
      host.control = null;
      super.release();
   }

   /** The picture the control shows, or null. */
   public ImageData getPicture() { return getImage(); }

   public void setSourceXml(String xml) { sourceXml = xml; }
   public String getSourceXml() { return sourceXml; }
   public void setShapeTypeXml(String xml) { shapeTypeXml = xml; }
   public String getShapeTypeXml() { return shapeTypeXml; }

   /** The cells the list of a list box or drop-down comes from (A1 reference). */
   public void setSourceRange(String range) { sourceRange = range; }
   public String getSourceRange() { return sourceRange; }

   /** The cell that receives the selection of the control (A1 reference). */
   public void setLinkCell(String cell) { linkCell = cell; }
   public String getLinkCell() { return linkCell; }

   public ControlHost getHost() { return host; }

   public Shape getShape() { return shape; }

   /** Attaches the control that runs this shape, shown in the given view. */
   public void setControl(FormControl control, Component view)
   {
      host.control = control;
      host.view = view;
   }

   /** The sheet side of a control: what a running control asks its shape. */
   public interface Host
   {
      Object getControl();
   }

   public interface ControlHost extends Host
   {
      @Override
      FormControl getControl();

      ShapeDrawing getDrawing();

      CellContext getContext();

      /** The zero-based index selected in the list, or -1. */
      int getSelectedPosition();

      /** The control's box in sheet pixels. */
      Rect getAnchor();

      Component getView();
   }

   private class Site implements ControlHost
   {
      FormControl control;
      Component view;
      int selected = -1;

      public FormControl getControl() { return control; }

      public ShapeDrawing getDrawing() { return ShapeDrawing.this; }

      public CellContext getContext() { return workbook.pool.getCellContext(); }

      public int getSelectedPosition() { return selected; }

      public Rect getAnchor() { return workbook.toPixels(ShapeDrawing.this.getAnchor()); }

      public Component getView() { return view; }
   }

   /** How the control box is drawn: its style and flags. */
   public class Shape
   {
      int style;
      private final Properties properties = new Properties();

      public void setStyle(int style)
      {
         this.style = style;
         invalidate();
      }

      public int getStyle() { return style; }

      public Properties getProperties() { return properties; }
   }

   /** Flags of the control box, kept as the shape's boolean properties. */
   public class Properties
   {
      public void setFlag(short flag) { setBoolProperty(flag, true); }

      public boolean isFlag(short flag) { return getBoolProperty(flag); }
   }

   /** The running control of a shape, as a view shows it. */
   public static class Control
   {
      public final ControlHost owner;
      private int selectedIndex = -1;

      public Control(ControlHost owner)
      {
         this.owner = owner;
      }

      /**
       * The cells under the control, whole columns wide, in sheet pixels: a drop-down list is at
       * least as wide as them.
       */
      public Rect getRange()
      {
         ShapeDrawing drawing = owner.getDrawing();
         ObjectAnchor a = (ObjectAnchor) drawing.getAnchor();
         ObjectAnchor cells = new ObjectAnchor();
         cells.setPosition(a.getFirstRow(), a.getFirstColumn(), a.getLastRow(), a.getLastColumn() + 1);
         return drawing.workbook.toPixels(cells);
      }

      public int getSelectedIndex() { return selectedIndex; }

      public void setSelectedIndex(int index) { selectedIndex = index; }
   }

   /** A choice made in a control: the shape, the control and the view it was made in. */
   public static class ControlEvent
   {
      public final ShapeDrawing shape;
      private final Control source;
      private final Component view;
      private CellException error;

      public ControlEvent(ShapeDrawing shape, Control source, Component view)
      {
         this.shape = shape;
         this.source = source;
         this.view = view;
      }

      public Control getSource() { return source; }

      public Component getView() { return view; }

      /** Keeps the failure of handling the choice, for the view to show. */
      public void reportError(CellException error) { this.error = error; }

      public CellException getError() { return error; }
   }

   /** A part of a control that fires events (a button of it): its data names the action. */
   public interface Element
   {
      Object getData();
   }

   /** The action an element of a control runs. */
   public static class ElementData
   {
      private final SheetAction action;

      public ElementData(SheetAction action)
      {
         this.action = action;
      }

      public SheetAction getAction() { return action; }
   }
}
