/*
 * Fills a worksheet with the values of a pivot cache records element. readRecords checks the
 * declared record count against the sheet's row index, then hands each r child to readRecord.
 * readRecord walks that record's child elements in order and adds one value to the cell at the
 * matching position. The element name picks how the value is built: shared items, numbers, text,
 * dates, booleans, missing markers and errors are handled, and any other name or an absent
 * required attribute ends the read with a CopyException. The owning table is kept only to turn
 * error strings into error codes.
 */
package com.mirafen.n.biffwriter;

import com.mirafen.core.CopyException;
import com.mirafen.opc.XmlUtils;

import java.io.IOException;
import java.util.Calendar;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads the pivot cache records XML.
 */
public class PivotCacheRecordReader
{  
   /**
    * Owner used only to map the error strings of e elements to error codes.
    */
   PivotTable2 table;
      
   PivotCacheRecordReader(PivotTable2 owner)
   {
      table = owner;
   }
         
   protected Worksheet readRecords(Worksheet sourceData, Element pivotCacheRecord)
                                                    throws CopyException,IOException
   {
      // Unlike an assert statement, this check and the count check below always run, whatever the
      // JVM flags.
      if(sourceData == null) throw new AssertionError();
      
      // -1 marks an absent count attribute; it fails the equality check below unless the sheet's
      // row index is also -1, and the negative check then rejects it.
      int count = -1;
      
      if(XmlUtils.hasAttribute(pivotCacheRecord,"count"))
      {
         count = XmlUtils.getIntegerAttribute(pivotCacheRecord,"count");
      }

      // The caller must pass a sheet whose row index already equals the declared count.
      if(!(count == sourceData.getRowIndex())) throw new AssertionError();
                  
      if(!(count >= 0)) 
      {
            throw new CopyException();
      }
      
      // Only r children are records; a null list is treated as no records and the sheet is
      // returned unchanged.
      NodeList records = XmlUtils.getChildElements(pivotCacheRecord,"r");
      
      if(records != null)
      {
            int length = records.getLength();
            
            for(int i=0;i<length;i++)
            {
                  readRecord(sourceData,(Element)records.item(i));
            }
      }  

      return sourceData;
   }      
      
   /**
    * Cell positions follow element order, not any attribute: in <r><x v="2"/><n v="3.5"/></r> cell
    * 0 gets sharedValue(2) and cell 1 gets numberValue(3.5). Text and other non-element nodes
    * between them are skipped and do not use up a position.
    */
   private void readRecord(Worksheet sourceData, Element pivotCacheRecord)
               throws CopyException,IOException
   {
      int cellIndex = 0;
      
      NodeList nodes = pivotCacheRecord.getChildNodes();
      
      for(int i=0;i<nodes.getLength();i++)
      {
            Node node = nodes.item(i);
            
            if(node instanceof Element)
            {
                  Element element = (Element)node;
                  
                  // The cell is taken before the name is checked, so an unknown element still
                  // consumes a position before the CopyException below.
                  Cell cell = sourceData.getCell(cellIndex ++);
                  
                  Value value = null;
                  
                  if("x".equals(node.getNodeName()))
                  {
                        // x holds an index into the cell's shared items; a missing or negative v
                        // is rejected.
                        int index = -1;
         
                        if(XmlUtils.hasAttribute(element,"v"))
                        {
                              index = XmlUtils.getIntegerAttribute(element,"v");
                        }
         
                        if(!(index >= 0)) 
                        {
                              throw new CopyException();
                        }

                        value = cell.sharedValue(index);
                  }
                  else if("n".equals(node.getNodeName()))
                  {
                        // NaN marks a missing v, so a v that yields NaN is rejected as well.
                        double number = Double.NaN;
         
                        if(XmlUtils.hasAttribute(element,"v"))
                        {
                              number = XmlUtils.getDoubleAttribute(element,"v");
                        }
         
                        if(Double.isNaN(number))
                        {
                              throw new CopyException();
                        }
                        
                        value = cell.numberValue(number);
                  }
                  else if("s".equals(node.getNodeName()))
                  {
                        String string = null;
         
                        if(XmlUtils.hasAttribute(element,"v"))
                        {
                              string = XmlUtils.getAttribute(element,"v");
                        }
         
                        if(string == null) 
                        {
                              throw new CopyException();
                        }
                        
                        value = cell.textValue(string);
                  }
                  else if("d".equals(node.getNodeName()))
                  {
                        Calendar d = null;
         
                        if(XmlUtils.hasAttribute(element,"v"))
                        {
                              d = XmlUtils.getDateAttribute(element,"v");
                        }
         
                        if(d == null) 
                        {
                              throw new CopyException();
                        }
                        
                        value = cell.dateValue(d);                        
                  }
                  else if("b".equals(node.getNodeName()))
                  {
                        // Unlike the other types, a b element without v is accepted and stored as
                        // false.
                        boolean bool = false;
         
                        if(XmlUtils.hasAttribute(element,"v"))
                        {
                              bool = XmlUtils.getBooleanAttribute(element,"v");
                        }

                        value = cell.booleanValue(bool);
                  }
                  else if("m".equals(node.getNodeName()))
                  {
                        // m needs no attribute; it records a missing value.
                        value = cell.missingValue();
                  }
                  else if("e".equals(node.getNodeName()))
                  {
                        String string = null;
         
                        if(XmlUtils.hasAttribute(element,"v"))
                        {
                              string = XmlUtils.getAttribute(element,"v");
                        }
         
                        if(string == null) 
                        {
                              throw new CopyException();
                        }
                        
                        // The error string is converted through the owning table before the cell
                        // stores it.
                        value = cell.errorValue(table.getErrorCode(string));
                  }
            
                  // Reached with null only for an element name that none of the branches above
                  // handles.
                  if(value == null)
                  {
                        throw new CopyException();
                  }

                  // Each record adds one value to each cell it reaches, in record order.
                  cell.addValue(value);
            }
      }
   }
}
