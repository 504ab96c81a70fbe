/*
 * Holds one spreadsheet value as a type byte plus a double and an optional text buffer: type 0 is
 * empty, 1 number, 2 text, 3 boolean and 4 error, and booleans and error codes are stored in the
 * number field. Setters change the type together with its payload, and readers branch on the type
 * byte. Parsing turns text into a number, boolean, error, fraction or date by borrowing a token
 * scanner from the CellContext, trying each form in turn and then releasing the scanner.
 * Formatting goes the other way through emit, which renders each type with the context's number,
 * boolean and error texts. Comparison orders values by number, locale text or type code, and can
 * optionally put empty cells after all others.
 */
package com.mirafen.core;

import com.mirafen.distribution.DoubleCodec;
import com.mirafen.r.format.FormatNames;

/**
 * 
 * Class <CODE>CellValue</CODE> represents a simple cell value.
 * Can be Text, Number, Error, or Boolean.
 * 
 */

public class CellValue extends Composite {

	/**
	 * Value kind: 0 empty, 1 number, 2 text, 3 boolean, 4 error; every is and set method reads or
	 * writes this byte.
	 */
	public byte type;
	/**
	 * Booleans are stored as 1 or 0 and errors as their code; setEmpty and clear reset it to 0.
	 */
	public double number;	//used to store boolean, error and number values
	/**
	 * Read only when type is 2; assign, setBool and the number setters leave an existing buffer
	 * attached, so it can hold stale text while the type is something else.
	 */
	public TextBuffer text;	//used to store text

	
	/**
	 * Shared number 0 built once in the static block below; it is an ordinary mutable CellValue.
	 */
	public static final CellValue ZERO;

	static {
	    ZERO = new CellValue();
	    ZERO.setZero();
	}
    
    /**
     * Leaves type, number and text at their defaults; only the superclass receives the original.
     */
    protected CellValue(CellValue original, EvalContext copyinfo) {
        super(original, copyinfo);
    }
    /**
     * Sets type and number directly with no text buffer, e.g. new CellValue((byte) 1, 2.5) is the
     * number 2.5.
     */
    public CellValue(byte type, double number) {
        setRaw(type, null, number);
    }

    public CellValue() {
        
    }

    public Copyable newInstance(EvalContext copyinfo) {
        return new CellValue(this, copyinfo);
    }

    /**
     * Retrieve the cell as a formatted string value based on the number format.
     */
    public void emit(TextBuffer buffer, CellContext ctx, NumberFormatSpec spec) {
        // Empty cells (type 0) match no case and append nothing.
        switch (type) {
            case 1:
                // Numbers are rendered by the context using the spec's leading entry.
                ctx.formatNumber(number, buffer, spec.leading);
                break;
            case 2:
                buffer.appendBuffer(text);
                break;
            case 3:
                boolean state = number != 0;
                // With criteria the boolean is written as the digit 1 or 0, otherwise as the
                // context's boolean text; any non-zero stored number counts as true.
                if (hasCriteria()) buffer.appendString(state ? "1" : "0"); else buffer.appendBooleanText(state, ctx);
                break;
            case 4:
                // The error code is truncated through int to a short before the lookup.
                short code = (short)(int)number;
                buffer.appendCharArrayRef(errorFor(code, ctx, spec.patch));
        }
    }

    /**
     *  Retrieve the value for an error code, based on the language and format id
     */
    public static EncodedText errorFor(short code, CellContext cc, int formatId) {
        // Codes 1 to 7 pick a fixed message id that is looked up through FormatNames; code 8 and
        // any unknown code return early through ErrorFactory with their own ids.
        int errorId;
        // Fetched before the switch because every branch encodes its text through this table.
        CharTable rawCodes = CharTable.getOrCreate(cc, formatId);
        switch (code) {
            case 1:
                errorId = 1073741872;
                break;
            case 2:
                errorId = 1073741873;
                break;
            case 3:
                errorId = 1073741874;
                break;
            case 4:
                errorId = 1073741875;
                break;
            case 5:
                errorId = 1073741876;
                break;
            case 6:
                errorId = 1073741877;
                break;
            case 7:
                errorId = 1073741878;
                break;
            case 8:
                return ErrorFactory.forContext(cc, formatId).encodedText(rawCodes, 1073742043);
            default:
                return ErrorFactory.forContext(cc, formatId).encodedText(rawCodes, 1073742044);
        }
        return FormatNames.obtain(cc, formatId).encodedText(rawCodes, errorId);
    }

