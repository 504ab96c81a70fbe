/*
 * Serializes a worksheet's cached values as a pivot cache records document into a StringWriter.
 * writeRecords activates the sheet, writes the root element with the row count, then for each row
 * writes one r element holding one child per field, taking the row's value from each field's cell.
 * Cells with shared items get an index reference; other values go through writeValue, which picks
 * the tag and attribute from the value's type.
 */
package com.mirafen.n.biffwriter;

import com.mirafen.CellException;
import com.mirafen.core.XmlWriter;

import java.io.IOException;
import java.io.StringWriter;

/**
 * Writes the pivot cache records XML.
 */
public class PivotCacheRecordWriter
{
      /**
       * Holds no state, so one instance can write any number of sheets.
       */
      PivotCacheRecordWriter()
      {
      }

      /**
       * Writes one <r> per row, from 0 to getRowIndex(), and inside it one value per cell, from 0
       * to getRowCount(). A failed activate() is thrown to the caller as an IOException.
       */
      protected void writeRecords(Worksheet sheet, StringWriter out) throws IOException
      {
            try
            {
                  // Activation must come before any row or field count is read; its CellException
                  // is wrapped so callers only see IOException.
                  sheet.activate();
            }
            catch(CellException ex)
            {
                  throw new IOException(ex);
            }
            
            // The same number is written as the count attribute and used as the loop bound, so the
            // two always agree.
            final int rowCount = sheet.getRowIndex();
            
            //Generate all of the children...
            out.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n" +
            "<pivotCacheRecords xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/"+
            "main\" xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relation"+
            "ships\" count=\"" + rowCount + "\">");
            
            for(int i=0;i<rowCount; i++)
            {
                  //Walk the table row wise not column wise.
                  out.write("<r>");
                  
                  // Each record gets one child per field, and for row i the value is fetched from
                  // each field's cell at index i.
                  int colCount = sheet.getFieldCount();
                  
                  for(int j=0;j<colCount;j++)
                  {
                        Cell cell = sheet.getCell(j);
                        
                        Value value = cell.getValue(i);
                        
                        // The value is formatted against the document before either branch below
                        // writes it.
                        value.setFormat(sheet.getDocument());
                        
                        // For a shared-items cell the value's getRowCount() is written as the x
                        // index instead of the value itself.
                        if(cell.hasSharedItems())
                        {
                              // index into the cache field's shared items
                              out.write("<x v=\"" + value.getRowCount() + "\"/>");
                        }
                        else
                        {
                              writeValue(value,out);
                        }
                  }       

                  out.write("</r>");
            }
            
            out.write("</pivotCacheRecords>");
      }         
      
      /**
       * Two passes run the same type checks: the first picks the tag, the second the v attribute,
       * and both test number first, then text, date, boolean, error and formula, so a value
       * matching several checks takes the first. Numbers and booleans are concatenated unescaped,
       * while text, dates and formulas are escaped.
       */
      private void writeValue(Value value, StringWriter out) throws IOException
      {
            String string;
            
            if(value.isNumber())
            {
                  string = "n";//<n>
            }
            else if(value.isText())// <s>
            {
                  string = "s";                                    
            }
            else if(value.isDate())// <d>
            {
                  string = "d"; 
            }
            else if(value.isBoolean())// <b>
            {
                  string = "b";                          
            }
            else if(value.isError())// <m>
            {
                  string = "m";
            }
            else if(value.isFormula())// <e>
            {
                  string = "e";                                    
            }
            else// <e>
            {
                  string = "e";
            }

            out.write("<" + string + " ");

            if(value.isNumber())
            {
                  out.write("v=\"" + value.getNumberValue() + "\" ");
            }
            else if(value.isText())
            {
                  out.write("v=\"" + com.mirafen.core.XmlEscape.escape(value.getTextValue()) + "\" ");
            }
            else if(value.isDate())
            {
                  out.write("v=\"" + com.mirafen.core.XmlEscape.escape(
                              XmlWriter.formatIso8601(value.getDateValue())) + "\" ");
            }
            else if(value.isBoolean())
            {
                  out.write("v=\"" + value.getBooleanValue() + "\" ");
            }
            else if(value.isError())
            {
                  // <m> carries no value attribute
            }
            else if(value.isFormula())
            {
                  out.write("v=\"" + com.mirafen.core.XmlEscape.escape(value.getFormulaText()) + "\" ");
            }

            // Every element keeps a space before the self-closing end, as in <b v="true" />.
            out.write("/>");            
      }
}
