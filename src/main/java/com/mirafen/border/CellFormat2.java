/*
 * Keeps a cell's text formatting, packing wrap and anchor bits, fill pattern, vertical and
 * horizontal alignment and rotation into one int beside an indent, an attribute map and font runs,
 * the last two created on first use. Setters compare with the current bits first and return true
 * only on a real change, which lets callers decide whether anything needs redoing. Font calls
 * forward to the FontRuns object. Static helpers map small integer codes onto one another.
 */
package com.mirafen.border;

import com.mirafen.core.CopyUtil;
import com.mirafen.core.Composite;
import com.mirafen.core.Copyable;
import com.mirafen.core.EvalContext;
import com.mirafen.core.CellSink;

import java.util.HashMap;

public class CellFormat2 extends Composite{
	/**
	 * Null until getRuns creates it or copy fills it; clear sets it back to null.
	 */
	private FontRuns runs;
	/**
	 * Bits: 0 word wrap, 1 char wrap, 3, 4, 5 auto rotation, 6 top anchor, 7, 8-11 pattern, 12-15
	 * vertical, 16-23 rotation plus 90, 24-25 horizontal alignment, 26 truncate.
	 */
	private int flags;
	private int indent = 0;
	private HashMap<String, String> attributes;

	public void setRuns(FontRuns newRuns){
		runs = newRuns;
	}

	public FontRuns getRuns(){
		if(runs == null){
			runs = new FontRuns();
		}
		return runs;
	}

	/**
	 * Rotation code 0 stores 0 degrees as 90 in bits 16-23; the pattern starts at 1.
	 */
	public CellFormat2(){
		setPattern(1);
		setVertical(0);
		setRotationCode(0);
		setAlignH(0);
	}

	protected CellFormat2(CellFormat2 copyfrom, EvalContext copyinfo){
		super(copyfrom, copyinfo);
	}

	public Copyable newInstance(EvalContext copyinfo){
		return new CellFormat2(this, copyinfo);
	}

	/**
	 * The source must be a CellFormat2 or the cast fails; runs go through CopyUtil, flags and
	 * indent are taken as plain values.
	 */
	public void copy(CellSink copyfrom, EvalContext copyinfo){
		CellFormat2 proto = (CellFormat2) copyfrom;
		runs = (FontRuns) CopyUtil.copyValue(proto.runs, copyinfo);
		flags = proto.flags;
		indent = proto.indent;
	}

	public HashMap<String, String> getAttributes(){
		if(attributes == null){
			attributes = new HashMap<String, String>();
		}
		return attributes;
	}

	public boolean isBit3(){
		return (flags & (0x1 << 3)) != 0;
	}

	public boolean setBit3(boolean bit3){
		if(bit3 == isBit3()){
			return false;
		}
		if(bit3){
			flags |= (0x1 << 3);
		}else{
			flags &= ~(0x1 << 3);
		}
		return true;
	}

	/* Fill pattern (bits 8-11) */

	public int getPattern(){
		return (flags & (0xf << 8)) >>> 8;
	}

	/**
	 * The value is ORed in unmasked, so it must fit the four-bit field (0-15); the vertical and
	 * alignment setters follow the same rule for their own widths.
	 */
	public boolean setPattern(int pattern){
		if(getPattern() != pattern){
			flags &= ~(0xf << 8);
			flags |= (pattern << 8);
			return true;
		}
		return false;
	}

	/* Horizontal Alignment (bits 24, 25) */

	public int getAlignH(){
		return (flags & (0x3 << 24)) >>> 24;
	}

	public boolean setAlignH(int halign){
		if(getAlignH() != halign){
			flags &= ~(0x3 << 24);
			flags |= (halign << 24);
			return true;
		}
		return false;
	}

	public boolean isTopAnchored(){
		return (flags & (0x01 << 6)) != 0;
	}

	public boolean setTopAnchored(boolean topAnchored){
		if(topAnchored == isTopAnchored()){
			return false;
		}
		if(topAnchored){
			flags |= (0x01 << 6);
		}else{
			flags &= ~(0x01 << 6);
		}
		return true;
	}

	public boolean isTruncateToFit(){
		return (flags & (0x01 << 26)) != 0;
	}

	public boolean setTruncateToFit(boolean truncate){
		if(truncate == isTruncateToFit()){
			return false;
		}
		if(truncate){
			flags |= (0x01 << 26);
		}else{
			flags &= ~(0x01 << 26);
		}
		return true;
	}

	public int getIndent(){
		return indent;
	}

	public void setIndent(int indent){
		this.indent = indent;
	}

	public boolean isBit7(){
		return (flags & (0x01 << 7)) != 0;
	}

	public boolean setBit7(boolean bit7){
		if(bit7 == isBit7()){
			return false;
		}
		if(bit7){
			flags |= (0x01 << 7);
		}else{
			flags &= ~(0x01 << 7);
		}
		return true;
	}

	public boolean isBit4(){
		return (flags & (0x01 << 4)) != 0;
	}

	public boolean setBit4(boolean bit4){
		if(bit4 == isBit4()){
			return false;
		}
		if(bit4){
			flags |= (0x01 << 4);
		}else{
			flags &= ~(0x01 << 4);
		}
		return true;
	}

	/* Vertical Alignment (bits 12-15) */

	public int getVertical(){
		return (flags & (0xf << 12)) >>> 12;
	}

	public boolean setVertical(int valign){
		if(getVertical() != valign){
			flags &= ~(0xf << 12);
			flags |= (valign << 12);
			return true;
		}
		return false;
	}