    /**
     *  Retrieve the value for an error code based on the language of the given context.
     */
    public static EncodedText errorFor(short code, CellContext ac) {
        // Uses the context's language id as the format id.
        return errorFor(code, ac, ac.getLanguageId());
    }

    /**
     * Convert the value to a number, setting #VALUE! when that fails.
     */
    public boolean parse(CellContext ac) {
        // Numbers already qualify and are left unchanged.
        if(isNumber()) {
		    return true;
        } else if(isBool() || isEmpty()) {
            // Only the type is relabeled, so TRUE becomes 1, FALSE becomes 0 and empty becomes 0,
            // because the number field already holds that value.
            type = 1;
            return true;
        } else if (isText()) {
            // Text is replaced in place by whatever parseText recognizes; on failure the cell
            // becomes error 3, the code errorMessage names #VALUE!.
            if (!parseText(ac, text, null)) {
                if(!isError()){
                    setError((short) 3);
                }
                return false;
            }
        } else {
            // Errors keep their own code and return false.
            if(!isError()){
                setError((short) 3);
            }
            return false;
        }
        return true;
    }

    /**
     *  Set the value to empty
     */
    public void clear() {
        text = null;
        type = 0;
        number = 0;
    }
    public int compare(CellSink right){
        // Uses the default collation and compares empty cells by value, as compareWith does.
        return compareWith((CellContext) null, (CellValue) right);
    }
    public int compare(CellSink right, Evaluation collateInfo){
        // Without collation info this falls back to the plain comparison; otherwise the
        // Evaluation's node and active flag drive compareCells, with empty cells placed last.
        if(collateInfo == null){
            return compare(right);
        }
        return compareCells(collateInfo.node,
                (CellValue)right, true, collateInfo.active);
    }

    /**
     *  Compare two values using the standard rules
     */
	public int compareTo(CellValue other) {
	    return compareCells(null, other, false, true);
	}
	
