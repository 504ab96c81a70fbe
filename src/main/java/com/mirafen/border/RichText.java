/*
 * Pairs a TextBuffer with a CellFormat2, creating each on first access through getText and
 * getFormat. Setters forward to the format or buffer and, only when that reports a change, pass
 * the bit for the changed aspect to applyToSpans, so registered TextLayout spans learn what
 * changed. Spans come from newSpan or addSpan and are kept in a Vector. Equality looks at text and
 * format, while ordering compares the text alone.
 */
package com.mirafen.border;

import com.mirafen.core.CopyUtil;
import com.mirafen.core.Composite;
import com.mirafen.core.Copyable;
import com.mirafen.core.EvalContext;
import com.mirafen.core.TextBuffer;
import com.mirafen.core.CellSink;

import java.util.Vector;

/**
 * Plain text plus a lazily created CellFormat2. Each change that takes effect flags every attached
 * TextLayout span: 1 text, 2 pattern, 4 vertical, 8 rotation, 16 word/character wrap, 32 fonts,
 * 64 top anchoring, 128 horizontal alignment, 256 truncate to fit.
 */
public class RichText extends Composite{
	private TextBuffer text;
	private CellFormat2 format;
	/**
	 * Holds TextLayout objects; null until the first span is added.
	 */
	private Vector spans;

	public RichText(){
	}

	protected RichText(RichText copyfrom, EvalContext copyinfo){
		super(copyfrom, copyinfo);
	}

	public CellFormat2 getFormat(){
		if(format == null){
			format = new CellFormat2();
		}
		return format;
	}

	public void setRuns(FontRuns newRuns){
		getFormat().setRuns(newRuns);
	}

	public FontRuns getRuns(){
		return getFormat().getRuns();
	}

	/** The font runs of the text, as getRuns. */
	public FontRuns getFontRuns(){
		return getRuns();
	}

	/**
	 * Stores the reference as given and flags the text bit even if the content is unchanged.
	 */
	public void setText( TextBuffer newText ){
		text = newText;
		applyToSpans(1);
	}

	/**
	 * Appends the characters of a paragraph; its runs are set on the text separately (setRuns).
	 */
	public void appendText(StyledString paragraph){
		getText().appendBuffer(paragraph);
		applyToSpans(1);
	}

	public TextBuffer getText(){
		if(text == null){
			text = new TextBuffer();
		}
		return text;
	}

	public String getPlainText(){
		return getText().toString();
	}

	/* Set up the plain text */

	private boolean replaceText(String text){
		// A null string counts as empty; spans are flagged only when the characters change.
		if(text == null){
			text = "";
		}
		if(!getText().equalsString(text)){
			getText().setString(text);
			applyToSpans(1);
			return true;
		}
		return false;
	}

	/**
	 * A null buffer empties the text, flagging spans only if it held characters.
	 */
	private boolean replaceTextValue(TextBuffer text){
		TextBuffer thisText = getText();
		if(text == null){
			if(thisText.size != 0){
				thisText.setString("");
				applyToSpans(1);
				return true;
			}
			return false;
		}
		if(!thisText.equalsBuffer(text)){
			thisText.setBuffer(text);
			applyToSpans(1);
			return true;
		}
		return false;
	}

	/**
	 * The first run's font survives when the value is non-empty and either exactly one run exists
	 * or the new length equals the current one; it is then reapplied to the whole text. Otherwise
	 * setFont(null) switches to the default font. Example: two runs over 5 characters and a new
	 * 7-character string give the default font.
	 */
	public boolean setPlainText( String text ){
		int textlen = 0;
		if(text != null){
			textlen = text.length();
		}
		/* Checks if we need to preserve an existing font */
		if(isEmpty() || (getFontCount() != 1 && (getText() == null || textlen != getText().size))){
			return setPlainTextWithFont(text, null);
		}
		return setPlainTextWithFont(text, getFont(0));
	}

