/*
 * Writes a pivot table definition document from a SheetRecord into a StringWriter through an
 * XmlWriter. writeTo prepares the sheet, writes the root attributes, then emits the child elements
 * in a fixed sequence: location, pivot fields, row fields and items, column fields and items, page
 * fields, data fields and style info. Most helpers skip their element entirely when the list
 * behind it is empty, and the IfChanged calls leave an attribute out when the value equals the
 * default passed with it. Integer codes from the sheet are turned into schema names by the
 * functionName, subtotalName and showDataAsName switches.
 */
package com.mirafen.n.biffwriter;

import com.mirafen.core.TextBuffer;
import com.mirafen.core.XmlWriter;
import com.mirafen.sheet.XmlUtil;

import java.io.IOException;
import java.io.StringWriter;

public class PivotTableWriter
{
      public void writeTo(SheetRecord sheet, StringWriter out) 
                                       throws IOException, DateFillErrors
      {
            // One XmlWriter wraps out for the whole document, so every helper appends to the same
            // stream in call order.
            XmlWriter xml = new XmlWriter(out);
            
            //<pivotTableDefinition></pivotTableDefinition>
            xml.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>"+
                  "<pivotTableDefinition xmlns=\"http://schemas.openxmlformats.org/"+
                  "spreadsheetml/2006/main\" xmlns:r=\"http://schemas.openxmlformats"+
                  ".org/officeDocument/2006/relationships\"" + " ");

            // Preparation runs before any attribute or child is read from the sheet, so every
            // helper sees the prepared state.
            sheet.prepare();
            
