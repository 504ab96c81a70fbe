package com.mirafen.sheet;

import com.mirafen.core2.CellModel;

/**
 * Writes a control that shows a picture as a VML picture shape, with the cells it is linked to.
 */
public class PictureShapeWriter extends ShapeXmlWriter
{
   @Override
   protected String clientData(CellModel model)
   {
      ShapeDrawing control = (ShapeDrawing) model;
      StringBuilder xml = new StringBuilder();
      if (control.getLinkCell() != null)
         xml.append("<x:FmlaLink>").append(XmlText.escape(control.getLinkCell())).append("</x:FmlaLink>");
      if (control.getSourceRange() != null)
         xml.append("<x:FmlaRange>").append(XmlText.escape(control.getSourceRange())).append("</x:FmlaRange>");
      return xml.toString();
   }
}
