/*
 * Reads hyperlink data from the shared RecordReader as a CalcContext.Handler: handle routes record
 * 0x01B8 to readHyperlink and record 0x0800 to readTextRecord. readTarget parses ranges, option
 * bits and the link target into a Hyperlink, which is attached to the owner cell only when a link
 * type is resolved. A 0x0800 record sets its text as the tooltip of a hyperlink already attached
 * for the same bounds, so it has effect only after that hyperlink's record has been read. Every
 * method consumes bytes in strict order, so each read must match the record layout exactly.
 */
package com.mirafen.n.hyperlink;

import com.mirafen.CellException;
import com.mirafen.sheet.Cell;
import com.mirafen.sheet.CalcContext;
import com.mirafen.sheet.RecordReader;
import com.mirafen.sheet.Workbook;

import java.io.File;

/**
* handles hyperlink records.
*/

public class HyperlinkReader implements CalcContext.Handler 
{
  private final Workbook workbook;
  private final RecordReader reader;

  public HyperlinkReader( final Workbook p_workbook, final RecordReader p_reader )
	{
    workbook = p_workbook;
		reader = p_reader;
  }
  
  @Override
  public boolean handle( int id, Cell owner ) throws Exception
	{
    // Returning false for any other id lets the caller offer the record to another handler.
    switch (id) {
      case 0x0800:
        readTextRecord(owner);
        break;
      case 0x01B8:
        readHyperlink(owner);
        break;
      default:
        return false;
    }
    return true;
  }

  @Override
  public void close() throws CellException
	{
	}

  private Hyperlink readHyperlink(Cell data) throws Exception
	{
    final Hyperlink hlink = new Hyperlink(data);
    if (readTarget(hlink)) {
      data.addHyperlink(hlink);
    } else if (hlink.getOriginalRange() != null) {
      hlink.setOriginalRange(hlink.getRange());
    }
    return hlink;
  }

  /**
   * Reads the header short, four bound shorts, then UTF-16 units up to a zero terminator; for
   * example 'H','i',0 gives "Hi".
   */
  private void readTextRecord( Cell data ) throws Exception
	{
    reader.readShort(); // the record type again (frtRefHeaderNoGrbit)
    final int top = (int) reader.readShort();
    final int bottom = (int) reader.readShort();
    final int left = (int) reader.readShort();
    final int right = (int) reader.readShort();

    final StringBuffer sb = new StringBuffer();
    for ( char h = (char) reader.readShort(); h != 0x0000; h = (char) reader.readShort()) {
      sb.append(h);
    }
    
    final String s = sb.toString();
    // An empty tooltip or bounds with no attached hyperlink leave every link unchanged.
    if ((s != null) && (s.length() > 0) && !data.getHyperlinks(top, left, bottom, right).isEmpty()) {
      data.getHyperlinks(top, left, bottom, right).get(0).setToolTip(s);
    }
  }

  /**
   * A positive size reads at most that many UTF-16 units with no prefix; zero or negative first
   * reads an int count. For example, a count of 3 followed by 'a','b',0 returns "ab" at the
   * terminator, so the two-byte skip for negative sizes runs only when no zero unit appears within
   * the count.
   */
  private String readString( int size ) throws Exception
	{
    boolean isWide = size < 0;
    if (size <= 0) size = reader.readInt();
    final StringBuffer sb = new StringBuffer();
    for (int i = 0; i < size; i++) {
      final char h = (char) reader.readShort();
      if( h == 0x0000 ) return( sb.toString() );
      sb.append(h);
    }
    if (isWide) reader.skip(2);
    return sb.toString();
  }

  
  /**
   * Mirrors readString with one byte per character and a one-byte skip.
   */
  private String readByteString( int size ) throws Exception
	{
    boolean isWide = size < 0;
    if (size <= 0) size = reader.readInt();
    final StringBuffer sb = new StringBuffer();
    for (int i = 0; i < size; i++) {
      final char h = (char) reader.readByte();
      if((int) h == 0x0000) return( sb.toString() );
      sb.append(h);
    }
    if (isWide) reader.skip( 1 );
    return sb.toString();
  }

  private boolean readTarget(final Hyperlink hlink) throws Exception
	{
	
		// cell ranges
	
    int top = (int) reader.readShort();
    final int bottom = (int) reader.readShort();
    final int left = (int) reader.readShort();
    final int right = (int) reader.readShort();
	
	if (top == 49) {
		top = 49;
	}	
	
    // Skips the 20 bytes that HyperlinkWriter writes as its fixed header.
    reader.skip(20);
    final int bits = reader.readInt() ;
    // The description is present when bit 0x04 or 0x10 is set.
    final String description = (bits & 0x14) == 0 ? null : readString(-1);
    String linkName = null;
    byte linkType = -1;
    if (((bits & 0x80) != 0)) {
      reader.skip(reader.readInt() * 2);
    }
    // Bit 0x100 yields type 5, with both slash kinds turned into the platform separator.
    if ((bits & 0x100) != 0) {
      linkName = Hyperlink.replace(readString(-1),"\\",File.separator);
      linkName = Hyperlink.replace(linkName,"/",File.separator);
      linkType = 5;
    } else if ((bits & 0x1) != 0) {
      // Only the first int of the class id is compared, read as unsigned.
      final long clsid = reader.readInt() & 0xffffffffL;
      if (clsid == 0x0303L) {
        linkType = (byte) ((bits & 0x2) != 0 ? 3 : 4);

        reader.skip(12);
        // Count of parent steps, later prepended as "..\"; for example 2 and "a.xls" give
        // "..\..\a.xls" before separator conversion.
        int ups = (int) reader.readShort();
        linkName = readByteString(-1);
        // Skips the 24 bytes the writer emits as one marker int and five zero ints.
        reader.skip(24);
        if (reader.readInt() != 0) {
          // A byte length halved to a character count; the skipped two bytes are the 0x0003 short
          // the writer puts before the wide path.
          int optional_link_len = reader.readInt() / 2;
          reader.skip(2);
          String optional_link_name = readString(optional_link_len );
          if (optional_link_name != null && optional_link_name.length() > 0) {
            linkName = optional_link_name;
          }
        }
        if (ups > 0) {
          String s = "";
          while (ups > 0) {
            ups--;
            s += "..\\";
          }
          linkName = s + linkName;
        }
			linkName = Hyperlink.replace(linkName,"\\",File.separator);
			linkName = Hyperlink.replace(linkName,"/",File.separator);
      } else if (clsid == 0x79EAC9E0L) {
        linkType = (byte) ((bits & 0x2) != 0 ? 1 : 2);
        
        reader.skip(12);
        // The length is in bytes and includes the terminator, so readString stops at the zero
        // unit.
        linkName = readString(reader.readInt() / 2);
				linkName = Hyperlink.replace(linkName,"\\","/");
				linkName = Hyperlink.replace(linkName,File.separator,"/");
      }
    }
    // Bit 0x08 adds an anchor: alone it makes a type 0 link, otherwise it is appended after '#'.
    if ((bits & 0x08) != 0) {
      if (linkName == null) {
        linkType = 0;
        linkName = readString(-1);
      } else {
        linkName += "#" + readString(-1);
      }
    }

    hlink.setBounds(top,left,bottom,right);
	hlink.setType(linkType);
    hlink.setTarget(linkName); 
      // The tooltip is cleared here, and a following 0x0800 record may set it.
      hlink.setToolTip(null);
    hlink.setText(description);

    return hlink.getType() != -1;
  }
}
