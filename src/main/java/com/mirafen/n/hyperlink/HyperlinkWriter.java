/*
 * Writes a Hyperlink through a MergeContext as a 0x01B8 record that mirrors the layout
 * HyperlinkReader parses: bounds, the fixed 20-byte header, an option-flag int, then a body chosen
 * by link type. Types 3 and 4, and type 0 when the target has a file path, share
 * writeHyperlinkBody, which strips leading parent steps with truncateEscapeSequences and stores
 * their count from countEscapeSequences. When a tooltip is set, write closes the first record and
 * then writes a separate 0x0800 record with the same bounds.
 */
package com.mirafen.n.hyperlink;

import com.mirafen.sheet.MergeContext;
import com.mirafen.sheet.RangeBase;

public class HyperlinkWriter
{
	private final MergeContext writer;
	// header written in front of every hyperlink record body
	private static final byte[] STD_LINK_HEADER = new byte[]
	{
              -48, -55, -22, 121, -7, -70, -50, 17, -116, -126, 0, -86, 0, 75, -87, 11,
              2, 0, 0, 0,
          };

	public HyperlinkWriter(MergeContext writer)
	{
		this.writer = writer;
	}

  /**
   * A negative p_len writes an int prefix of length plus one, every character, then a zero
   * terminator; zero writes the prefix without the terminator; a positive value writes exactly
   * p_len characters with neither. For example "ab" with -1 writes 3, 'a', 'b', 0.
   */
  private static void writeString( MergeContext out, 
													final String s, 
													final int p_len )
													throws Exception
	{
    boolean isWide = p_len < 0;
    int len = p_len;
    if (len <= 0) {
      len = s.length();
      out.writeInt(len + 1);
    }
    for (int i = 0; i < len; i++) {
      out.writeShort((short) s.charAt(i));
    }
    if (isWide) {
      out.writeShort((short) 0);
    }
  }

  /**
   * Same rules as writeString, but writes only the low eight bits of each character.
   */
  private static void writeByteString( MergeContext out, 
												final String s, 
												final int p_len ) 
												throws Exception
	{
    boolean isWide = p_len < 0;
    int len = p_len;
    if (len <= 0) {
      len = s.length();
      out.writeInt(len + 1);
    }
    for (int i = 0; i < len; i++) {
      out.writeByte((byte) s.charAt(i));
    }
    if (isWide) {
      out.writeByte((byte) 0);
    }
  }

  private void writeString(MergeContext out, final String s) throws Exception
	{
    writeString(out, s, -1);
  }

  private static void writeByteString(MergeContext out, final String s) throws Exception
	{
    writeByteString( out, s, -1);
  }

	/**
	* Strips the leading parent directory steps (such as '..\') from the path
	* of links of type 2 and 4.
	*/

  private static String truncateEscapeSequences( int type, String s)
	{

    // For example, "..\..\a.xls" with type 4 loses three characters twice and becomes "a.xls"; the
    // third character fixes which separator counts as a step.
    if (type == 4 || type == 2) {
      int idx = s.indexOf("..");
      if (idx == 0) {
        String parentStep = ".." + s.charAt(2);
        while (idx == 0) {
          s = s.substring(3);
          idx = s.indexOf(parentStep);
        }
      }
    }
    return s;
  }

	/**
	* Counts the leading parent directory steps (such as '..\') in the path
	* of links of type 2 and 4.
	*/

  private static int countEscapeSequences(int type, String s)
	{
    // For "..\..\a.xls" with type 2 this returns 2, the same steps truncateEscapeSequences
    // removes.
    int sequences = 0;
    if (type == 4 || type == 2) {
      int idx = s.indexOf("..");
      if (idx == 0) {
        String parentStep = ".." + s.charAt(2);
        while (idx == 0) {
          sequences++;
          s = s.substring(3);
          idx = s.indexOf(parentStep);
        }
      }
    }
    return sequences;
  }