	/**
	 * Same font rule as setPlainText, with the length taken from the buffer's size.
	 */
	public boolean setTextValue( TextBuffer text ){
		int textlen = 0;
		if(text != null){
			textlen = text.size;
		}
		/* Checks if we need to preserve an existing font */
		if(isEmpty() || (getFontCount() != 1 && (getText() == null || textlen != getText().size))){
			return setTextValueWithFont(text, null);
		}
		return setTextValueWithFont(text, getFont(0));
	}

	/**
	 * Text and font are set separately and true means either changed; a null font falls back to
	 * FontRuns.defaultFont.
	 */
	public boolean setPlainTextWithFont(String text, TextStyle font){
		boolean changed = replaceText(text);
		if(setFont(font)){
			changed = true;
		}
		return changed;
	}

	public boolean setTextValueWithFont(TextBuffer text, TextStyle font){
		boolean changed = replaceTextValue(text);
		if(setFont(font)){
			changed = true;
		}
		return changed;
	}

	/**
	 * The runs are replaced as given, without checking them against the new text length.
	 */
	public boolean setPlainTextWithFonts(String text, TextStyle[] ranges, int[] starts){
		boolean changed = replaceText(text);
		if(setFonts(ranges, starts)){
			changed = true;
		}
		return changed;
	}

	/* Simple CellFormat Pass-thru methods */

	public int getPattern(){
		return getFormat().getPattern();
	}

	public void setPattern(int pattern){
		if(getFormat().setPattern(pattern)){
			applyToSpans(2);
		}
	}

	public int getVertical(){
		return getFormat().getVertical();
	}

	public void setVertical(int vertAlign){
		if(getFormat().setVertical(vertAlign)){
			applyToSpans(4);
		}
	}

	public int getRotation(){
		return getFormat().getRotation();
	}

	/**
	 * Rotation and rotation code flag the same bit, since both write the same field.
	 */
	public void setRotation(int rotation){
		if(getFormat().setRotation(rotation)){
			applyToSpans(8);
		}
	}

	public int getRotationCode(){
		return getFormat().getRotationCode();
	}

	public boolean isBit6(){
		return getFormat().isTopAnchored();
	}

	/** Bit 6 (set for unrotated text): text taller than its box keeps its top edge. */
	public boolean isTopAnchored(){
		return isBit6();
	}

	public void setTopAnchored(boolean topAnchored){
		if(getFormat().setTopAnchored(topAnchored)){
			applyToSpans(64);
		}
	}

	public boolean isTruncateToFit(){
		return getFormat().isTruncateToFit();
	}

	public void setTruncateToFit(boolean truncate){
		if(getFormat().setTruncateToFit(truncate)){
			applyToSpans(256);
		}
	}

	public void setRotationCode( int rotCode ){
		if(getFormat().setRotationCode(rotCode)){
			applyToSpans(8);
		}
	}

	public void setWordWrap( boolean val ){
		if(getFormat().setWordWrap(val)){
			applyToSpans(16);
		}
	}

	public boolean isWordWrap(){
		return getFormat().isWordWrap();
	}

	public void setCharWrap( boolean val ){
		if(getFormat().setCharWrap(val)){
			applyToSpans(16);
		}
	}

	public boolean isCharWrap(){
		return getFormat().isCharWrap();
	}

	/*package*/ int runIndexAt(int index){
		return getFormat().runIndexAt(index);
	}

	/* Font manipulation */

	public boolean setFont( TextStyle f ){
		if(getFormat().setFont(f)){
			applyToSpans(32);
			return true;
		}
		return false;
	}

	/**
	 * Passes the current plain text length so runs past the end are trimmed.
	 */
	public boolean setFontRange(TextStyle f, int start, int len){
		if(getFormat().setFontRange(f, start, len, getPlainText().length())){
			applyToSpans(32);
			return true;
		}
		return false;
	}

	public boolean setFonts(TextStyle[] ranges, int[] starts){
		if(getFormat().setFonts(ranges, starts)){
			applyToSpans(32);
			return true;
		}
		return false;
	}


	/* Alignment switching */

	public int getAlignH(){
		return getFormat().getAlignH();
	}

