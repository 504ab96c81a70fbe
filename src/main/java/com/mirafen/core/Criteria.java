/*
 * Holds up to four parsed format sections and picks one for each value to render or scale it.
 * Parse reads sections separated by semicolons, fills in unset comparison operators according to
 * how many sections were given and may append a general section; format writes the sections back
 * out. Evaluate and apply share the rule that, for numbers, the first section whose condition
 * matches the value wins. A non-null formatText overrides the sections: evaluate writes #FMT!,
 * format echoes the text and apply does nothing.
 */
package com.mirafen.core;

/**
 * Class <code>Criteria</code> holds up to four number format sections and
 * the conditions that choose between them.
 */
public class Criteria extends SharedObject
{

    /**
     * Read by compare and isHidden; evaluate does not look at it.
     */
    public boolean enabled;
    /**
     * Always four section objects, made in the constructor; clear empties them in place rather
     * than replacing them.
     */
    public NumberFormat2[] clauses = new NumberFormat2[4];
    /**
     * When set, resultType reports 2 instead of the first section's mode.
     */
    public boolean alternate;    
    /**
     * When non-null the sections are ignored by evaluate, apply, format and resultType; parse and
     * clear set it back to null.
     */
    public TextBuffer formatText;
    public int index;

    public Criteria()
    {
        for (int i = 0; i < clauses.length; i++)
        {
            clauses[i] = new NumberFormat2();
        }
    }

    public Criteria(int index, boolean enabled)
    {
        this();
        this.index = index;
        this.enabled = enabled;
    }

    public void clear()
    {
        for (int i = 0; i < clauses.length; i++)
        {
            clauses[i].clear();
        }
        formatText = null;
    }

    public Copyable createInstance(EvalContext copyinfo)
    {
        return new Criteria();
    }

    public int compare(CellSink right, EvalContext copyinfo)
    {
        Criteria other = (Criteria) right;
        // Returns only 0 or 1, so it tests equality rather than order; index and alternate are not
        // compared.
        if (enabled != other.enabled)
        {
            return 1;
        }
        if (formatText != null)
        {
            return other.formatText != null ? formatText.compareWith(other.formatText) : 1;
        }
        if (other.formatText != null)
        {
            return 1;
        }

        for (int i=0; i < clauses.length; i++)
        {
            if (!clauses[i].isEqualTo(other.clauses[i]))
            {
                return 1;
            }
        }
        return 0;
    }

    public void copyState(CellSink inSource, EvalContext copyinfo)
    {
        super.copyState(inSource, copyinfo);
        Criteria other = (Criteria) inSource;
        enabled = other.enabled;
        index = other.index;
        alternate = other.alternate;
        // The text gets its own TextBuffer, and the sections are copied into this object's
        // existing section objects.
        formatText = other.formatText != null ? new TextBuffer(other.formatText) : null;

        for (int i = 0; i < clauses.length; i++)
        {
            clauses[i].copyFrom(other.clauses[i]);
        }
    }

    /**
     * Evaluate the criteria to produce the text appropriate for the given cell value.
     */
    public boolean evaluate(CellContext ac, CellValue value, FormatBuffer result) {
        if (formatText != null) {
            result.appendString("#FMT!");
            return true;
        }
        result.ensureSpace();
        // Numbers, unless the first section has mode 8, take the first section whose condition
        // matches, stopping at a mode 8 section.
        if (value.isNumber() && clauses[0].mode != 8) {
            for (int i = 0; i < clauses.length; i++) {
                if (clauses[i].mode == 8) {
                    break;
                }
                if (clauses[i].matchesValue(value)){
                    return clauses[i].writeFormatted(ac, value, this, result);
                }
            }
        } else {
            // Otherwise the first section with mode 8 is used, or a mode 0 section that is last or
            // followed by a mode 9 section.
            for (int i = 0; i < clauses.length; i++) {
                if (clauses[i].mode == 8 || 
                        ((i == clauses.length - 1 || clauses[i+1].mode == 9) && clauses[i].mode == 0)) {
                    return clauses[i].writeFormatted(ac, value, this, result);
                }
            }
        }
        // When no section is chosen, the value is written with the default formatting.
        value.fillText((TextBuffer) result, ac);
        return true;
    }

    /**
     * Return the result type of the first section.
     */
    public short resultType(){
        // Checked in order: formatText gives 0, alternate gives 2, otherwise the first section's
        // mode.
        return formatText == null ? (alternate ? (short) 2 : clauses[0].mode) : (short) 0;
    }

    /** The value format's type: the result type of its first section. */
    public int getType() {
        return resultType();
    }

    /** A value format that is not enabled is hidden from the format lists. */
    public boolean isHidden() {
        return !enabled;
    }

    public boolean isDefault() {
        return formatText == null && clauses[0].hasDate;
    }

    public boolean isSimple(){
        return formatText == null && (clauses[0].hasDate || clauses[0].hasTime);
    }
    public boolean isEnabled(){
        return this.enabled;
    }
    public boolean hasTime(){
        return formatText == null && clauses[0].hasTime;
    }
    public boolean hasConflict(){
        // Only a second section with a condition can conflict: different condition indexes, or
        // index 8 in both with different arguments.
        if(clauses[1].hasCondition){
            if(clauses[0].conditionIndex != clauses[1].conditionIndex){
                return true;
            } else if (clauses[0].conditionIndex == 8){
                return clauses[0].conditionArg != clauses[1].conditionArg;
            }
            return false;
        }
        return false;
    }
    public boolean isAlternate(){
        return clauses[1].bracketSeen;
    }