	/**
	 * The leading 0x0303 is the class-id word the reader compares; it reads it and skips the next
	 * 12 bytes.
	 */
	private void writeHyperlinkBody(
		Hyperlink hlink, 
		String url, 
		boolean isAbsolute) throws Exception
	{
	  writer.writeInt(0x0303);
    writer.writeInt(0); // a magic number
    writer.writeInt(0xC0);
    writer.writeInt(0x46000000);
    // Absolute paths keep every character and record zero parent steps.
    if (isAbsolute) { // no parents
      writer.writeShort((short) 0);
    } else {
      writer.writeShort((short)
				countEscapeSequences(hlink.getType(), url));
      url = truncateEscapeSequences(hlink.getType(), url);
    }
    writeByteString(writer, url);
    writer.writeInt(0xDEADFFFF);

    for( int i=0; i<5; i++ ) {
      writer.writeInt(0x00000000);
    }
    // Uses the truncated url, so the byte copy and the wide copy hold the same path.
    int len = url.length();
    // The first int must be nonzero for the reader to read the wide path; the second, halved,
    // gives its character count.
    writer.writeInt(len * 2 + 6);
    writer.writeInt(len * 2);
    writer.writeShort((short) 0x0003);
    writeString( writer, url, len);
	}

  public void write(Hyperlink hlink) throws Exception
	{
    writer.beginRecord(0x01B8);

		RangeBase br = hlink.getRange();
    writer.writeShort((short) br.getLeft());
    writer.writeShort((short) br.getRight());
    writer.writeShort((short) br.getTop());
    writer.writeShort((short) br.getBottom());
    writer.write(STD_LINK_HEADER);

    // Each flag int sets the bits the reader tests: 0x1 for a moniker body, 0x2 to choose type 1
    // or 3, 0x08 for an anchor and 0x100 for type 5.
    switch (hlink.getType())
		{
			case 0:
				String locTarget = Hyperlink.getFilePath(hlink.getTarget());
				if (locTarget != null) {
					boolean isAbsolute = ! Hyperlink.isAbsolutePath(hlink.getBase(), locTarget);
					writer.writeInt(8|(isAbsolute ? 0x03 : 1));
					writeHyperlinkBody(hlink, locTarget, isAbsolute);
				} else {
					// With only flag 8 the reader restores this as a type 0 link from the plain
					// target string.
					writer.writeInt(8);
					writeString(writer, hlink.getTarget());
				}
				break;
			case 1:
			case 2:
		    writer.writeInt(hlink.getType() == 1 ? 0x03:0x01);
				writer.writeInt(0x79EAC9E0);
				writer.writeInt(0x11CEBAF9);
				writer.writeInt(0xAA00828C);
				writer.writeInt(0x0BA94B00);
				int len = hlink.getTarget().length();
				// The byte length includes a terminator, written as the zero short after the
				// characters.
				writer.writeInt((len + 1) * 2);
				writeString(writer, hlink.getTarget(), len);
				writer.writeShort((short) 0);
				break;
			case 3:
			case 4:
				// With an anchor, flag 0x08 is added and the anchor follows the body; the reader
				// rejoins it with '#'.
				String anchor = Hyperlink.getAnchor(hlink.getTarget());
				if (anchor == null) {
					writer.writeInt(hlink.getType() == 3 ? 0x03:0x01);
					writeHyperlinkBody(hlink, hlink.getTarget(), hlink.getType() == 3 );
				} else {
					writer.writeInt(8|(hlink.getType() == 3 ? 0x03:0x01));
					writeHyperlinkBody(hlink, Hyperlink.stripAnchor(hlink.getTarget()), hlink.getType() == 3);
					writeString(writer, anchor);
				}
				break;
			case 5:
				// 0x103 includes 0x100, so the reader takes its type 5 branch.
				writer.writeInt(0x103);
				writeString(writer, hlink.getTarget());
				break;
		}
		writer.endRecord();
		
		final String toolTip = hlink.getToolTip();
		// An empty tooltip still writes a record with just the terminator, which the reader then
		// ignores.
		if (null != toolTip) {
			writer.beginRecord(0x0800);
			writer.writeShort((short) 0x0800); // the record type again, as the record's header (frtRefHeaderNoGrbit)
			writer.writeShort((short) br.getLeft());
			writer.writeShort((short) br.getRight());
			writer.writeShort((short) br.getTop());
			writer.writeShort((short) br.getBottom());
			for ( int i=0;i<toolTip.length(); i++ ) {
				writer.writeShort((short) toolTip.charAt(i));
			}
			writer.writeShort((short) 0);
			writer.endRecord();
		}
  }

}