	/**
	 * Compare two cells in the given context.
	 */
	public int compareWith(CellContext ac, CellValue other) {
	    return compareCells(ac, other, false, true);
	}
	public int compareAt(int pos, CellContext ac, CellValue right, boolean emptyFirst, boolean eachWord){
        // Two texts are compared from character position pos; for any other pair only position 0
        // gives a real comparison, and later positions report equal.
        if(isText() && right.isText()) {
            return text.compareFrom(pos, ac, right.text, eachWord);
        } else if(pos == 0){
            return compareCells(ac, right, emptyFirst, eachWord);
        }
        return 0;
	}
    /**
     *  Compare two cells.  
     *  @param ac the context in which to compare, null means use the default collation
     *  @param right the cell to compare against
     *  @param emptyFirst if true then empty sorts after any value
     *  @return -1 , 0 or 1
     */
	public int compareCells(CellContext ac, CellValue right, boolean emptyFirst, boolean eachWord) {
	    // Each branch handles one pairing and returns early; pairings it does not handle fall
	    // through to the type-code order at the end.
	    if(isNumber()){ //this
            if(right.isNumber()){
                // Two numbers compare by value through DoubleCodec.
                return DoubleCodec.compare(number, right.number);
            } else if(right.isEmpty()){
                // With emptyFirst the number comes first; otherwise the empty cell counts as 0, so
                // 5 against empty gives 1 and -2 against empty gives -1.
                return emptyFirst ? -1 : DoubleCodec.compare(number, 0);
            }
        } else if(right.isNumber()){
            if(isEmpty()){
                 return emptyFirst? 1 : DoubleCodec.compare(0,  right.number);
            }
        } else if(isText()){
            if(right.isText()){
                // Text pairs use the context's locale collation, and a null context means the
                // default collation.
                return text.compareLocale(ac, right.text, eachWord);
            } else if(right.isEmpty()){
                // Without emptyFirst, zero-length text equals an empty cell and longer text sorts
                // after it.
                return emptyFirst? -1  : (text.size <= 0 ? 0 : 1);
            }
        } else if(right.isText()){
            if(isEmpty()){
                return emptyFirst ? 1 : right.text.size <= 0 ? 0 : -1;
            }
        } else if(isBool() && right.isBool() || isError() && right.isError()) {
            // Booleans order FALSE before TRUE, and errors order by code, using the stored
            // numbers.
            if(number < right.number){
                return -1;
            } else if (number <= right.number){
                return 0;
            } else {
                return 1;
            }
        } else if(emptyFirst){
            // Any other pair with emptyFirst set puts an empty cell after every non-empty one,
            // e.g. empty against TRUE gives 1.
            if(isEmpty() ){
                return right.isEmpty()? 0 : 1;
            } else if(right.isEmpty()){
                return -1;
            }
        }
        //otherwise order by type
	    if(type < right.type) {
            // Mixed types fall back to the type-byte order empty, number, text, boolean, error;
            // for example the number 5 against the text "a" reaches here and gives -1.
            return -1;
        } else if(type <= right.type){
            return 0;
        } else {
            return 1;
        }
	}

	/**
	 *	Compare two values using the exact criteria, no numeric coercion.  
	 *  Different value types are never equal.  
	 */
	public boolean equalsValue(CellValue other) {
		// No coercion is done, so the number 1 and TRUE are unequal because their types differ.
		if (type != other.type) {
			return false;
		} else {
			// Text compares buffer contents; every other type, empty included, compares only the
			// number field.
			return isText() ? text.equalsBuffer(other.text) : number == other.number;
		}
	}

	/**
	 * Copy the value from another cell node.
	 */
	public final void assign(CellValue other) {
	    // The type is copied first so the branch below follows the source's type.
	    type = other.type;
	    if(type == 2){
            // An existing buffer is overwritten in place rather than replaced.
            if(text != null){
                text.assignFrom(other.text);
            } else {
                text = new TextBuffer(other.text);
            }
	    } else {
	        // Non-text sources copy only the number and leave any old buffer attached; text
	        // sources do not copy the number field.
	        number = other.number;
	    }
	}

    public void copy(CellSink v, EvalContext copyinfo){
        // Unlike assign, this copies all three fields and drops the buffer for non-text values;
        // text goes through CopyUtil with the copy info before the superclass copies its own
        // state.
        CellValue other = (CellValue)v;
        type = other.type;
        number = other.number;
        text = (type == 2)? (TextBuffer) CopyUtil.copy(other.text, copyinfo) : null;
        super.copy(v, copyinfo);
    }

	/**
	 * Map an offset to an error code.
	 */
	public static short typeForCode(int code) {
		// Maps the offsets 0, 7, 15, 23, 29 and 36 to codes 1 to 6 and any other offset to 7, e.g.
		// 15 gives 3; with codeOf sending 7 to 42, typeForCode(codeOf(c)) returns c for c from 1
		// to 7.
		int result;
		switch (code) {
			case 0:
				result = 1;
				break;
			case 7:
				result = 2;
				break;
			case 15:
				result = 3;
				break;
			case 23:
				result = 4;
				break;
			case 29:
				result = 5;
				break;
			case 36:
				result = 6;
				break;
			default:
				result = 7;
				break;
		}
		return (short) result;
	}
	/**
	 * Map an error code back to its offset.
	 */
	public static short codeOf(short type) {
	    // Starts at 42, so code 7 and any unlisted code keep that offset, e.g. codeOf(8) also
	    // gives 42.
	    int offset = 42;
	    switch (type) {
	        case 1:
	            offset = 0;
	            break;
	        case 2:
	            offset = 7;
	            break;
	        case 3:
	            offset = 15;
	            break;
	        case 4:
	            offset = 23;
	            break;
	        case 5:
	            offset = 29;
	            break;
	        case 6:
	            offset = 36;
	            break;
	        default:
	            break;
	    }
	    return (short) offset;
	}