	public boolean setAlignH(int option){
		if(getFormat().setAlignH(option)){
			applyToSpans(128);
			return true;
		}
		return false;
	}

	/* Methods for comparing */

	public boolean sameText( TextBuffer text ){
		// Null matches only null, so a never-created buffer differs from an empty one.
		return this.text == text || this.text != null && text != null && this.text.equalsBuffer(text);
	}

	public boolean sameFormat( CellFormat2 format ){
		return this.format == format || this.format != null && format != null && this.format.isSameFormat(format);
	}

	/**
	 * Reads the fields directly rather than through the lazy getters, so comparing creates
	 * nothing.
	 */
	public boolean isSameAs(RichText that){
		return sameText(that.text) && sameFormat(that.format);
	}

	public boolean equals(CellSink proto){
		return isSameAs((RichText) proto);
	}

	public boolean equals(CellSink proto, EvalContext evalContext){
		return isSameAs((RichText) proto);
	}

	/* TextBuffer compare methods */

	public int compareText(TextBuffer that){
		return getText().compareWith(that);
	}

	/**
	 * proto.getText() creates the other side's buffer if it had none.
	 */
	public int compareRichText(RichText proto){
		return compareText(proto.getText());
	}

	public int compare(CellSink proto){
		return compareRichText((RichText) proto);
	}

	public int compare(CellSink proto, EvalContext cxt){
		return compareRichText((RichText) proto);
	}

	/* Other methods needed to be a Value */

	public void clear(){
		if(text != null){
			text.clear();
			text = null;
		}
		if(format != null){
			format.clear();
			format = null;
		}
	}

	public Copyable newInstance(EvalContext copyinfo){
		return new RichText(this, copyinfo);
	}

	/**
	 * Text and format go through CopyUtil before the superclass copy; spans are not taken from the
	 * source.
	 */
	public void copy(CellSink copyfrom, EvalContext copyinfo){
		RichText proto = (RichText) copyfrom;
		text = (TextBuffer) CopyUtil.copyValue(proto.text, copyinfo);
		format = (CellFormat2) CopyUtil.copyValue(proto.format, copyinfo);
		super.copy(copyfrom, copyinfo);
	}

	/**
	 * Empty means no characters and no font runs; flag settings are not considered.
	 */
	public boolean isEmpty(){
		return (text == null || text.size < 1) && (format == null || format.isEmpty());
	}

	/* Span handling methods. */

	public TextLayout newSpan(){
		// The layout is bound to this object and registered at the end of the list.
		TextLayout run = new TextLayout(this, null, null);
		if(spans == null){
			spans = new Vector();
		}
		spans.addElement(run);
		return run;
	}

	private TextLayout spanAt(int index){
		TextLayout run = null;
		if(spans != null && index >= 0 && index < spans.size()){
			run = (TextLayout) spans.elementAt(index);
		}
		return run;
	}

	/**
	 * Returns the span's index; a span already present keeps its first index, and null creates and
	 * registers a fresh one.
	 */
	public int addSpan(TextLayout run){
		if(run == null){
			newSpan();
		}else{
			if(spans == null){
				spans = new Vector();
			}else{
				/* Make sure this hasn't already been added */
				for(int i = 0; i < spans.size(); i++)if(spanAt(i) == run){
					return i;
				}
			}
			spans.addElement(run);
		}
		return spans.size() - 1;
	}

	/**
	 * type is one of the change bits in the class comment; each registered span receives it
	 * through addFlags.
	 */
	public void applyToSpans(int type){
		if(spans != null){
			for(int i = 0; i < spans.size(); i++){
				spanAt(i).addFlags(type);
			}
		}
	}

	/**
	 * Counts and fonts are read through getFormat, which creates the format if missing.
	 */
	public int getFontCount(){
		return getFormat().getFontCount();
	}

	public TextStyle getFont(int index){
		return getFormat().getFont(index);
	}

	public int getFontStart(int index){
		return getFormat().getFontStart(index);
	}

	public String toString(){
		return super.toString();
	}
}