	/**
	 * False only for code 4, which getRotationCode gives for any angle other than -90, 0, 90 and
	 * 91.
	 */
	public boolean isKnownRotation(){
		int rot = getRotationCode();
		return rot == 0 || rot == 2 || rot == 3 || rot == 1;
	}

	public boolean isAutoRotation(){
		return (flags & (0x01 << 5)) != 0;
	}

	public boolean setAutoRotation(boolean autoRotation){
		if(autoRotation == isAutoRotation()){
			return false;
		}
		if(autoRotation){
			flags |= (0x01 << 5);
		}else{
			flags &= ~(0x01 << 5);
		}
		return true;
	}

	/* Rotation (bits 16-23), stored with an offset of 90 */

	public int getRotation(){
		// Stored values 0-255 read back as -90 to 165; for example, stored 180 gives 90.
		return ((flags & (0xff << 16)) >>> 16) - 90;
	}

	/**
	 * setRotation(-90) writes 0 into the field; the value plus 90 must stay within 0-255.
	 */
	public boolean setRotation(int rot){
		if(rot != getRotation()){
			rot += 90;
			flags &= ~(0xff << 16);
			flags |= (rot << 16);
			return true;
		}
		return false;
	}


	/* Rotation codes */

	public int getRotationCode(){
		switch(getRotation()){
			case -90:
				return 3;
			case 0:
				return 0;
			case 90:
				return 2;
			case 91:
				return 1;
			default:
				return 4;
		}
	}

	/**
	 * Inverse of getRotationCode for 0-3; other codes, 4 included, write nothing and return false.
	 */
	public boolean setRotationCode(int rot){
		switch(rot){
			case 0:
				return setRotation(0);
			case 2:
				return setRotation(90);
			case 1:
				return setRotation(91);
			case 3:
				return setRotation(-90);
			default:
				return false;
		}
	}

	public boolean setWordWrap(boolean value){
		if(isWordWrap() == value){
			return false;
		}
		if(value){
			flags |= (0x1 << 0);
		}else{
			flags &= ~(0x1 << 0);
		}
		return true;
	}


	public boolean isWordWrap(){
		return (flags & (0x1 << 0)) != 0;
	}

	public boolean setCharWrap(boolean value){
		if(isCharWrap() == value){
			return false;
		}
		if(value){
			flags |= (0x1 << 1);
		}else{
			flags &= ~(0x1 << 1);
		}
		return true;
	}

	public boolean isCharWrap(){
		return (flags & (0x1 << 1)) != 0;
	}

	/*package*/ int runIndexAt(int index){
		return getRuns().indexOfRunAt(index);
	}

	/* Font manipulation */

	public boolean setFont(TextStyle f){
		return getRuns().setFont(f);
	}

	public boolean setFontRange(TextStyle f, int start, int len, int tlen){
		return getRuns().setFontRange(f, start, len, tlen);
	}

	public boolean setFonts(TextStyle[] ranges, int[] starts){
		return getRuns().setRuns(ranges, starts);
	}

	/* Compare Functions */

	public boolean isSameFormat(CellFormat2 that){
		if(flags != that.flags){
			return false;
		}
		if(runs == that.runs){
			return true;
		}
		if(runs != null && that.runs != null){
			return runs.sameRuns(that.runs);
		}
		return false;
	}

	public boolean equals( CellSink proto ){
		return isSameFormat((CellFormat2) proto);
	}

	public boolean equals(CellSink proto, EvalContext cxt){
		return isSameFormat((CellFormat2) proto);
	}

	/**
	 * Flags and indent survive, so a cleared format keeps its alignment and rotation.
	 */
	public void clear(){
		if(runs != null){
			runs.clear();
			runs = null;
		}
	}

	public boolean isEmpty(){
		return (runs == null) || runs.isEmpty();
	}

	public int getFontCount(){
		return runs != null ? runs.getRunCount() : 0;
	}

	public TextStyle getFont(int index){
		return getRuns().getFont(index);
	}

	public int getFontStart(int index){
		return getRuns().getStart(index);
	}

	public String toString(){
		return super.toString();
	}

	/**
	 * 1-3 map to themselves, 4 to 5, anything else to 1.
	 */
	static public int mapFlag(int fmtType){
		switch(fmtType){
			case 1:
				return 1;
			case 2:
				return 2;
			case 3:
				return 3;
			case 4:
				return 5;
			default:
				return 1;
		}
	}

	/**
	 * 0, 1 and 4 give 1; 2 and 6 give 2; 3 gives 3; 5 gives 4; any other value gives 1.
	 */
	static public int mapCategory(int fmtType){
		switch(fmtType){
			case 1:
			case 4:
			case 0:return 1;
			case 2:
			case 6:
				return 2;
			case 3:
				return 3;
			case 5:
				return 4;
		}
		return 1;
	}

	public static int unmapCode(int flag){
		switch(flag){
			case 1:
				return 0;
			case 2:
				return 1;
			case 3:
				return 2;
			case 4:
				return 3;
			default:
				return 0;
		}
	}

	/**
	 * Adds one to codes 0-3, so mapCode(2) = 3, and unmapCode(3) = 2 undoes it; other codes give
	 * 1.
	 */
	public static int mapCode(int code){
		switch(code){
			case 0:
				return 1;
			case 1:
				return 2;
			case 2:
				return 3;
			case 3:
				return 4;
			default:
				return 1;
		}
	}
}