    /**
     * Retrieve the number value after resolving the cell.
     */
    public double evalNumber(CellContext ac) {
        // Works on the context's scratch value so this cell keeps its type; the scratch is
        // overwritten on each call, and a failed parse gives 0, so text that parses as 2.5 yields
        // 2.5 while unparsable text yields 0.
        final CellValue buffer = ac.scratchValue;
        buffer.assign(this);
        return buffer.parse(ac) ? buffer.number : 0;
    }

	/**
	 * Write the number into the byte array at the given index.
	 */
    public void writeDouble(byte[] raw, int index){
        // Writes the raw number field whatever the type, so booleans and errors write their stored
        // number.
        DoubleCodec.write(number, raw, index);
    }
    public TextBuffer asText(CellContext ac){
        // Returns the cell's own buffer when it has one, so the caller shares it; for non-text
        // cells that buffer is cleared and refilled with the formatted value.
        TextBuffer buffer = text != null? text : new TextBuffer();
        if(!isText()){
            fillText(buffer, ac);
        }
        return buffer;
    }
    public short errorCode(){
        // Truncates the number to a short even for non-error cells; getErrorCode returns 0 for
        // those.
        return (short)(int)number;
    }
    public boolean matchError(TokenScanner input){
        // Tries codes 1 through 8 in order against the literal names and takes the first one that
        // matches as a word.
        for(short code = 1; code < 9; code++){
            EncodedText error = errorMessage(code, (CharTable) input.classifier, input.classifier.patch);
            if(input.matchWordPattern(error)){
                setError(code);
                return true;
            }
        }
        return false;
    }
    private static EncodedText errorMessage(short code, CharTable cc, int formatId){
        // Returns fixed literal names; code 3 and any code not listed fall to the default,
        // #VALUE!.
        switch(code){
        case 1:
            return new EncodedText(cc, "#NULL!");
        case 2:
            return new EncodedText(cc, "#DIV/0!");
        case 4:
            return new EncodedText(cc, "#REF!");
        case 5:
            return new EncodedText(cc, "#NAME?");
        case 6:
            return new EncodedText(cc, "#NUM!");
        case 7:
            return new EncodedText(cc, "#N/A");
        case 8:
            return new EncodedText(cc, "#REF!");
        default:
            return new EncodedText(cc, "#VALUE!");
        }
    }
	/**
	 * Offset of this value's error code.
	 */
	public short toErrorCode() {
		// Converts this cell's error code to its offset through codeOf, e.g. code 2 gives 7.
		return codeOf((short)(int)number);
	}
	
	public boolean fill(FormatBuffer buffer, CellContext ac) {
	    // getCriteria returns null in this class, so the buffer is treated as a TextBuffer and
	    // filled with the default formatting unless a criteria is supplied.
	    Criteria criteria = getCriteria();
	    if (criteria != null) {
            return criteria.evaluate(ac, this, buffer);
        }
	    fillText((TextBuffer)buffer, ac);
        return true;
	}

	public final short getType() {
	    return (short) type;
	}
	