            //Generate all of the children...
            writeAttributes(sheet,xml);
            // Closes the root start tag, which the header left open with a trailing space; every
            // attribute must be written before this point and every child after it.
            xml.write(">");
            // The children follow the SpreadsheetML sequence for pivotTableDefinition, with
            // location first and pivotTableStyleInfo last, so reordering these calls would break
            // schema order.
            writeLocation(sheet,xml);           
            writePivotFields(sheet,xml);            
            // Row fields and row items come before their column counterparts; the boolean picks
            // the axis in both helpers.
            writeFieldList(true,sheet,xml);            
            writeItemList(true,sheet,xml);            
            writeFieldList(false,sheet,xml);            
            writeItemList(false,sheet,xml); 
            writePageFields(sheet,xml);            
            writeDataFields(sheet,xml);            
            writeStyleInfo(sheet,xml);           
            xml.write("</pivotTableDefinition>");
      }
         
      /**
       * Writes the root attributes in a fixed order. The six apply...Formats flags are always
       * written as 1 or 0, name and cacheId are always present, and every other attribute is
       * written only when it differs from its default, for example dataPosition is left out when
       * it is -1.
       */
      private void writeAttributes(SheetRecord sheet, XmlWriter xml)
      {
            SheetRecord.StyleInfo styleInfo = sheet.getStyleInfo();
            //OK lets enumerate the attributes.
            xml.writeStringAttribute("name", XmlUtil.escape(sheet.getName().toString()));

            Integer cacheID = sheet.getCacheDefinition().cacheId;
            // A null cache id on the cache definition is written as 0 rather than left out.
            xml.writeStringAttribute("cacheId", String.valueOf(cacheID != null ? cacheID.intValue() : 0));
            xml.writeBooleanIfChanged("dataOnRows", sheet.isDataOnRows(), false);
            xml.writeIntIfChanged("dataPosition", sheet.getDataPosition(), -1);
            // autoFormatId comes from the style info fetched once above, not from the sheet
            // itself.
            xml.writeIntIfChanged("autoFormatId", styleInfo.getAutoFormatId(), -1);
            xml.writeStringAttribute("applyNumberFormats", sheet.isApplyNumberFormats() ? "1" : "0");
            xml.writeStringAttribute("applyBorderFormats", sheet.isApplyBorderFormats() ? "1" : "0");
            xml.writeStringAttribute("applyFontFormats", sheet.isApplyFontFormats() ? "1" : "0");
            xml.writeStringAttribute("applyPatternFormats", sheet.isApplyPatternFormats() ? "1" : "0");
            xml.writeStringAttribute("applyAlignmentFormats", sheet.isApplyAlignmentFormats() ? "1" : "0");
            xml.writeStringAttribute("applyWidthHeightFormats", sheet.isApplyWidthHeightFormats() ? "1" : "0");
            xml.writeStringIfChanged("dataCaption", sheet.getDataCaption(), null);
            xml.writeStringIfChanged("grandTotalCaption", sheet.getGrandTotalCaption(), null);
            xml.writeStringIfChanged("errorCaption", sheet.getErrorCaption(), null);
            xml.writeBooleanIfChanged("showError", sheet.isShowError(), false);
            xml.writeStringIfChanged("missingCaption", sheet.getMissingCaption(), null);
            xml.writeBooleanIfChanged("showMissing", sheet.isShowMissing(), true);
            xml.writeStringIfChanged("pageStyle", sheet.getPageStyle(), null);
            xml.writeStringIfChanged("pivotTableStyle", sheet.getPivotTableStyle(), null);
            xml.writeStringIfChanged("vacatedStyle", sheet.getVacatedStyle(), null);
            xml.writeStringIfChanged("tag", sheet.getTag(), null);
            xml.writeIntIfChanged("updatedVersion", sheet.getUpdatedVersion(), 0);
            xml.writeIntIfChanged("minRefreshableVersion", sheet.getMinRefreshableVersion(), 0);
            xml.writeBooleanIfChanged("showItems", sheet.isShowItems(), true);
            xml.writeBooleanIfChanged("showMultipleLabel", sheet.isShowMultipleLabel(), true);
            xml.writeBooleanIfChanged("showDataDropDown", sheet.isShowDataDropDown(), true);
            xml.writeBooleanIfChanged("showDrill", sheet.isShowDrill(), true);
            xml.writeBooleanIfChanged("printDrill", sheet.isPrintDrill(), false);
            xml.writeBooleanIfChanged("showMemberPropertyTips", sheet.isShowMemberPropertyTips(), true);
            xml.writeBooleanIfChanged("showDataTips", sheet.isShowDataTips(), true);
            xml.writeBooleanIfChanged("enableWizard", sheet.isEnableWizard(), true);
            xml.writeBooleanIfChanged("enableDrill", sheet.isEnableDrill(), true);
            xml.writeBooleanIfChanged("enableFieldProperties", sheet.isEnableFieldProperties(), true);
            xml.writeBooleanIfChanged("preserveFormatting", sheet.isPreserveFormatting(), true);
            xml.writeBooleanIfChanged("useAutoFormatting", sheet.isUseAutoFormatting(), false);
            xml.writeIntIfChanged("pageWrap", sheet.getPageWrap(), 0);
            xml.writeBooleanIfChanged("pageOverThenDown", sheet.isPageOverThenDown(), false);
            xml.writeBooleanIfChanged("subtotalHiddenItems", sheet.isSubtotalHiddenItems(), false);
            xml.writeBooleanIfChanged("rowGrandTotals", sheet.isRowGrandTotals(), true);
            xml.writeBooleanIfChanged("colGrandTotals", sheet.isColGrandTotals(), true);
            xml.writeBooleanIfChanged("fieldPrintTitles", sheet.isFieldPrintTitles(), false);
            xml.writeBooleanIfChanged("itemPrintTitles", sheet.isItemPrintTitles(), false);
            xml.writeBooleanIfChanged("mergeItem", sheet.isMergeItem(), false);
            xml.writeBooleanIfChanged("showDropZones", sheet.isShowDropZones(), true);
            xml.writeIntIfChanged("createdVersion", sheet.getCreatedVersion(), 0);
            xml.writeIntIfChanged("indent", sheet.getIndent(), 1);
            xml.writeBooleanIfChanged("showEmptyRow", sheet.isShowEmptyRow(), false);
            xml.writeBooleanIfChanged("showEmptyCol", sheet.isShowEmptyCol(), false);
            xml.writeBooleanIfChanged("showHeaders", sheet.isShowHeaders(), true);
            xml.writeBooleanIfChanged("compact", sheet.isCompact(), true);
            xml.writeBooleanIfChanged("outline", sheet.isOutline(), false);
            xml.writeBooleanIfChanged("outlineData", sheet.isOutlineData(), false);
            xml.writeBooleanIfChanged("compactData", sheet.isCompactData(), true);
            xml.writeBooleanIfChanged("published", sheet.isPublished(), false);
            xml.writeBooleanIfChanged("gridDropZones", sheet.isGridDropZones(), false);
            xml.writeBooleanIfChanged("immersive", sheet.isImmersive(), true);
            xml.writeBooleanIfChanged("multipleFieldFilters", sheet.isMultipleFieldFilters(), true);
            xml.writeIntIfChanged("chartFormat", sheet.getChartFormat(), 0);
            xml.writeStringIfChanged("rowHeaderCaption", sheet.getRowHeaderCaption(), null);
            xml.writeStringIfChanged("colHeaderCaption", sheet.getColHeaderCaption(), null);
            xml.writeBooleanIfChanged("fieldListSortAscending", sheet.isFieldListSortAscending(), false);
            xml.writeBooleanIfChanged("customListSort", sheet.isCustomListSort(), true);

      }
      
      /**
       * ref and the first header row, first data row and first data column are always written; the
       * two page counts are left out when zero.
       */
      private void writeLocation(SheetRecord sheet, XmlWriter xml)
      {
            xml.write("<location ");
            xml.write("ref=\"" + sheet.getLocationRef().toString() + "\" ");
            xml.write("firstHeaderRow=\"" + sheet.getFirstHeaderRow() + "\" ");
            xml.write("firstDataRow=\"" + sheet.getFirstDataRow() + "\" ");
            xml.write("firstDataCol=\"" + sheet.getFirstDataCol() + "\" ");
            xml.writeIntIfChanged("rowPageCount", sheet.getRowPageCount(), 0);
            xml.writeIntIfChanged("colPageCount", sheet.getColPageCount(), 0);
            xml.write("/>");
      }
      
      private void writePivotFields(SheetRecord sheet, XmlWriter xml) 
                                   throws IOException, DateFillErrors
      {
            xml.write("<pivotFields ");
            // The count attribute is written even when zero, giving an empty pivotFields element.
            int count = sheet.getPivotFieldCount();
            xml.write("count=\"" + count + "\">");
               
            // A single field writer is reused for every field, and an IOException or
            // DateFillErrors from it stops the whole document.
            PivotFieldWriter writer = new PivotFieldWriter();

            for (int i = 0; i < count; i++)
            {  
                  writer.writePivotField(sheet.getPivotField(i),xml);
            }
                                
            xml.write("</pivotFields>");
      }
      
      /**
       * Writes rowFields or colFields with one field entry per field on the axis; when the axis
       * has no fields nothing is written, not even an empty element.
       */
      private void writeFieldList(boolean isRowAxis, SheetRecord sheet, XmlWriter xml)
      {
            FieldList list = isRowAxis ? sheet.getRowFields() : sheet.getColFields();
            int rowCount = list.getRowCount();
            if(rowCount > 0)
            {
                  String valueName = isRowAxis ? "rowFields" : "colFields";
                  xml.write("<" + valueName + " ");
                  xml.write("count=\"" + rowCount + "\">");
                  
                  for (int i = 0; i < rowCount; i++)
                  {
                        AbstractPivotItem nextField = list.rowAt(i);
                        // x is the field position, taken from getFieldIndex().
                        xml.write("<field x=\"" + nextField.getFieldIndex() + "\">");                                                
                        xml.write("</field>");
                  }
                  
                  xml.write("</" + valueName + ">");
            }         
      }
      
      /**
       * Writes rowItems or colItems: one i element per record of the axis list, each with its item
       * type, first position and item index, followed by x entries for the field positions from
       * the record's first index to the last. The record count sets how many i elements appear,
       * while the field count bounds the inner loop.
       */
      private void writeItemList(boolean isRowList, SheetRecord sheet, XmlWriter xml)
      {
            FieldList itemList = isRowList ? sheet.getRowFields() : sheet.getColFields();
            
            int rowCount = itemList.getRowCount();
            int rowItemCount = itemList.getRecordCount();
            
            //no row items means we have no output.
            if(rowItemCount == 0) return;

            String valueName = isRowList ? "rowItems" : "colItems";
            xml.write("<" + valueName + " ");
            xml.write("count=\"" + rowItemCount + "\">");
            
            for (int i = 0; i < rowItemCount; i++)
            {  //print out a row/col item.
                  xml.write("<i ");
                  
                  Record item = itemList.getRecord(i);
                  short itemType = item.getType();
                  // Type 0 is the default and is left out; any other type is written by its name
                  // from functionName.
                  if(itemType != 0) xml.write("t=\"" + functionName(itemType) + "\" ");

                  int firstIndex = item.getFirstIndex();
                  
                  // r is the first field position the record covers and i its item index; both are
                  // left out at 0.
                  xml.writeIntIfChanged("r",firstIndex,0);
                  xml.writeIntIfChanged("i",item.getItemIndex(),0);
                  xml.write(">");
                  
                  // Only positions from firstIndex up are written: with firstIndex 1 and three
                  // fields, positions 1 and 2 are asked for an index.
                  for(int j = firstIndex; j < rowCount; j ++)
                  {
                        // indexFor is always given the field at firstIndex as its reference,
                        // whatever j is; -1 means no x entry for that position.
                        int index = item.indexFor(j,itemList.rowAt(firstIndex));
                        
                        if(index != -1)
                        {
                              //indicates the item should be output.
                              xml.write("<x ");
                              // -5 is written as 0x100100, and a 0 index leaves v out, giving a
                              // bare <x></x>.
                              xml.writeIntIfChanged("v", index != -5 ? index : 0x100100, 0);                              
                              xml.write(">");
                              xml.write("</x>");
                        }
                  }

                  xml.write("</i>");
            }

            xml.write("</" + valueName + ">");
      }

      
      /**
       * Maps an item type code to its schema name; codes outside 0 to 14 give null.
       */
      private String functionName(int index)
      {
            switch(index)
            {
                  case 0: return "data"; 
                  case 1: return "default";
                  case 2: return "sum";
                  case 3: return "countA";
                  case 4: return "avg";
                  case 5: return "max";
                  case 6: return "min";
                  case 7: return "product";
                  case 8: return "count";
                  case 9: return "stdDev";
                  case 10: return "stdDevP";
                  case 11: return "var";
                  case 12: return "varP";
                  case 13: return "grand";
                  case 14: return "blank";
                  default: return null;
            }
      }
      
      /**
       * One pageField per page row. fld comes from getFieldIndex() and hier is always written.
       * item is omitted when -1, and name and cap are omitted when null.
       */
      private void writePageFields(SheetRecord sheet, XmlWriter xml)
      {
            FieldList pageValues = sheet.getPageFields();
            
            int pageCount = pageValues.getRowCount();
            if (pageCount > 0)
            {  //generate page field list.
               xml.write("<pageFields ");
               xml.write("count=\"" + pageCount + "\">");

               for (int i = 0; i < pageCount; i++)
               {
                  xml.write("<pageField ");
                  
                  // The page list must hold PivotField rows; any other kind fails this cast.
                  PivotField nextField = (PivotField) pageValues.rowAt(i);
                  xml.writeIntAttribute("fld",nextField.getFieldIndex());
                  xml.writeIntIfChanged("item",nextField.getSelectedItem(),-1);
                  xml.writeIntAttribute("hier",nextField.getHierarchy());
                  xml.writeStringIfChanged("name",XmlUtil.escape(nextField.getPageFieldName()),null);
                  xml.writeStringIfChanged("cap",XmlUtil.escape(nextField.getPageFieldCaption()),null);
                  xml.write(">");
                  xml.write("</pageField>");
               }
               xml.write("</pageFields>");         
            }            
      }
      
      /**
       * Writes one dataField per data field with its name and field index, plus subtotal,
       * showDataAs, baseField, baseItem and numFmtId only when they differ from their defaults;
       * the element is left out when there are no data fields.
       */
      private void writeDataFields(SheetRecord sheet, XmlWriter xml)
      {
            DataFieldList dataList = sheet.getDataFields();
            
            int dataCount = dataList.getRowCount();
            
            if (dataCount > 0)
            {
                  //we have data fields
                  xml.write("<dataFields");  
                  xml.write(" count=\"" + dataCount + "\">");
                  
                  for (int i = 0; i < dataCount; i++)
                  {
                        xml.write("<dataField ");
                        
                        DataField dataField = (DataField)dataList.rowAt(i);
                        xml.writeStringAttribute("name",XmlUtil.escape(dataField.getName()));
                        xml.writeIntAttribute("fld",dataField.getFieldIndex());
                        
                        int subTotal = dataField.getSubtotal(); 
                        // Other codes go through subtotalName; for example 2 writes
                        // subtotal="average".
                        if(subTotal != 0) 
                        {
                              xml.writeStringAttribute("subtotal",subtotalName(subTotal));
                        }//default is "sum"

                        int showDataAs = dataField.getShowDataAs(); 
                        // Likewise for showDataAs: 2, for example, writes showDataAs="percent".
                        if(showDataAs != 0) 
                        {
                              xml.writeStringAttribute("showDataAs",showDataAsName(showDataAs));
                        }//default is "normal"

                        xml.writeIntIfChanged("baseField",dataField.getBaseField(),-1);
                        
                        int baseItem = dataField.getBaseItem();
                        
                        // The two negative base items are replaced by fixed codes before the
                        // default check: -1 becomes 0x1000FC and -2 becomes 0x1000FD, while an
                        // item equal to 0x100100 is left out.
                        if(baseItem == -1) baseItem = 0x1000FC;
                        else if(baseItem == -2) baseItem = 0x1000FD;
                        
                        xml.writeIntIfChanged("baseItem",baseItem,0x100100);
                        // A field with no number format is written as 0, which is then left out.
                        xml.writeIntIfChanged("numFmtId",dataField.getNumberFormat()!=null?dataField.getNumberFormat().getId():0,0);
                        
                        xml.write(">");
                        
                        xml.write("</dataField>");
                  }
                  
                  xml.write("</dataFields>");
            }            
      }
      
      /**
       * Maps a show-data-as code from 0 to 8 to its schema name and returns null for any other
       * code.
       */
      private String showDataAsName(int index) 
      {
            switch(index)
            {
                  case 0: return "normal";
                  case 1: return "difference";
                  case 2: return "percent";
                  case 3: return "percentDiff";
                  case 4: return "runTotal";
                  case 5: return "percentOfRow";
                  case 6: return "percentOfCol";
                  case 7: return "percentOfTotal";
                  case 8: return "index";
                  default: return null;
            }
      }
      
      /**
       * Static and package-visible, unlike the other lookups, so it can be used without a writer
       * instance; codes 0 to 10 map to names, others to null.
       */
      static String subtotalName(int index)
      {
            switch(index)
            {
                  case 0: return "sum";
                  case 1: return "count";
                  case 2: return "average";
                  case 3: return "max";
                  case 4: return "min";
                  case 5: return "product";
                  case 6: return "countNums";
                  case 7: return "stdDev";
                  case 8: return "stdDevp";
                  case 9: return "var";
                  case 10: return "varp";
                  default: return null;
            }
      }
            
      /**
       * Writes the style info element with a name only when the sheet has a style name; row and
       * column headers and the last column are always shown, stripes never.
       */
      private void writeStyleInfo(SheetRecord sheet, XmlWriter xml)
      {
            // A null sheet fails here with an AssertionError regardless of JVM assertion flags.
            if(sheet == null) throw new AssertionError();
            
            TextBuffer textStyleName = sheet.getStyleName();
            
            String name = null;
            
            if(textStyleName != null)
            {
                  name = textStyleName.toString();
            }
            
            xml.write("<pivotTableStyleInfo " +
                        (name==null?"":"name=\"" + name + "\" ") +
                        "showRowHeaders=\"1\" showColHeaders=\"1\" showRowStripes=\"0\" " +
                        "showColStripes=\"0\" showLastColumn=\"1\">");
            xml.write("</pivotTableStyleInfo>"); 
      }
}