    /**
     * Parse the format sections from the text buffer; returns false on a syntax error.
     */
    public boolean parse(CellContext ac, TextBuffer buffer, int[] errorAt, NumberFormatSpec spec) {
        TokenScanner input = ac.tokenFromBuffer(buffer);
        boolean result = parse(ac, input, errorAt, spec);
        ac.releaseToken(input);
        return result;
    }

    /**
     * Parse the format sections from the token buffer; returns false on a syntax error.
     * On failure errorAt[0], when given, receives the position of the error.
     */
    public boolean parse(CellContext ac, TokenScanner buffer, int[] errorAt, NumberFormatSpec spec) {
        // Sections are parsed into the fixed array one by one; the loop ends at end of input, on a
        // section parse error, on a mode 8 section followed by more text, or at a fifth section.
        FormatCodes codes = FormatCodes.forContext(ac, spec);
        clear();
        int i = 0;
        for (; ;) {
            // From the third section on, the operator starts at 6 before parsing.
            if(i > 1){
                clauses[i].compareOp = 6;
            }
            if (!clauses[i].parse(ac, buffer, spec)) {
                if(errorAt != null){
                    // Reports the scanner position minus one.
                    errorAt[0] = buffer.pos - 1;
                }
                return false;
            }
        
            if (buffer.atEnd()) {
                boolean addTrailingCat = false;
                switch(i){
                case 0:
                    // A single section turns an unset operator 7 into 6; any other operator asks
                    // for a general section to be appended.
                    if (clauses[0].compareOp == 7) {
                        clauses[0].compareOp = 6;
                    } else {
                        addTrailingCat = true;
                    }
                    break;
                case 3:
                    // A fourth section of mode 9 becomes 8; any mode other than 8 or 0 rejects the
                    // format.
                    if (clauses[3].mode == 9){
                        clauses[3].mode = 8;
                    } else if (clauses[3].mode != 8
                            && clauses[3].mode != 0){
                        return false;
                    }
                    //fall through
                case 1:
                case 2:
                    // With three or four sections and the third not mode 8, unset operators become
                    // 5 for the first section and 3 for the second.
                    if (i > 1 && clauses[2].mode != 8) {
                        if (clauses[0].compareOp == 7) {
                            clauses[0].compareOp = 5;
                        }
                        if (clauses[1].compareOp == 7) {
                            clauses[1].compareOp = 3;
                        }
                    } else if (clauses[0].compareOp == 7 && clauses[1].compareOp == 7) {
                        // Two sections with both operators unset become 1 and 3.
                        clauses[0].compareOp = 1;
                        clauses[1].compareOp = 3;
                    } else {
                        // Otherwise an unset first becomes 5; an unset second becomes 3 when the
                        // first is operator 1 against 0, else 6; a set operator other than 6 on
                        // the last section asks for a general section.
                        if (clauses[0].compareOp == 7) {
                            clauses[0].compareOp = 5;
                        }
                        if (clauses[1].compareOp == 7) {
                            if (clauses[0].compareOp == 1
                                    && clauses[0].compareValue == 0) {
                                clauses[1].compareOp = 3;
                            } else {
                                clauses[1].compareOp = 6;
                            }
                        } else if (clauses[i].compareOp != 6) {
                            addTrailingCat = true;
                        }
                    }
                    break;
                default:
                    break;
                }
                //append a general section after the last parsed one
                if(addTrailingCat){
                    // The scanner is pointed at the context's general format text, which is parsed
                    // into the next section with operator 6.
                    buffer.setSource(codes.generalText);
                    clauses[i+1].compareOp = 6;
                    clauses[i+1].parse(ac, buffer, spec);
                }
                for(;i >= 0; i--){
                    // Mode 9 in parsed sections is turned into 1 before returning.
                    if(clauses[i].mode == 9){
                        clauses[i].mode = 1;
                    }
                }
                formatText = null;
                return true;
            }
            if (clauses[i].mode == 8){
                return false;
            } else if(++i == clauses.length){
                return false;
            }
            // Consumes the semicolon between sections.
            buffer.matchSymbol(codes.semicolonMark);
        
        }  //for
        
    }  //function
    
    /**
     * Scales the value with the first matching section before any mode 8 section; nothing happens
     * when none matches.
     */
    public void apply(CellContext ac, CellValue value) {
        if(formatText != null){
            return;
        }
        for (int i = 0; i < clauses.length; i++){
            if (clauses[i].mode == 8) {
                break;
            }
            if (clauses[i].matchesValue(value)){
                clauses[i].applyScale(ac, value);
                break;
            }
        }
        
    }
    /**
     * Write this criteria to the text buffer.
     * @param buffer  buffer to write to
     */
    public void format(CellContext ac, NumberFormatSpec spec, TextBuffer buffer) {
        // Writes sections separated by the semicolon mark, stopping before the first mode 9
        // section or after the fourth.
        if(formatText != null){
            buffer.setBuffer(formatText);
            return;
        }
        FormatCodes codes = FormatCodes.forContext(ac, spec);
        buffer.clear();
        int i = 0;
        for(;;){
            clauses[i].writeTo(ac, buffer, spec);
            if(++i == clauses.length || clauses[i].mode == 9){
                break;
            }
            buffer.appendSymbol(codes.semicolonMark);
        }
    }
}