	/**
	 * True if the cell is unset, false denotes zero
	 */
	public final boolean isEmpty() {
		// Only type 0 is empty; the number 0 is a set value.
		return type == 0;
	}
	/**
	 * True if the cell is set
	 */
	public final boolean isSet() {
		return type != 0;
	}
	public final boolean isError(){
	    return type == 4;
	}
	public final boolean isBool(){
	    return type == 3;
	}
	public final boolean isNotAvailable(){
	    // True only for error code 7, the code errorMessage names #N/A.
	    return isError() && ((short)(int)number == 7);
	}
	public final boolean isNegative(){
	    // Reads the raw number field whatever the type.
	    return number < 0;
	}
    public final boolean isNumber(){
        return type == 1;
    }
    public final boolean isText(){
        return type == 2;
    }
	public final boolean isZero(){
	    return number == 0;
	}
    public final boolean isNonZero(){
        return number != 0;
    }
	public boolean isTrue(CellContext ac) {
	    // Booleans and numbers are true when non-zero; other types are parsed to a number first,
	    // so unparsable text, an empty cell and an error all give false.
	    if (type == 3 || type == 1){
	        return number != 0;
	    }
	    return evalNumber(ac) != 0;
	}
    
	public final boolean isTruthy(CellContext ac, boolean filtering) {
        // Text is true only when it matches the context's ampmText, the same word parseFormula
        // reads as TRUE; empty and error cells are false.
        return type == 3 || type == 1 ? number != 0 
                : (type == 2 && text.compareCharArray(ac, ac.ampmText,true) == 0);
	}
	public double toNumber(CellContext ac){
	    // Numbers are returned directly; everything else goes through evalNumber and its scratch
	    // value.
	    return isNumber() ? number : evalNumber(ac);
	}
	public final double rawNumber(){
	    return number;
	}
	public boolean hasCriteria(){
	    // Always false here, so emit writes booleans with the context's boolean text.
	    return false;
	}
	public Criteria getCriteria() {
	    return null;
	}
	public TextBuffer initText(int capacity){
	    // An existing buffer is cleared and reused instead of allocating one with the given
	    // capacity; either way the cell becomes text.
	    if(text == null){
            text = new TextBuffer(capacity);
        } else {
            text.clear();
        }
	    type = 2;
	    return text;
	}
    public boolean encodeBits(int[] raw) {
        if (isNumber()) {
            // A number whose IEEE 754 bit pattern has its low 34 bits zero fits in the upper 32
            // bits, e.g. 3.0 has bits 0x4008000000000000 and stores 0x40080000.
            final long bits = Double.doubleToLongBits(number);
            if ((bits & 0x00000003FFFFFFFFL) == 0) {
                raw[0] = (int) (bits >>> 32);
                return true;
            } else {
                // Otherwise the integer part is shifted left two places, tagged with 2 in the low
                // bits and keeps its sign bit; shifting back must restore the number, which
                // rejects fractions and values outside the signed 30-bit range, e.g. 0.1 truncates
                // to 0 and returns false.
                final int value = (int) number;
                final int compact = (value & 0x80000000) | (value << 2) | 2;
                if ((compact >> 2) == number) {
                    raw[0] = compact;
                    return true;
                }
            }
        }        
        return false;
    }
    public void fillText(TextBuffer text, CellContext ac){
        // Clears first so the output replaces any previous content, then formats with the
        // context's settings.
        text.clear();
        emit(text, ac, ac.getSettings());
    }

	/**
	 * Set value to empty
	 */
	public void setEmpty() {
		type = 0;
		number = 0;
		text = null;
	}

	/**
	 * Set value to the given error code
	 */
	public void setErrorCode(int code) {
		type = 4;
		number = code;
	}
	public void setErrorFromIndex(int index) {
	    // Turns an offset into a code through typeForCode, e.g. index 23 sets error 4.
	    setError(typeForCode(index));
	}
    public void setNumber(int num){
    type = 1;
    number = num;
    }
    public void setError(short code){
        type = 4;
        number = code;
    }
    public void setType(short t){
        // Changes only the type byte; number and text keep their contents, so the caller has to
        // make them agree.
        type = (byte)t;
    }
	/**
	 * Set value to boolean
	 */
	public void setBool(boolean b) {
		type = 3;
		number = b ? 1 : 0;
	}	

	/**
	 * Set value to double
	 */
	public void setNumber(double n) {
		type = 1;
		number = n;
	}

	/**
	 * Set to a copy of the given text value
	 */
	public void setText(TextBuffer ts) {
        if(text == null){
            text = new TextBuffer(ts);
        } else {
            text.assignFrom(ts);
        }
	    type = 2;
	}
    /**
     * Set to the given text value
     */
	public void setSharedText(TextBuffer ts) {
	    // Stores the reference itself, so the cell and the caller share one buffer.
	    text = ts;
	    type = 2;
	}
    /**
     * Set the text to the given character.
     */
    public void setChar(char c){
        if(text == null){
            text = new TextBuffer(c);
        } else {
            text.setChar(c);
        }
        type = 2;
    }
    /**
     * Set raw values.
     */
    public void setRaw(byte type, TextBuffer text, double number) {
        // Writes all three fields as given, with no check that they agree.
        this.type = type;
        this.text = text;
        this.number = number;
    }
    
	/**
	 * Copy the text into the cell, reusing the current buffer when it is large enough.
	 */
	public void setStringValue(String str) {
		// An existing buffer at least as long as the string is reused; otherwise setString may
		// allocate, and any Throwable there leaves the cell as error 7.
		if(text != null && text.size >= str.length()){
		    text.setString(str);
		    type = 2;
		} else {
		    try {
		        setString(str);
	            type = 2;
            } catch (Throwable e) {
                setError((short) 7);
            }
		}
	}
	public void setString(String str) {
	    if(text == null){
	        text = new TextBuffer(str);
	    } else {
	        text.setString(str);
	    }
	    type = 2;
	}

	/**
	 * Set to text of this lexeme
	 */
	public void setFromBuffer(TokenScanner input) {
	    if(text == null){
	        // Takes the characters from the scanner's current position to its end, not the whole
	        // scanned input.
	        text = new TextBuffer(input.chars, input.pos, input.remaining());
	    } else {
	        text.setChars(input.chars, input.pos, input.remaining());
	    }
	    type = 2;
	}
	/**
	 *	Zero the value, sets to the number 0.
	 */
	public void setZero() {
        type = 1;
        number = 0;
	}

    /**
     * Parse a string to a number, returning false on error.  Using the
     * language settings specified in the parse context.
     */
	public boolean parseString(CellContext ac, String input, short[] formatType){
	    // Borrows a scanner over the string, parses and hands the scanner back; parseBuffer and
	    // parseText follow the same order with a copied scanner and with one over a TextBuffer.
	    TokenScanner token = ac.takeStringToken(input);
	    boolean result = parseFormula(ac, token, formatType);
	    ac.releaseToken(token);
	    return result;
	}
    /**
     * Parse a string to a number, returning false on error.  Using the
     * language settings specified in the parse context.
     */
    public boolean parseBuffer(CellContext ac, TokenScanner input, short[] formatType){
        TokenScanner token = ac.copyToken(input);
        boolean result = parseFormula(ac, token, formatType);
        ac.releaseToken(token);
        return result;
    }
    
    public boolean parseText(CellContext ac, TextBuffer input, short[] formatType){
        TokenScanner token = ac.tokenFromBuffer(input);
        boolean result = parseFormula(ac, token, formatType);
        ac.releaseToken(token);
        return result;
    }
	/**
	 * Parse a number, boolean, error, fraction or date from the token buffer.
	 * The detected number format is stored in formatType[0] when given.
	 */
	private boolean parseFormula(CellContext ac, TokenScanner input, short[] formatType) {
	    // Tries, in order, a number with optional sign, brackets, currency symbol, percent or
	    // exponent, then the TRUE and FALSE words, an error name, a mixed fraction and finally a
	    // date; each attempt rewinds the scanner, and formatType[0] is written only on success.
	    final NumberFormatSpec cs = ac.getSettings();
	    final CharTable2 classifier = input.classifier;
	    // The settings' leading and trailing entries give the decimal and grouping codes used to
	    // read digits.
	    final short decimalCode = cs.leading.index;
	    final short groupCode = cs.trailing.index;
	    
	    // Collects the detected format code; 0 means none so far.
	    int num = 0;
	    short sign = 0;
	    short postSign;
	    short operator;
	    int start = input.pos;
	    
	    input.skipSpaces();
	    int startOfNumber = input.pos;
	    // The codes array ends with 0, which the later checks treat as the end of input.
	    postSign = input.codes[input.pos++];
	    
	    // A leading +, - or ( is recorded as the sign and the next non-space code is read.
	    if (postSign == '+' || postSign == '-' || postSign == '(') {
	        sign = postSign;
	        input.skipSpaces();
	        startOfNumber = input.pos;
	        postSign = input.codes[input.pos++];
	    }
	    // A non-digit matching the currency pattern sets code 6 and still allows a sign after the
	    // symbol.
	    if ((postSign > '9' || postSign < '0') && input.matchPatternOffset(cs.separator, -1)) {
	        // leading currency symbol
	        num = 6;
	        input.skipSpaces();
	        postSign = input.codes[input.pos++];
	        if (sign == 0 && (postSign == '+' || postSign == '-' || postSign == '(')) {
	            sign = postSign;
	            input.skipSpaces();
	            postSign = input.codes[input.pos++];
	        }
	    }
	    
	    // Steps back so parseNumber starts at the code just read.
	    input.pos--;
	    
	    if (input.parseNumber(groupCode, decimalCode, true)) {
			
		    // A minus sign or an opening bracket negates, so (5) and -5 both give -5.
		    if (sign == '-' || sign == '(') {
		        input.number = -input.number;
		    }
		    if(input.hasExponent){
		        num = 11;
		    }
		    
			input.skipSpaces();
		    operator = input.codes[input.pos++];
		    if (operator != 0){
		        // A bracket closed right after the number is consumed and the sign cleared, so it
		        // is not checked again.
		        if(sign == '(' && operator == ')'){   //number is in brackets
	                input.skipSpaces();
                    operator = input.codes[input.pos++];
		            sign = 0;
		        }
		        // Percent divides by 100, e.g. 50% gives 0.5 with code 10 or 9 depending on
		        // hasDigits; it is rejected when a currency or exponent code is already set.
		        if (operator == '%') {
		            if (num != 0) {
		                return false;
		            }
		            num = input.hasDigits ? 10 : 9;
		            input.skipSpaces();
		            operator = input.codes[input.pos++];
		            input.number /= 100;
		        } else if (input.matchPatternOffset(cs.separator, -1)) {  // trailing currency symbol
		            if (num != 0) {
		                return false;
		            }
		            num = 6;
		            input.skipSpaces();
		            operator = input.codes[input.pos++];
		        }
		        //an opening bracket needs its closing one
		        if(sign == '('){
		            // A bracket still open must close right after the percent or currency sign, so
		            // (50%) gives -0.5 and (50% fails.
		            if(operator != ')'){
		                return false;
		            }
		            operator = input.codes[input.pos++];
		        }
		        // Steps back over the last code read so the end check below reads it again after
		        // skipping spaces.
		        input.retreat();
		        input.skipSpaces();
		    } else if (sign == '(') {
		        return false;
		    }
		    // Succeeds only when nothing but spaces follows.
		    if(operator == 0 || input.codes[input.pos++] == 0){
		        // Currency with digits turns code 6 into 8; repeated digits with no other code
		        // give 4 or 3.
		        if (input.hasDigits && num == 6) {
	                num = 8;
	            } 
		        if (input.hasRepeatedDigits && num == 0){
    			    num = input.hasDigits ? 4 : 3;
    			}
		        if (num != 0 && formatType != null) {
		            formatType[0] = (short)num;
		        }
		        setNumber(input.number);
		        return true;
		    }
		}
		// Not a number: rewind to the start, leading spaces included, and try the boolean words.
		input.pos = start;
		if(input.matchWordPatternAndSkip(ac.ampmText)){
		    setBool(true);
		    return true;
		}
		if(input.matchWordPatternAndSkip(ac.apText)){
		    setBool(false);
		    return true;
		}
		//match error
		if (input.codes[input.pos] == '#') {
			// Codes 1 to 7 are matched against the names from errorFor for the scanner's patch;
			// code 8 is skipped.
			for(int i = 1; i < 9; i++){
			    if(i != 8 && input.matchWordPatternAndSkip(errorFor((short) i, ac, classifier.patch))){
			        setError((short) i);
			        return true;
			    }
			}
		}
		//fraction such as "1 2/3"
		input.pos = startOfNumber;
		// A mixed fraction needs a word, a space, a second word, a slash and a third word, then
		// end of input, and no opening bracket; 1 2/3 gives about 1.6667, and -1 2/3 gives about
		// -1.6667 because the fraction is subtracted from a negative whole.
		if((sign != '(') && input.skipWord() && TokenScanner.isSpace(input.nextChar())){
		    input.skipSpaces();
		    int numeratorStart = input.pos;
		    if(input.skipWord()){
		        input.skipSpaces();
		        if(input.codes[input.pos++] == '/'){
		            input.skipSpaces();
		            int denominatorStart = input.pos;
		            if(input.skipWord()){
		                input.skipSpaces();
		                if(input.codes[input.pos++] == 0){
		                    input.pos = startOfNumber;
		                    if(input.matchCodeNoSign(decimalCode)){
		                        double whole = sign == '-' ? -input.number : input.number;
		                        input.pos = numeratorStart;
		                        if(input.matchCodeNoSign(decimalCode)){
		                            double numer = input.number;
		                            input.pos = denominatorStart;
		                            // A zero denominator rejects the fraction and falls through to
		                            // date parsing.
		                            if(input.matchCodeNoSign(decimalCode) && (input.number != 0)){
		                                double denom = input.number;
		                                double frac = numer/denom;
		                                setNumber(whole >= 0 ?  whole + frac : whole - frac);
		                                if(formatType != null){
		                                    // Code 13 for denominators of 10 or more, otherwise
		                                    // 12, so 1 2/3 gives 12.
		                                    formatType[0] = input.number >= 10 ? (short) 13 : (short) 12;
		                                }
		                                return true;
		                            }
		                        }        
		                    }
		                }
		            }
		        }
		    }
		}
		// Last resort: the context's date cache parses from the start, and its serial number
		// becomes the value.
		input.pos = start;
		JapaneseDate cache = ac.cache;
	    if(cache.parse(ac, input, formatType)){
	        cache.finalizeSerial();
	        setNumber(cache.serial);
	        return true;
	    }
		return false;
	}

	public String toString() {
	    return super.toString();
	}

	// Short forms the formula engine uses on the values of grids and cells.
	public short getErrorCode() {
	    // Gives 0 for non-error cells, unlike errorCode.
	    return isError() ? (short) number : 0;
	}
	public short typeCode() {
	    return getType();
	}
	public boolean isNumeric() {
	    return type == 1;
	}
	public void setInteger(int n) {
	    setNumber((double) n);
	}
	public void setInt(int n) {
	    setNumber((double) n);
	}
	public void setErrorValue(short code) {
	    setError(code);
	}
	public void copyFrom(CellValue other) {
	    assign(other);
	}
	/** Converts the value to a number (see parse). */
	public boolean resolve(CellContext ac) {
	    return parse(ac);
	}
	public void reset() {
	    setEmpty();
	}
}
